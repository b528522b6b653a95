/*
 * Keeps a sticky foreground service that signs the user in to the operator's server and reacts to
 * the protocol's replies and requests. The static start methods put a login flag on the intent.
 * onStartCommand re-posts the notification on every start and, when the flag is set, login() picks
 * the next sign-in step. onSuccess then chains the steps: a redirect reply stores the service URL
 * and starts authentication; an auth reply stores the token and session URL, answers a SIM AKA
 * challenge, or starts the SMS retriever. s_self is set in onCreate and cleared in onDestroy so
 * other code can reach the running instance.
 */
package com.fendefen.dialer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.fendefen.dialer.protocol.OttLogger;
import com.fendefen.dialer.protocol.OttPhoneCall;
import com.fendefen.dialer.protocol.OttProtocol;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Long-lived service: signs in to the operator's server, takes the protocol's replies and
 * server-originated requests, and keeps the app in the foreground with a notification.
 */
public class DialerService extends Service implements OttProtocol.Callback
{
	private static final String TAG = "OTT-SVC";
	private static final String EXTRA_LOGIN = "login";
	private static final String CHANNEL = "service";
	private static final int NOTIFICATION_ID = 1;

	private static DialerService s_self = null;
	private StartReceived m_start = null;

	public static DialerService self() { return s_self; }

	/**
	 * Starts the service when needed; with login it also signs in or refreshes live calls.
	 */
	public static void start(Context context, boolean login) {
		// DialerShared needs a context before any of its getters work, and this may run before the
		// service's own onCreate.
		DialerShared.init(context);
		Intent intent = new Intent(context, DialerService.class).putExtra(EXTRA_LOGIN, login);
		// From Android O an app may need startForegroundService, which must be followed by
		// startForeground; onStartCommand does that on each start through setForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
		else context.startService(intent);
	}

	public static void start(Context context) { start(context, false); }

