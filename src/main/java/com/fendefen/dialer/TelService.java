/*
 * ConnectionService that gives Android's telecom framework a TelConnection for each call. Inbound
 * calls are first parked with setWaiting and then picked up in onCreateIncomingConnection.
 * Outbound calls are built from the dialed number when the protocol is ready, sent to UssdActivity
 * when the number looks like a USSD code, or placed again on the SIM account by simFallback.
 * s_self exposes the live instance so that onNetChanged can be relayed to every connection.
 */
package com.fendefen.dialer;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import com.fendefen.dialer.protocol.OttLogger;
import com.fendefen.dialer.protocol.OttPhoneCall;
import com.fendefen.dialer.protocol.OttProtocol;

import java.util.Collection;
import java.util.regex.Pattern;

public class TelService extends ConnectionService {
  static final private String TAG = "OTT-TEL";
  /**
   * Whole-string match of either of two forms. One is one to three * or # signs, two digits,
   * anything, then a closing #, such as "*100#". The other is a two-digit number whose first digit
   * is 2 to 9, such as "42".
   */
  static private Pattern s_ussd = Pattern.compile("^[*#]{1,3}\\d\\d.*#|[2-9]\\d$");

  /**
   * Holds a single parked call; every access is synchronized on the TelService class.
   */
  private static OttPhoneCall s_wait = null;
  private static TelService s_self = null;
  public  static TelService self() { return s_self; }

  // Make sure the dialer service is running as well
  @Override public void onCreate() {
    s_self = this;
    if (null == DialerService.self()) {
      OttLogger.eStat(TAG, "Telephony service created while dialer is stopped!");
    }
    DialerService.start(this);
  }
  @Override public void onDestroy() {
    if (s_self == this) {
      s_self = null;
    }
  }

  @Override public void onLowMemory() {
  }

  @Override public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
    OttPhoneCall call = null;
    synchronized (TelService.class) {
      // An outgoing call parked here is left in place, and the inbound request gets null.
      if (null != s_wait && !s_wait.outgoing()) {
        call = s_wait;
        s_wait = null;
      }
    }
    if (null == call) {
      Log.e(TAG, "Lost inbound call!");
      return null;
    }
    return new TelConnection(request, call);
  }

  @Override public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
    Uri uri = request.getAddress();
    String number = uri.getSchemeSpecificPart();
    if (null == number || number.isEmpty()) {
      return null;
    }
    boolean ussd = s_ussd.matcher(number).matches();
    // USSD codes skip the network-quality check, but like calls they still need the protocol to be
    // ready.
    if ((ussd || DialerShared.isGoodNetwork()) && OttProtocol.self().ready()) {
      if (!DialerShared.hasRequiredPermissions(this)) {
        OttLogger.wStat(TAG, "Missing required permissions for MO call");
        // When the SIM takes over, a failed connection is returned so telecom drops this attempt;
        // if the fallback fails, null is returned.
        return (simFallback(uri, request.getExtras())
            ? Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CONNECTION_MANAGER_NOT_SUPPORTED))
            : null);
      }
      OttPhoneCall.init(this);
      // Launch USSD activity
      if (ussd) {
        UssdActivity.startUser(this, number);
        // USSD never gets a TelConnection; the failed connection ends the telecom attempt while
        // UssdActivity runs the code.
        return Connection.createFailedConnection(
            new DisconnectCause(DisconnectCause.OTHER, "Executing USSD"));
      }
      return new TelConnection(request, new OttPhoneCall(number, true));
    }
    Log.d(TAG, "Not ready to place a call at this time");
    return (simFallback(uri, request.getExtras())
        ? Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CONNECTION_MANAGER_NOT_SUPPORTED))
        : null);
  }

  public boolean simFallback(Uri uri, Bundle extras) {
    PhoneAccountHandle fallback = DialerShared.simAccount();
    if (null != fallback) {
      // The caller's extras are changed in place to target the SIM account before the call is
      // placed again.
      extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, fallback);
      try {
        DialerShared.telecom().placeCall(uri, extras);
        Log.i(TAG, "Falling back to SIM account " + fallback.toString());
        return true;
      } catch (Exception ex) {
        ex.printStackTrace();
        OttLogger.w(TAG, "Could not fall back to account " + fallback.toString());
      }
    } else {
      OttLogger.wStat(TAG, "Could not get the SIM account!");
    }
    return false;
  }

  /**
   * Succeeds when nothing is parked or the same call is already parked, so a second call cannot
   * replace it.
   */
  public static synchronized boolean setWaiting(OttPhoneCall call) {
    if (null != s_wait) {
      return (s_wait == call);
    }
    s_wait = call;
    return true;
  }

  public static void clearWaiting(OttPhoneCall call) {
    synchronized (TelService.class) {
      // Only the parked call itself can clear the slot, so a late clear from an older call does
      // not drop a newer one.
      if (s_wait == call) {
        s_wait = null;
      }
    }
  }

  public void onNetChanged() {
    for (TelConnection con : (Collection<TelConnection>) (Collection) getAllConnections()) {
      con.onNetChanged();
    }
  }
}
