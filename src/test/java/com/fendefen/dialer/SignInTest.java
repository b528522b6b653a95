/*
 * Drives sign-in against the local OperatorServer: an SMS PIN delivered automatically or typed in
 * (wrong first, then right), the SIM answering an AKA challenge when the app has carrier
 * privileges, an IMSI whose prefix has no operator, an operator that only takes contact details,
 * and a start from the boot broadcast. The exchanges with the server finish asynchronously, so
 * each test waits for a wizard step or a server-side effect instead of asserting at once.
 */
package com.fendefen.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fendefen.dialer.protocol.OttProtocol;

import operator.OperatorServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

public class SignInTest extends AppTest {
  /** The SIM: answers AKA challenges with the subscriber's key. */
  @Implements(TelephonyManager.class)
  public static class Sim extends ShadowTelephonyManager {
    /**
     * Whatever the app and auth types, the challenge is answered with OperatorServer.simAnswer for
     * the test IMSI. That is the same function the server used to compute the expected RES, so the
     * answer is accepted.
     */
    @Implementation protected String getIccAuthentication(int appType, int authType, String data) {
      return OperatorServer.simAnswer(IMSI, data);
    }
  }

  @Test public void smsPinSignsIn() {
    ready(IMSI);
    startService();
    Robolectric.buildActivity(DialerActivity.class).setup();
    // The server only sets lastSms when an auth request offers the sms-retriever method, so this
    // waits until the app has asked for a PIN.
    waitFor(() -> m_server.lastSms() != null);
    deliverSms();
    waitStep(R.string.step_acct_both);
    assertTrue(OttProtocol.self().ready());
  }

  @Test public void typedPinWrongThenRight() {
    ready(IMSI);
    startService();
    DialerActivity act = Robolectric.buildActivity(DialerActivity.class).setup().get();
    waitFor(() -> m_server.lastSms() != null);
    // The server formats the message as "<#> " plus a six-digit zero-padded PIN, so characters 4
    // to 9 are the PIN; for "<#> 042917 <is your code", this gives "042917".
    String pin = m_server.lastSms().substring(4, 10);
    EditText code = act.findViewById(R.id.txtCode);
    // Always a wrong code: a PIN of 000000 gets 111111, and any other PIN gets 000000. The server
    // answers 401 "Wrong code", which the status line is expected to show.
    code.setText(pin.equals("000000") ? "111111" : "000000");
    act.onEditorAction(code, EditorInfo.IME_ACTION_DONE, null);
    waitFor(() -> text(R.id.txtStatus).equals("Wrong code"));
    code.setText(pin);
    act.findViewById(R.id.btnNext).performClick();
    waitStep(R.string.step_acct_both);
  }

  @Config(shadows = Sim.class)
  @Test public void carrierAppAnswersAkaFromSim() {
    ready(IMSI);
    shadowOf(m_app.getSystemService(TelephonyManager.class)).setHasCarrierPrivileges(true);
    startService();
    OttProtocol.self().startRedirect();
    waitFor(() -> OttProtocol.self().ready());
    // When the request carries an IMSI and offers aka-md5, the server answers with a challenge
    // before it ever considers SMS, so no PIN message was produced.
    assertNull(m_server.lastSms());
  }

  /** A login with the service URL kept and no token yet: only the SIM can answer. */
  @Config(shadows = Sim.class)
  @Test public void carrierAppLoginWithoutTokenAnswersAka() {
    ready(IMSI);
    shadowOf(m_app.getSystemService(TelephonyManager.class)).setHasCarrierPrivileges(true);
    DialerShared.setServiceURL(m_server.url());
    // The service is started directly with the login extra, with no activity and no startRedirect
    // call, and with the service URL already stored.
    Robolectric.buildService(DialerService.class, new Intent().putExtra("login", true)).create().startCommand(0, 1);
    waitFor(() -> OttProtocol.self().ready());
  }

  @Test public void unknownOperatorFailsAndDropsNotification() {
    // 310260 matches neither prefix in the server's operator table, so the redirect fails with
    // code 404.
    ready("310260000000001");
    DialerService svc = startService();
    Robolectric.buildActivity(DialerActivity.class).setup();
    waitStep(R.string.step_failure);
    assertEquals("No operator for 310260", text(R.id.txtStatus));
    // The failure also takes the service out of the foreground.
    assertTrue(shadowOf(svc).isForegroundStopped());
  }

  @Test public void knownOperatorTakesContact() {
    // The 00102 entry has a contact address, so the redirect answers 403 with the operator's name,
    // and the wizard goes to the contact step instead of signing in.
    ready("001020000000001");
    startService();
    Robolectric.buildActivity(DialerActivity.class).setup();
    waitStep(R.string.step_contact);
    assertEquals("Other Operator", text(R.id.msgOper));
    DialerActivity.self().findViewById(R.id.btnNext).performClick();
    // The first Next is pressed with name and phone still empty, and the page stays put with the
    // missing_user_data message. Only after both fields are filled does the request reach the
    // server, which records the contact.
    waitFor(() -> text(R.id.txtStatus).equals(m_app.getString(R.string.missing_user_data)));
    ((EditText) DialerActivity.self().findViewById(R.id.txtName)).setText("Ann");
    ((EditText) DialerActivity.self().findViewById(R.id.txtPhone)).setText("+15551234");
    DialerActivity.self().findViewById(R.id.btnNext).performClick();
    waitStep(R.string.step_contacted);
    assertEquals("Ann", m_server.contacts().get(0).optString("name"));
  }

  @Test public void bootStartsServiceInForegroundAndSignsIn() {
    ready(IMSI);
    m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The boot broadcast must lead to a service start whose intent has login=true; that intent is
    // then used to build the service, so its foreground notification can be checked.
    Intent start = started(true, intent -> intent.getBooleanExtra("login", false));
    DialerService svc = Robolectric.buildService(DialerService.class, start).create().startCommand(0, 1).get();
    Notification notification = shadowOf(svc).getLastForegroundNotification();
    assertEquals(m_app.getString(R.string.service_running), notification.extras.getString(Notification.EXTRA_TEXT));
    waitFor(() -> m_server.lastSms() != null);
  }
}
