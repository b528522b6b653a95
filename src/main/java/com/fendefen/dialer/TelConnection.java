/*
 * Adapts one OttPhoneCall to Android's telecom Connection. Telecom callbacks such as answer, hold
 * and DTMF are forwarded to the call as events, and the connection state changes only when the
 * call accepts them. The constructor binds the call to this connection and starts it. cleanup is
 * the teardown path that detaches the call, sets a disconnect cause from the reason text and
 * destroys the connection.
 */
package com.fendefen.dialer;

import android.media.ToneGenerator;
import android.net.Uri;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.util.Log;

import com.fendefen.dialer.protocol.OttPhoneCall;

// Telecom connection wrapping a single OTT phone call.
public class TelConnection extends Connection {
  static final private String TAG = "OTT-CON";

  private OttPhoneCall    m_call;

  // Construct Connection as requested by Android
  TelConnection(ConnectionRequest request, OttPhoneCall call) {
    Log.d(TAG, "TelConnection()" + (null == call ? "" : " with call"));
    m_call = call;
    Uri uri = request.getAddress();
    // A missing address is presented as restricted instead of as an empty number.
    setAddress(uri, null != uri
        ? TelecomManager.PRESENTATION_ALLOWED
        : TelecomManager.PRESENTATION_RESTRICTED);
    setAudioModeIsVoip(true);
    addCapability(CAPABILITY_SUPPORT_HOLD);
    setInitialized();
    // With a null call, the connection stays initialized and never moves to dialing or ringing.
    if (null != call) {
      call.setConnection(this);
      call.startup();
      if (call.outgoing()) {
        setDialing();
      } else {
        setRinging();
      }
    }
  }

  public void cleanup(String reason) {
    Log.d(TAG, "cleanup() reason=" + reason);
    // m_call is cleared before call.cleanup runs. Any later callback on this connection, such as
    // onHold, then finds no call and does nothing, and a second cleanup does not clean the call
    // twice.
    OttPhoneCall call = m_call;
    m_call = null;
    if (null != call) {
      call.cleanup(reason);
    }
    // Callers that already set a cause, like onReject and onDisconnect, skip this block, so their
    // reason reaches only the call. Otherwise the reason picks the cause and tone: "busy" gives
    // BUSY with the busy tone, while null or an unknown reason gives REMOTE with TONE_UNKNOWN.
    if (getState() != STATE_DISCONNECTED) {
      int code = DisconnectCause.REMOTE;
      int tone = ToneGenerator.TONE_UNKNOWN;
      if (null != reason) {
        switch (reason) {
          case "unallocated": code = DisconnectCause.ERROR;   tone = ToneGenerator.TONE_SUP_CONGESTION; break;
          case "cancelled" :  code = DisconnectCause.MISSED;  tone = ToneGenerator.TONE_UNKNOWN; break;
          case "Cancelled":   code = DisconnectCause.MISSED;  tone = ToneGenerator.TONE_UNKNOWN; break;
          case "busy":        code = DisconnectCause.BUSY;    tone = ToneGenerator.TONE_SUP_BUSY; break;
          case "failure":     code = DisconnectCause.ERROR;   tone = ToneGenerator.TONE_SUP_ERROR; break;
          case "noroute":     code = DisconnectCause.ERROR;   tone = ToneGenerator.TONE_SUP_CONGESTION; break;
        }
      }
      setDisconnected(new DisconnectCause(code, null, null, null, tone));
    }
    destroy();
  }
  public void cleanup() {
    cleanup(null);
  }

  public void   addCapability(int capability) {
    setConnectionCapabilities(getConnectionCapabilities() | capability);
  }
  public void   delCapability(int capability) {
    setConnectionCapabilities(getConnectionCapabilities() & ~capability);
  }
  /**
   * Mute is offered only once the call is active, and CAPABILITY_HOLD is added only when
   * multi-party calling is enabled. The constructor already sets CAPABILITY_SUPPORT_HOLD.
   */
  public void   setModeActive() {
    setActive();
    addCapability(CAPABILITY_MUTE);
    if (DialerShared.multiParty()) {
      addCapability(CAPABILITY_HOLD);
    }
  }

  // Override methods are called in the nominal order that they might occur
  @Override public void onAbort() {
    Log.d(TAG, "onAbort");
    cleanup();
  }
  @Override public void onReject() {
    Log.d(TAG, "onReject");
    setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
    cleanup("busy");
  }
  @Override public void onAnswer() {
    Log.d(TAG, "onAnswer");
    // The connection goes active only if the call accepted the answered event; otherwise its state
    // is left unchanged.
    if (null != m_call && m_call.sendEvent("answered")) {
      setModeActive();
      m_call.activate();
    }
  }
  @Override public void onDisconnect() {
    Log.d(TAG, "onDisconnect");
    setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
    cleanup();
  }
  @Override public void onHold() {
    Log.d(TAG, "onHold");
    if (null != m_call && m_call.sendEvent("hold")) {
      setOnHold();
    }
  }
  @Override public void onUnhold() {
    Log.d(TAG, "onUnhold");
    if (null != m_call && m_call.sendEvent("unhold")) {
      setActive();
    }
  }

  @Override public void onPlayDtmfTone(char dtmf) {
    Log.d(TAG, "onPlayDtmfTone '" + dtmf + "'");
    if (null != m_call) {
      m_call.sendDtmf(dtmf);
    }
  }

  @Override public void onCallAudioStateChanged(CallAudioState state) {
    Log.d(TAG, "onCallAudioStateChanged " + state.toString());
    super.onCallAudioStateChanged(state);
  }

  public void onNetChanged() {
    if (null != m_call) {
      m_call.onNetChanged();
    }
  }

  public String callid() {
    return null != m_call ? m_call.callid() : null;
  }

  public String number() {
    return null != m_call ? m_call.number() : null;
  }
}