	/**
	 * Only reaches a running service.
	 */
	public static void start(boolean login) {
		// s_self is read once, so the null check and the call use the same instance; with no
		// running service nothing starts.
		DialerService svc = s_self;
		if (svc != null) start(svc, login);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		s_self = this;
		DialerShared.init(this);
		// The returned receiver is kept only so onDestroy can unregister it.
		m_start = StartReceived.init(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start, including a sticky restart, so the service is back in the
		// foreground before any sign-in work.
		setForeground(getString(R.string.service_running));
		// A sticky restart delivers a null intent, so no login happens then.
		if (intent != null && intent.getBooleanExtra(EXTRA_LOGIN, false)) login();
		// Asks the system to recreate the service after it is killed, with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (m_start != null) unregisterReceiver(m_start);
		m_start = null;
		// Cleared only when it still points at this instance, so a newer instance's reference
		// survives.
		if (s_self == this) s_self = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; other code reaches the service through self().
		return null;
	}

	/**
	 * Redirect first, then authentication; once signed in, live calls renegotiate.
	 */
	private void login() {
		OttProtocol protocol = OttProtocol.self();
		// Checks run in order: without a service URL, redirect first; without readiness or a
		// token, authentication; when both exist and TelService runs, its live calls renegotiate;
		// otherwise nothing.
		if (DialerShared.getServiceURL() == null) protocol.startRedirect();
		else if (!protocol.ready() || DialerShared.getAuthToken() == null) protocol.startAuth();
		else if (TelService.self() != null) TelService.self().onNetChanged();
	}

	/**
	 * Shows the foreground notification with the text; null removes it.
	 */
	public void setForeground(String text) {
		if (text == null) {
			// Passing true also removes the notification.
			stopForeground(true);
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Re-creating a channel with the same id does not add a second channel; low importance
			// keeps the notification silent.
			getSystemService(NotificationManager.class).createNotificationChannel(
				new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else builder = new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.sym_action_call)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(text)
			.setOngoing(true)
			.setContentIntent(PendingIntent.getActivity(this, 0,
				new Intent(this, DialerActivity.class), PendingIntent.FLAG_IMMUTABLE));
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/**
	 * A push request from the server: an incoming call.
	 */
	@Override
	public void onRequest(int state, JSONObject obj) {
		// optString gives "" for a missing type, so a request without one is logged and dropped
		// too.
		if (!"call".equals(obj.optString("type"))) {
			OttLogger.w(TAG, "Unknown request " + obj);
			return;
		}
		OttPhoneCall.init(this);
		new OttPhoneCall(obj.optString("callid", null), false).startup(obj.optString("session_url", null));
	}

	@Override
	public void onSuccess(int state, JSONObject obj) {
		// When OttProtocol.showError reports the reply as an error, no state changes.
		if (OttProtocol.showError(obj)) return;

		DialerActivity ui = DialerActivity.self();
		String s;

		switch (state) {
		case OttProtocol.STATE_REDIR:
			// Stored even when the reply lacks a service URL; a missing operator removes the
			// preference.
			DialerShared.setPreference("operator", obj.optString("operator", null));
			// Without a service URL the chain stops here.
			if ((s = obj.optString("service_url", null)) == null) break;
			DialerShared.setServiceURL(s);
			// Authentication follows the redirect at once, with the user's number or else the
			// SIM's.
			OttProtocol.self().startAuth(this, DialerShared.getMSISDN());
			break;
		case OttProtocol.STATE_AUTH:
			String url = obj.optString("session_url", null);
			JSONObject aka = obj.optJSONObject("aka");
			// Token and session URL are needed together; otherwise an aka object means a SIM
			// challenge, and anything else means the PIN arrives by SMS.
			if ((s = obj.optString("token", null)) != null && url != null) {
				DialerShared.setAuthToken(s);
				// Storing the server's number as user_phone makes getMSISDN prefer it over the
				// SIM's.
				if ((s = obj.optString("msisdn", null)) != null) {
					DialerShared.setPreference("user_phone", s);
					if (ui != null) ui.setPhoneNum(s);
				}
				// Missing from the reply means false.
				DialerShared.setMultiParty(obj.optBoolean("multi_party", false));
				OttProtocol.self().setSessionUrl(url);
				if (ui != null) ui.authChanged();
			} else if (aka != null) answerAka(aka.optString("challenge", null));
			else SmsReceived.startRetriever(this);
			break;
		case OttProtocol.STATE_CONTACT:
			if (ui != null) ui.setContact();
			break;
		}
	}

	@Override
	public void onError(int state, String err) {
		DialerActivity ui = DialerActivity.self();
		// Errors are shown only while the main screen is up; otherwise they are dropped.
		if (ui != null) ui.setStatus(err, true);
	}

	/**
	 * Answers an EAP-AKA challenge from the SIM: 0xDB carries RES, sent as the code; 0xDC
	 * carries AUTS, sent back with the challenge's RAND to resynchronise.
	 */
	private void answerAka(String challenge) {
		try {
			TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			byte[] answer = Base64.decode(phone.getIccAuthentication(TelephonyManager.APPTYPE_USIM,
				TelephonyManager.AUTHTYPE_EAP_AKA, challenge), Base64.DEFAULT);
			// The SIM answer is a tag byte, a length byte and the value; a tag 0xDB with length 8
			// gives the value in bytes 2 to 9.
			byte[] value = Arrays.copyOfRange(answer, 2, 2 + (answer[1] & 0xff));
			if ((answer[0] & 0xff) == 0xDB) {
				OttProtocol.self().checkPin(Base64.encodeToString(value, Base64.NO_WRAP), DialerShared.getMSISDN());
			} else if ((answer[0] & 0xff) == 0xDC) {
				byte[] input = Base64.decode(challenge, Base64.DEFAULT);
				// The challenge begins with RAND's length byte; a 16-byte RAND and a 14-byte AUTS
				// make 30 bytes sent back.
				byte[] rand = Arrays.copyOfRange(input, 1, 1 + (input[0] & 0xff));
				byte[] randAuts = Arrays.copyOf(rand, rand.length + value.length);
				System.arraycopy(value, 0, randAuts, rand.length, value.length);
				OttProtocol.self().startAuth(this, DialerShared.getMSISDN(),
					Base64.encodeToString(randAuts, Base64.NO_WRAP));
			}
		} catch (Exception ex) {
			// Any failure here, from the SIM call, decoding or short arrays, is only logged and
			// nothing is sent.
			OttLogger.w(TAG, "AKA failed: " + ex);
		}
	}
}
