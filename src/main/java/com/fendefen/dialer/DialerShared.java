/*
 * Wraps one application context, stored by init, which must run before any other method here
 * because every one reads it. Preferences live in one private file; setPreference commits at once
 * and a null removes the key. SIM getters return null when the value is empty, the phone state
 * permission is missing or the call throws, so callers test for null. The app's phone account is
 * rebuilt from TelService and a fixed id on each use, and its equality is what the default and
 * fallback checks compare. The token is stored twice, so a forced refresh keeps the previous one,
 * and appSign keys its HMAC with the current token.
 */
package com.fendefen.dialer;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers over the application context: preferences, SIM and network facts, restrictions,
 * the Telecom phone account, the service URLs and the authentication token.
 */
public class DialerShared
{
	private static final String TAG = "OTT-SHARED";
	private static final String ACCOUNT_ID = "ott";
	private static final int MIN_WIFI_RSSI = -80;
	private static final String[] PERM_REQUIRED = {
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.CALL_PHONE,
	};

	private static Context s_ctx = null;
	private static boolean s_multiParty = false;

	public static void init(Context ctx) {
		// The application context is kept so a stored activity or service is not held after it
		// ends.
		s_ctx = ctx.getApplicationContext();
	}

	// Preferences

	public static SharedPreferences prefs() {
		// Looked up on each call, so every helper reads the same file.
		return s_ctx.getSharedPreferences("dialer", Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor editor() {
		return prefs().edit();
	}

	public static String getPreference(String key) {
		return prefs().getString(key, null);
	}

	/**
	 * A null value removes the preference.
	 */
	public static void setPreference(String key, String value) {
		// commit writes before returning, so the change is on disk before the next step runs.
		if (value == null)
			editor().remove(key).commit();
		else
			editor().putString(key, value).commit();
	}

	/**
	 * Null, "12a" and values past int's range such as "99999999999" all throw
	 * NumberFormatException and give def.
	 */
	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	// SIM facts: null when unknown or not permitted

	private static TelephonyManager phone() {
		return (TelephonyManager) s_ctx.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static boolean allowed(String perm) {
		return s_ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
	}

	private static String known(CharSequence s) {
		// Turns empty answers into null so callers only test for null.
		return (s == null || s.length() == 0) ? null : s.toString();
	}

	/**
	 * A SIM fact that needs the phone state permission: null without it or when refused.
	 */
	private static String permitted(Callable<String> fact) {
		try {
			// Any exception, such as a SecurityException when the system refuses the fact despite
			// the permission, also gives null.
			return allowed(Manifest.permission.READ_PHONE_STATE) ? known(fact.call()) : null;
		} catch (Exception ex) {
			return null;
		}
	}

	private static String prefix(String s, int n) {
		// For example "001010123456789" with 6 gives "001010"; a shorter string comes back whole
		// and null stays null.
		return (s == null) ? null : s.substring(0, Math.min(n, s.length()));
	}

	public static String getIMSI() {
		return permitted(() -> phone().getSubscriberId());
	}

	public static String getIMSIprefix() {
		return prefix(getIMSI(), 6);
	}

	public static String getSimPLMN() {
		// Read without the permission wrapper, so only an empty answer gives null.
		return known(phone().getSimOperator());
	}

	public static String getGID1() {
		return permitted(() -> phone().getGroupIdLevel1());
	}

	public static String getICCID() {
		return permitted(() -> phone().getSimSerialNumber());
	}

	public static String getICCIDprefix() {
		return prefix(getICCID(), 7);
	}

	/**
	 * The ICCID when the system gives the whole of it (at least 18 digits), else null.
	 */
	public static String getUsableICCID() {
		String iccid = getICCID();
		// A shortened value, say 7 digits, gives null.
		return (iccid != null && iccid.length() >= 18) ? iccid : null;
	}

	public static String getSPN() {
		return known(phone().getSimOperatorName());
	}

	public static String getSimCarrierName() {
		// Before Android P the carrier id name is unavailable, so null.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? known(phone().getSimCarrierIdName()) : null;
	}

	public static String getSimMSISDN() {
		return permitted(() -> phone().getLine1Number());
	}

	/**
	 * The number the user or the server gave, else the SIM's own.
	 */
	public static String getMSISDN() {
		String msisdn = getPreference("user_phone");
		// The user's or server's number stored as user_phone wins over the SIM's.
		return (msisdn != null) ? msisdn : getSimMSISDN();
	}

	/**
	 * The phone field is shown when the SIM does not tell its number.
	 */
	public static boolean getShowMSISDN() {
		// Also true when the permission is missing, because getSimMSISDN then gives null.
		return getSimMSISDN() == null;
	}

	public static boolean isSimReady() {
		return phone().getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isCarrierApp() {
		return phone().hasCarrierPrivileges();
	}

	// Network facts

	public static String getNetPLMN() {
		return known(phone().getNetworkOperator());
	}

	private static NetworkInfo network() {
		ConnectivityManager cm = (ConnectivityManager) s_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static String getNetType() {
		NetworkInfo info = network();
		String type = (info == null) ? null : known(info.getTypeName());
		return (type == null) ? null : type.toLowerCase(Locale.ROOT);
	}

	/**
	 * Signal bars 0..4 of the cell network, -1 when unknown.
	 */
	public static int getCellBars() {
		// getLevel gives 0..4; before Android P, or with no strength reading, the answer is -1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || phone().getSignalStrength() == null)
			return -1;
		return phone().getSignalStrength().getLevel();
	}

	/**
	 * RSSI of the connected Wi-Fi network (negative), 0 when there is no reading.
	 */
	public static int getWifiRssi() {
		NetworkInfo info = network();
		if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)
			return 0;
		WifiManager wifi = (WifiManager) s_ctx.getSystemService(Context.WIFI_SERVICE);
		int rssi = wifi.getConnectionInfo().getRssi();
		// Readings outside -127 to 0 are treated as none; -127 gives 0.
		return (rssi > -127 && rssi < 0) ? rssi : 0;
	}

	public static int getMinWifiRssi() {
		return MIN_WIFI_RSSI;
	}

	public static boolean isConnected() {
		NetworkInfo info = network();
		return info != null && info.isConnected();
	}

	public static boolean isGoodNetwork() {
		// Off Wi-Fi the RSSI is 0, so any connected cell network counts as good; on Wi-Fi -85
		// fails and -70 passes the -80 floor.
		return isConnected() && getWifiRssi() >= getMinWifiRssi();
	}

	// Restrictions

	public static boolean isDataSaverRestricted() {
		ConnectivityManager cm = (ConnectivityManager) s_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The version check comes first, so the API 24 call is never made on older systems, which
		// report false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
			cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	public static boolean isBackgroundRestricted() {
		ActivityManager am = (ActivityManager) s_ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Before Android P the call is skipped and the answer is false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am.isBackgroundRestricted();
	}

	public static boolean isBatteryOptimized() {
		PowerManager pm = (PowerManager) s_ctx.getSystemService(Context.POWER_SERVICE);
		// True unless the app is exempt from battery optimisation.
		return !pm.isIgnoringBatteryOptimizations(s_ctx.getPackageName());
	}

	public static boolean hasRequiredPermissions(Context ctx) {
		// Only these three permissions are checked; the first one missing gives false.
		for (String perm: PERM_REQUIRED) {
			if (ctx.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	// Telecom phone account

	public static TelecomManager telecom() {
		return (TelecomManager) s_ctx.getSystemService(Context.TELECOM_SERVICE);
	}

	private static PhoneAccountHandle account() {
		// A new handle on each call; it matches Telecom's by component and id, which equals relies
		// on.
		return new PhoneAccountHandle(new ComponentName(s_ctx, TelService.class), ACCOUNT_ID);
	}

	/**
	 * The system has a screen that enables single phone accounts.
	 */
	public static boolean hasAccountUI() {
		// Looks up the system activity by component; an empty result means this system has no such
		// screen.
		return !s_ctx.getPackageManager().queryIntentActivities(new Intent().setComponent(new ComponentName(
			"com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity")), 0)
			.isEmpty();
	}

	public static boolean registerAccount(Context ctx) {
		try {
			// The account can place calls and handles tel: numbers; any exception from
			// registration gives false after logging.
			telecom().registerPhoneAccount(PhoneAccount.builder(account(), ctx.getString(R.string.app_name))
				.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
				.addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
				.build());
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "registerAccount: " + ex);
			return false;
		}
	}

	public static void unregisterAccount() {
		telecom().unregisterPhoneAccount(account());
	}

	public static boolean isAccountEnabled() {
		PhoneAccount acct = telecom().getPhoneAccount(account());
		return acct != null && acct.isEnabled();
	}

	public static boolean isDefaultAccount() {
		try {
			// A SecurityException, such as a missing phone permission, counts as not default.
			return account().equals(telecom().getDefaultOutgoingPhoneAccount(PhoneAccount.SCHEME_TEL));
		} catch (SecurityException ex) {
			return false;
		}
	}

	/**
	 * Another call-capable account (the SIM's) to fall back to, or null.
	 */
	public static PhoneAccountHandle simAccount() {
		try {
			// Returns the first call-capable account that is not the app's own, in the order
			// Telecom lists them.
			for (PhoneAccountHandle handle: telecom().getCallCapablePhoneAccounts()) {
				if (!handle.equals(account())) return handle;
			}
		} catch (SecurityException ex) {
			Log.w(TAG, "simAccount: " + ex);
		}
		return null;
	}

	public static void incomingCall(String callid, String number) {
		Bundle extras = new Bundle();
		// Without a number the call is added with no caller address.
		if (number != null)
			extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null));
		Log.d(TAG, "incomingCall " + callid);
		// Telecom then asks the account's connection service, TelService, for the incoming
		// connection.
		telecom().addNewIncomingCall(account(), extras);
	}

	public static boolean multiParty() {
		return s_multiParty;
	}

	public static void setMultiParty(boolean multi) {
		// Kept in memory only, so it is false after a process restart until the next auth reply
		// sets it.
		s_multiParty = multi;
	}

	// Service URLs and token

	public static String getInitialURL() {
		String url = getPreference("initial_url");
		// A stored initial_url overrides the built-in one.
		return (url != null) ? url : s_ctx.getString(R.string.initial_url);
	}

	public static String getServiceURL() {
		return getPreference("service_url");
	}

	public static void setServiceURL(String url) {
		setPreference("service_url", url);
	}

	public static String getSupportURL() {
		return getPreference("support_url");
	}

	public static void setSupportURL(String url) {
		setPreference("support_url", url);
	}

	public static String getAuthToken() {
		return getPreference("auth_token");
	}

	/**
	 * The token is also kept as the previous one, which survives forceTokenRefresh for re-auth.
	 */
	public static void setAuthToken(String token) {
		setPreference("auth_token", token);
		// The same token is also kept as prev_token.
		setPreference("prev_token", token);
	}

	public static String getPrevToken() {
		return getPreference("prev_token");
	}

	public static void forceTokenRefresh() {
		// Only the current token is removed; prev_token stays for the next sign-in.
		setPreference("auth_token", null);
	}

	/**
	 * Base64 HMAC-SHA256 of the request body keyed by the current token, null without token.
	 */
	public static String appSign(byte[] body) {
		String token = getAuthToken();
		if (token == null)
			return null;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			// The token's UTF-8 bytes are the HMAC key, so the signature changes whenever the
			// token does.
			mac.init(new SecretKeySpec(token.getBytes("UTF-8"), "HmacSHA256"));
			// NO_WRAP keeps the Base64 signature on one line.
			return Base64.encodeToString(mac.doFinal(body), Base64.NO_WRAP);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			return null;
		}
	}

	public static String getBuild() {
		try {
			return s_ctx.getPackageManager().getPackageInfo(s_ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			return null;
		}
	}

	public static String getLocale() {
		// A BCP 47 tag such as "en-US".
		return Locale.getDefault().toLanguageTag();
	}

	// Placeholders of the app's own strings

	public static String replacements(String s) {
		return replacements(s, false);
	}

	/**
	 * Fills {app}, {operator}, {locale} and {build}; with encode the values are URL-encoded.
	 */
	public static String replacements(String s, boolean encode) {
		String oper = getPreference("operator");
		String[][] values = {
			{"{app}", s_ctx.getString(R.string.app_name)},
			{"{operator}", (oper != null) ? oper : getSPN()},
			{"{locale}", getLocale()},
			{"{build}", getBuild()},
		};
		for (String[] value: values) {
			// A missing value becomes empty: with no build name "{build}" becomes "".
			String v = (value[1] == null) ? "" : value[1];
			// Each placeholder is replaced everywhere in the string; with encode a value "A B"
			// becomes "A%20B".
			s = s.replace(value[0], encode ? Uri.encode(v) : v);
		}
		return s;
	}
}
