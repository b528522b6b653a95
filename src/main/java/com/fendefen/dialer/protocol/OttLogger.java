package com.fendefen.dialer.protocol;

import android.util.Log;

import com.fendefen.dialer.DialerShared;

import org.json.JSONObject;

/**
 * Logs through android.util.Log; wStat, eStat and u also report the line to the service URL
 * with a fire-and-forget ott_log_report.
 */
public class OttLogger
{
	private static final String TAG = "OTT-LOG";

	public static void i(String tag, String text) {
		Log.i(tag, text);
	}

	public static void w(String tag, String text) {
		Log.w(tag, text);
	}

	public static void e(String tag, String text) {
		Log.e(tag, text);
	}

	public static void wStat(String tag, String text) {
		w(tag, text);
		report("warning", tag, text);
	}

	public static void eStat(String tag, String text) {
		e(tag, text);
		report("error", tag, text);
	}

	/**
	 * A user's issue report.
	 */
	public static void u(String tag, String text) {
		i(tag, text);
		report("user", tag, text);
	}

	/**
	 * Returns false when nothing was sent, e.g. before the service URL is known.
	 */
	private static boolean report(String level, String tag, String text) {
		try {
			String url = DialerShared.getServiceURL();

			if (url == null)
				return false;

			JSONObject params = new JSONObject();

			params.put("level", level);
			params.put("tag", tag);
			params.put("text", text);
			params.put("build", DialerShared.getBuild());
			params.put("locale", DialerShared.getLocale());
			params.put("imsi", DialerShared.getIMSI());

			JSONObject obj = new JSONObject();

			obj.put("request", "ott_log_report");
			obj.put("params", params);

			return OttRequest.start(url, obj);
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}
}
