/*
 * Collects a free-text problem report from the user, passes it to OttLogger.u and closes. onCreate
 * wires the views and puts back any draft text that onSaveInstanceState stored under USER_TEXT.
 * onStart refills the instruction text and the privacy-policy link each time the screen becomes
 * visible. A report can be sent from the send button or from the keyboard's send action, and both
 * go through sendIssue.
 */
package com.fendefen.dialer;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fendefen.dialer.protocol.OttLogger;

public class IssueActivity extends BrandActivity implements TextView.OnEditorActionListener {
  static final private String TAG = "OTT-ACT-ISSUE";
  static final private String USER_TEXT = "user_text";

  private TextView  m_txtInstructions = null;
  private EditText  m_editIssue = null;
  private TextView  m_txtPolicy = null;
  private Button    m_send = null;
  private Button    m_dismiss = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.issue);

    m_dismiss = (Button) getButton(R.id.btnDismiss);
    m_send = (Button) getButton(R.id.btnSend);
    setBranding();

    m_txtInstructions = findViewById(R.id.txtInstructions);
    m_editIssue = findViewById(R.id.editIssue);
    if (null != m_editIssue) {
      m_editIssue.setOnEditorActionListener(this);
    }
    m_txtPolicy = findViewById(R.id.txtPolicy);

    // A non-null bundle means the activity is being recreated, for example after a rotation, so
    // the draft typed before is restored.
    if (null != savedInstanceState) {
      String user_text = savedInstanceState.getString(USER_TEXT, null);
      if (null != user_text && null != m_editIssue) {
        m_editIssue.setText(user_text);
      }
    }
  }

  @Override protected void onStart() {
    super.onStart();
    if (null != m_txtInstructions) {
      m_txtInstructions.setText(Html.fromHtml(DialerShared.replacements(getString(R.string.step_issue))));
    }
    if (null != m_txtPolicy) {
      // The policy URL and the link text both pass through DialerShared.replacements, the URL with
      // the extra true argument. They are wrapped in an anchor tag that Html.fromHtml turns into a
      // link span.
      m_txtPolicy.setText(Html.fromHtml(
          "<a href=\"" + DialerShared.replacements(getString(R.string.policy_url), true) +
              "\">" + DialerShared.replacements(getString(R.string.priv_policy)) + "</a>"));
      // Without LinkMovementMethod the link span is drawn, but tapping it does nothing.
      m_txtPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  @Override protected void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);
    if (null != m_editIssue) {
      outstate.putString(USER_TEXT, m_editIssue.getText().toString());
    }
  }

  @Override public void onClick(View btn) {
    Log.d(TAG, "onClick");
    if (btn == m_dismiss) {
      finish();
    } else if (btn == m_send) {
      sendIssue();
    }
  }

  @Override public boolean onEditorAction(TextView view, int action_id, KeyEvent event) {
    if (view == m_editIssue && action_id == EditorInfo.IME_ACTION_SEND) {
      sendIssue();
    }
    // Returning false leaves the editor's default handling of the action in place, even when the
    // report was sent.
    return false;
  }

  @Override public int setBranding() {
    return setBranding(m_dismiss, m_send);
  }

  private void sendIssue() {
    String issue = m_editIssue.getText().toString();
    // Empty reports and reports over 320 characters are ignored and the screen stays open; for
    // example, a 321-character report does nothing.
    if (!"".equals(issue) && issue.length() <= 320) {
      OttLogger.u(TAG, issue);
      finish();
    }
  }
}
