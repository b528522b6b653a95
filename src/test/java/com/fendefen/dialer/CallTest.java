/*
 * Drives whole calls through Telecom's shadow against the stub operator server, each test signing
 * in first. Outgoing calls are placed with dial and incoming ones rung with ring; the server then
 * records the actions the app sends for each call id. Because the app sends each action on its own
 * thread, the tests wait for event counts and compare sorted action lists, not arrival order.
 * Disconnect causes are checked for local and remote hangups, missing routes, expired tokens,
 * rejected and missed calls, and USSD codes.
 */
package com.fendefen.dialer;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telecom.ConnectionService;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.EditText;
import android.widget.TextView;
import android.telecom.DisconnectCause;

import com.fendefen.dialer.protocol.OttProtocol;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CallTest extends AppTest {
  /** The actions the server got for the call, sorted: each goes out on its own thread. */
  static String types(List<JSONObject> events) {
    List<String> types = new ArrayList<>();
    // Each event becomes its type, plus ":text" when it has text; a tone with text 5 becomes
    // "tone:5".
    for (JSONObject e : events) types.add(e.optString("type") + (e.has("text") ? ":" + e.optString("text") : ""));
    Collections.sort(types);
    return String.join(" ", types);
  }

  @Test public void outgoingCallRingsAnswersAndHangsUp() {
    signIn();
    Connection conn = dial("+15551234567");
    // Each action waits for the server's count to grow by one before the next, so the four actions
    // end as four events.
    waitFor(() -> conn.getState() == Connection.STATE_ACTIVE);
    String callid = m_server.lastCallId();
    conn.onPlayDtmfTone('5');
    waitFor(() -> m_server.events(callid).size() == 1);
    conn.onHold();
    assertEquals(Connection.STATE_HOLDING, conn.getState());
    waitFor(() -> m_server.events(callid).size() == 2);
    conn.onUnhold();
    assertEquals(Connection.STATE_ACTIVE, conn.getState());
    waitFor(() -> m_server.events(callid).size() == 3);
    conn.onDisconnect();
    assertEquals(DisconnectCause.LOCAL, conn.getDisconnectCause().getCode());
    waitFor(() -> m_server.events(callid).size() == 4);
    assertEquals("hangup hold tone:5 unhold", types(m_server.events(callid)));
  }

  @Test public void remoteHangupEndsWithCauseAndReportsStats() throws Exception {
    signIn();
    Connection conn = dial("+15551234567");
    waitFor(() -> conn.getState() == Connection.STATE_ACTIVE);
    String callid = m_server.lastCallId();
    // Stats are taken every 5 s and ride on the next request
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    m_server.hangup(callid, "busy");
    waitFor(() -> conn.getState() == Connection.STATE_DISCONNECTED);
    assertEquals(DisconnectCause.BUSY, conn.getDisconnectCause().getCode());
    // After a remote hangup the only event the app sends is the report.
    waitFor(() -> types(m_server.events(callid)).equals("report"));
    assertTrue(m_server.stats(callid).get(0).getJSONArray("stats").length() > 0);
  }

  @Test public void remoteUpdateKeepsPollingForTheHangup() {
    signIn();
    Connection conn = dial("+15551234567");
    waitFor(() -> conn.getState() == Connection.STATE_ACTIVE);
    // An update from the server must not end the polling, so the hangup that follows still
    // disconnects the call.
    m_server.update(m_server.lastCallId());
    m_server.hangup(m_server.lastCallId(), "busy");
    waitFor(() -> conn.getState() == Connection.STATE_DISCONNECTED);
  }

  @Test public void noRouteAndNotReady() {
    signIn();
    // A number with no route ends in ERROR.
    Connection conn = dial("12345");
    waitFor(() -> conn.getState() == Connection.STATE_DISCONNECTED);
    assertEquals(DisconnectCause.ERROR, conn.getDisconnectCause().getCode());
    // Not ready: the call goes to the SIM's account
    PhoneAccountHandle sim = new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "1");
    m_app.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(sim, "SIM")
        .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
    // With the session URL cleared, the dial is refused and Telecom places it again on the
    // registered SIM account.
    OttProtocol.self().setSessionUrl(null);
    assertEquals(DisconnectCause.CONNECTION_MANAGER_NOT_SUPPORTED, dial("+15551234567").getDisconnectCause().getCode());
    assertEquals(sim, telecom().getLastOutgoingCall().phoneAccount);
  }

  @Test public void expiredTokenFallsBackAndSignsInAgain() {
    signIn();
    String token = DialerShared.getAuthToken();
    // With expired tokens the call fails and the app drops its token.
    m_server.expireTokens();
    Connection conn = dial("+15551234567");
    waitFor(() -> DialerShared.getAuthToken() == null);
    assertEquals(Connection.STATE_DISCONNECTED, conn.getState());
    // The service's new start signs in with the previous token, without an SMS
    DialerService.self().onStartCommand(started(true, intent -> intent.getBooleanExtra("login", false)), 0, 2);
    waitFor(() -> DialerShared.getAuthToken() != null);
    // Sign-in with the previous token yields a new token, different from the one that expired.
    assertNotEquals(token, DialerShared.getAuthToken());
  }

  @Test public void incomingCallsAnsweredRejectedAndMissed() throws Exception {
    signIn();
    DialerShared.registerAccount(m_app);
    Connection answered = ring("+15550001");
    String first = m_server.lastCallId();
    answered.onAnswer();
    assertEquals(Connection.STATE_ACTIVE, answered.getState());
    // Pickup and answered reach the server first; the hangup makes three events.
    waitFor(() -> m_server.events(first).size() == 2);
    answered.onDisconnect();
    Connection rejected = ring("+15550002");
    rejected.onReject();
    assertEquals(DisconnectCause.REJECTED, rejected.getDisconnectCause().getCode());
    String second = m_server.lastCallId();
    Connection missed = ring("+15550003");
    // A null reason from the server makes the ringing call MISSED.
    m_server.hangup(m_server.lastCallId(), null);
    waitFor(() -> missed.getState() == Connection.STATE_DISCONNECTED);
    assertEquals(DisconnectCause.MISSED, missed.getDisconnectCause().getCode());
    waitFor(() -> m_server.events(second).size() == 2);
    assertEquals("answered hangup pickup", types(m_server.events(first)));
    // The rejected call's second event carries reason busy.
    assertEquals("busy", m_server.events(second).get(1).getString("reason"));
  }

  /** The push notifier hands the server's request to the protocol; Telecom then rings. */
  Connection ring(String caller) throws Exception {
    // The count taken before the request lets the wait spot the new incoming call.
    int calls = telecom().getAllIncomingCalls().size();
    OttProtocol.self().onRequest(m_server.originate(caller));
    waitFor(() -> telecom().getAllIncomingCalls().size() > calls);
    Connection conn = telecom().allowIncomingCall(telecom().getLastIncomingCall());
    assertEquals(Connection.STATE_RINGING, conn.getState());
    assertEquals(caller, conn.getAddress().getSchemeSpecificPart());
    return conn;
  }

  @Test public void networkChangeRenegotiatesLiveCalls() throws Exception {
    signIn();
    Connection conn = dial("+15551234567");
    waitFor(() -> conn.getState() == Connection.STATE_ACTIVE);
    // Telecom's part: the connection joins its service
    Method add = ConnectionService.class.getDeclaredMethod("addConnection", PhoneAccountHandle.class, String.class, Connection.class);
    add.setAccessible(true);
    add.invoke(TelService.self(), account(), "1", conn);
    // The connectivity broadcast makes the app queue a login start; with a token already present,
    // login renegotiates the live call, which the server sees as update.
    m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    DialerService.self().onStartCommand(started(true, intent -> intent.getBooleanExtra("login", false)), 0, 2);
    waitFor(() -> types(m_server.events(m_server.lastCallId())).equals("update"));
    conn.onDisconnect();
  }

  @Test public void ussdMenuRepliesAndErrors() {
    signIn();
    // A USSD code ends its connection with OTHER and starts a session instead.
    assertEquals(DisconnectCause.OTHER, dial("*100#").getDisconnectCause().getCode());
    // The menu comes before the screen is up, so it opens a screen showing it
    Intent shown = started(false, intent -> "1 Balance\n2 Data".equals(intent.getStringExtra("ussd_text")));
    UssdActivity ussd = Robolectric.buildActivity(UssdActivity.class, shown).setup().get();
    TextView text = ussd.findViewById(R.id.txtUssd);
    EditText reply = ussd.findViewById(R.id.editReply);
    reply.setText("1");
    ussd.findViewById(R.id.btnSend).performClick();
    // Choosing option 1 gives the final text, which stops the session and disables the reply
    // field.
    waitFor(() -> text.getText().toString().equals("Balance: 10.00"));
    assertFalse(reply.isEnabled());
    // A new session shows on the open screen; an option the menu lacks is an error
    dial("*100#");
    waitFor(() -> reply.isEnabled());
    reply.setText("9");
    ussd.findViewById(R.id.btnSend).performClick();
    // Option 9 is not in the menu, so the screen shows the error text.
    waitFor(() -> text.getText().toString().equals(m_app.getString(R.string.ussd_error)));
  }
}
