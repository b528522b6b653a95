package com.fendefen.dialer;

import static org.junit.Assert.*;

import android.telecom.Connection;
import android.telecom.DisconnectCause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CallTest extends AppTest {
  /** The actions the server got for the call, sorted: each goes out on its own thread. */
  static String types(List<JSONObject> events) {
    List<String> types = new ArrayList<>();
    for (JSONObject e : events) types.add(e.optString("type") + (e.has("text") ? ":" + e.optString("text") : ""));
    Collections.sort(types);
    return String.join(" ", types);
  }

  @Test public void outgoingCallRingsAnswersAndHangsUp() {
    signIn();
    Connection conn = dial("+15551234567");
    waitFor(() -> conn.getState() == Connection.STATE_ACTIVE);
    String callid = m_server.lastCallId();
    conn.onPlayDtmfTone('5');
    conn.onHold();
    assertEquals(Connection.STATE_HOLDING, conn.getState());
    conn.onUnhold();
    assertEquals(Connection.STATE_ACTIVE, conn.getState());
    conn.onDisconnect();
    assertEquals(DisconnectCause.LOCAL, conn.getDisconnectCause().getCode());
    waitFor(() -> m_server.events(callid).size() == 4);
    assertEquals("hangup hold tone:5 unhold", types(m_server.events(callid)));
  }
}
