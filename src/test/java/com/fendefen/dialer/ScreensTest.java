/*
 * Covers two secondary screens. In the settings screen, edits are written to preferences and
 * picked up by OttPhoneCall when it is initialised again. In the issue screen, a report is
 * rejected unless it is 1 to 320 characters long, and otherwise is sent to a local OperatorServer
 * and closes the screen.
 */
package com.fendefen.dialer;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendefen.dialer.protocol.OttPhoneCall;

import operator.OperatorServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {
  @Test public void audioSettingsAreSavedAndReadByTheNextStart() throws Exception {
    SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    EditText jbMax = act.findViewById(R.id.txtJbMax);
    jbMax.setText("150");
    // Typing 150 reads back as 99 straight away, so the field caps the value while it is edited,
    // and 99 is also what jbMaxBuffers returns after the restart below.
    assertEquals("99", jbMax.getText().toString());
    ((CheckBox) act.findViewById(R.id.checkJbFast)).setChecked(true);
    TableLayout table = act.findViewById(R.id.tblSettings);
    // Audio constraint rows are found by the label in their first cell. A click on the second cell
    // switches that constraint on, and it is stored under "audio:" plus the constraint name.
    for (int ii = 0; ii < table.getChildCount(); ii++) {
      TableRow row = (TableRow) table.getChildAt(ii);
      if (((TextView) row.getChildAt(0)).getText().toString().equals("googAutoGainControl")) {
        row.getChildAt(1).performClick();
      }
    }
    assertEquals("true", DialerShared.getPreference("audio:googAutoGainControl"));
    // Clearing s_factory lets OttPhoneCall.init act as on a fresh app start, so the three checks
    // below show the saved values being read back.
    reset(OttPhoneCall.class, "s_factory");
    OttPhoneCall.init(m_app);
    assertEquals(99, OttPhoneCall.jbMaxBuffers());
    assertTrue(OttPhoneCall.jbFastAccel());
    assertTrue(OttPhoneCall.hasConstraint("googAutoGainControl", "true"));
  }

  @Test public void issueReportOf1To320CharactersIsSent() {
    // Port 0 lets the system choose a free port; url() then carries the port that was actually
    // bound.
    m_server = new OperatorServer(0);
    DialerShared.setServiceURL(m_server.url());
    IssueActivity act = Robolectric.buildActivity(IssueActivity.class).setup().get();
    EditText edit = act.findViewById(R.id.editIssue);
    // 321 characters is one past the limit; neither this send nor the empty one finishes the
    // activity, while the 8-character text does.
    edit.setText(new String(new char[321]).replace('\0', 'x'));
    act.findViewById(R.id.btnSend).performClick();
    edit.setText("");
    act.findViewById(R.id.btnSend).performClick();
    assertFalse(act.isFinishing());
    edit.setText("No sound");
    act.findViewById(R.id.btnSend).performClick();
    assertTrue(act.isFinishing());
    // The report reaches the server asynchronously, so the test polls for it. Exactly one report
    // means the two rejected texts were never sent.
    waitFor(() -> m_server.reports().size() == 1);
    JSONObject report = m_server.reports().get(0);
    assertEquals("user No sound", report.optString("level") + " " + report.optString("text"));
  }
}
