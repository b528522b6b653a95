/*
 * Shows a USSD session's text and takes the user's replies. A single static s_menu holds the
 * current session, shared by every instance and replaced each time the user dials a code.
 * startUser asks the protocol to start the session and opens the screen; later server text reaches
 * the open screen through self() and ussdReceived, which moves to the UI thread. A stop flag
 * disables the reply field and the Send button.
 */
package com.fendefen.dialer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fendefen.dialer.protocol.OttProtocol;
import com.fendefen.dialer.protocol.OttUssdMenu;

/**
 * Shows a USSD session: the server's text and a reply field, usable until the session stops.
 */
public class UssdActivity extends BrandActivity {
  static final private String TAG = "OTT-ACT-USSD";
  static final private String EXTRA_TEXT = "ussd_text";
  static final private String EXTRA_STOP = "ussd_stop";

  private static UssdActivity s_self = null;
  private static OttUssdMenu s_menu = null;

  private TextView  m_text = null;
  private EditText  m_reply = null;
  private Button    m_send = null;
  private Button    m_dismiss = null;

  public static UssdActivity self() { return s_self; }

  /**
   * Opens the screen for a code the user dialed and starts its session.
   */
  public static void startUser(Context context, String number) {
    // The menu is replaced on each dialed code, so replies go to the newest session.
    s_menu = new OttUssdMenu();
    s_menu.setNumber(number);
    boolean sent = OttProtocol.self().startUssd(s_menu);
    // When the protocol can't start the session, the screen opens already stopped, showing the
    // error text.
    startNet(context, sent ? number : context.getString(R.string.ussd_error), !sent);
  }

  /**
   * Opens the screen showing the text; false when it can't be opened.
   */
  public static boolean startNet(Context context, String text, boolean stop) {
    if (null == context) {
      return false;
    }
    try {
      context.startActivity(new Intent(context, UssdActivity.class)
          .putExtra(EXTRA_TEXT, text).putExtra(EXTRA_STOP, stop)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return true;
    } catch (Exception ex) {
      Log.e(TAG, ex.toString());
      return false;
    }
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ussd);
    m_dismiss = (Button) getButton(R.id.btnDismiss);
    m_send = (Button) getButton(R.id.btnSend);
    setBranding();
    m_text = findViewById(R.id.txtUssd);
    m_reply = findViewById(R.id.editReply);
    s_self = this;
    // A missing stop extra counts as true, so the reply field stays disabled.
    show(getIntent().getStringExtra(EXTRA_TEXT), getIntent().getBooleanExtra(EXTRA_STOP, true));
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (s_self == this) {
      s_self = null;
    }
  }

  @Override public void onClick(View btn) {
    if (btn == m_dismiss) {
      finish();
    } else if (btn == m_send) {
      // When the reply can't be sent, the error text is shown and input is disabled.
      if (!OttProtocol.self().sendUssd(s_menu, m_reply.getText().toString())) {
        ussdError();
      }
    }
  }

  @Override public int setBranding() {
    return setBranding(m_dismiss, m_send);
  }

  public void ussdReceived(final String text, final boolean stop) {
    // Replies may arrive off the UI thread; views are changed only on it.
    runOnUiThread(new Runnable() {
      @Override public void run() {
        show(text, stop);
      }
    });
  }

  public void ussdError() {
    ussdReceived(getString(R.string.ussd_error), true);
  }

  private void show(String text, boolean stop) {
    m_text.setText(text);
    // Each new text clears the previous reply.
    m_reply.setText("");
    m_reply.setEnabled(!stop);
    m_send.setEnabled(!stop);
  }
}
