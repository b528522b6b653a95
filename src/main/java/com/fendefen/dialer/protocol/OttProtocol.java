/*
 * Builds the JSON requests of the client protocol and hands them to OttRequest, which posts each
 * one on its own thread. Every request has the form {request, params}, where params carry
 * subscriber identity read from DialerShared plus locale, build or network data depending on the
 * request. Replies to the redirect, contact, auth, PIN and register requests come back to this
 * singleton, which forwards them to the running DialerService or logs them when no service exists.
 * Call and USSD requests report instead to the session object passed in, and they need a session
 * URL set through setSessionUrl first, which ready() checks.
 */
package com.fendefen.dialer.protocol;

import android.content.Context;
import android.util.Log;

import com.fendefen.dialer.DialerActivity;
import com.fendefen.dialer.DialerService;
import com.fendefen.dialer.DialerShared;
import com.fendefen.dialer.SmsReceived;

import org.json.JSONArray;
import org.json.JSONObject;

public class OttProtocol implements OttRequest.Callback
{
	/**
	 * Reply listener keyed by the STATE_ value of the request; OttProtocol itself implements
	 * OttRequest.Callback, whose onSuccess and onError have the same shape.
	 */
	public interface Callback {
		void onRequest(int s, JSONObject obj);
		void onSuccess(int s, JSONObject obj);
		void onError(int s, String err);
	}

	/**
	 * Tags passed to OttRequest and handed back to the callback, so one handler can tell which
	 * request a reply answers; call and USSD requests reuse these values as plain tags for their
	 * own session callback, e.g. ott_call_polling goes out as STATE_NONE.
	 */
	public static final int STATE_NONE     = 0;
	public static final int STATE_REDIR    = 1;
	public static final int STATE_AUTH     = 2;
	public static final int STATE_REGISTER = 3; // register responses
	public static final int STATE_CONTACT  = 4; // contact responses

	private static final String TAG = "OTT-PRO";

	/**
	 * Single instance, set by the constructor or self() and dropped by clear().
	 */
	private static OttProtocol s_self = null;
	/**
	 * Base URL for call and USSD requests; null until setSessionUrl is called.
	 */
	private String m_sessionUrl;

	/**
	 * Readable name for logs; an unknown value comes back as its number, e.g. 7 gives "7".
	 */
	public static String stateName(int s) {
		switch (s) {
		case STATE_NONE:     return "NONE";
		case STATE_REDIR:    return "REDIR";
		case STATE_AUTH:     return "AUTH";
		case STATE_REGISTER: return "REGISTER";
		case STATE_CONTACT:  return "CONTACT";
		}
		return "" + s;
	}

	/**
	 * Creates the instance on first use; after clear() the next call builds a fresh one whose
	 * session URL is null.
	 */
	public static OttProtocol self() {
		if (s_self == null)
			s_self = new OttProtocol();

		return s_self;
	}

	public static void clear() {
		s_self = null;
	}

	private OttProtocol() {
		Log.d(TAG, "OttProtocol()");
		m_sessionUrl = null;

		// self() assigns s_self again after this returns, so this branch only matters for the
		// error log when an instance already exists.
		if (s_self != null)
			Log.e(TAG, "OttProtocol created while singleton exists");
		else
			s_self = this;
	}

	/**
	 * Every outgoing request goes through here; returns false without sending when url or obj is
	 * null, otherwise true as soon as the worker thread starts, before any reply.
	 */
	private boolean request(String url, JSONObject obj, OttRequest.Callback cb, int state) {
		return OttRequest.start(url, obj, cb, state);
	}

	/**
	 * Replies are routed back to this object's onSuccess and onError.
	 */
	private boolean request(String url, JSONObject obj, int state) {
		return request(url, obj, this, state);
	}

	public boolean ready() {
		return (m_sessionUrl != null);
	}

	/**
	 * Passes a message to the service tagged STATE_NONE; without a running service it is dropped
	 * with a log line.
	 */
	public void onRequest(JSONObject obj) {
		DialerService svc = DialerService.self();

		if (svc == null) {
			OttLogger.eStat(TAG, "Received request while service is missing!");
			return;
		}

		svc.onRequest(STATE_NONE, obj);
	}

	public void onSuccess(int state, JSONObject obj) {
		String s;

		// Stored whether the service exists or not, so startContact() can use it later.
		if ((s = obj.optString("support_url", null)) != null) {
			DialerShared.setSupportURL(s);
		}

		// A running service takes all further handling, including any error code in the reply.
		DialerService svc = DialerService.self();

		if (svc != null) {
			svc.onSuccess(state, obj);
			return;
		}

		/* Only log when an IMSI is present */
		if (showError(obj) && DialerActivity.self() != null && DialerShared.getIMSI() == null)
			return;

		// Reached when no service exists, unless the reply held an error while an activity was
		// open and no IMSI is known; showError runs first in that condition, so any error code is
		// shown on the UI even when this line then logs.
		OttLogger.eStat(TAG, "Received success in state " + state + " while service is missing!");
	}

	/**
	 * Shows the reply's API error on the UI, when there is one; returns false when code is 0.
	 */
	public static boolean showError(JSONObject obj) {
		String s;

		/* check reserved API errors */
		int code = obj.optInt("code", 0);

		// Any nonzero code counts as an error; a reply without a code field reads as 0.
		if (code != 0) {
			DialerActivity ui = DialerActivity.self();

			if (ui != null) {
				// Falls back to a generic text, e.g. code 500 without a message shows "API error
				// code 500".
				s = obj.optString("message", "API error code " + code);
				String req;

				// A reply carrying both name and contact_url opens the contact form; otherwise 404
				// goes to setFailure and every other code to setStatus.
				if (((req = obj.optString("name", null)) != null) &&
				    (obj.optString("contact_url", null) != null)) {
					ui.setContact(s, req, obj.optString("contact_url", null));
				} else
				if (code == 404)
					ui.setFailure(s);
				else {
					ui.setStatus(s, true);
				}
			}
		}

		// Reports the error even when no activity was open to show it.
		return (code != 0);
	}

	/**
	 * Logs the failure as a warning, then hands it to the service; without a service it is
	 * recorded through OttLogger.
	 */
	public void onError(int state, String err) {
		Log.w(TAG, err);

		DialerService svc = DialerService.self();

		if (svc == null) {
			OttLogger.eStat(TAG, err + " in state " + state + " while service is missing!");
			return;
		}

		svc.onError(state, err);
	}

	/**
	 * Common identity part of params: imsi, msisdn and token, each added only when non-null, so
	 * the object is empty when none is known; if a put throws, whatever was added so far is
	 * returned.
	 */
	private static JSONObject buildParams(String auth_token) {
		String msisdn, imsi;

		JSONObject params = new JSONObject();

		try {
			if ((imsi = DialerShared.getIMSI()) != null)
				params.put("imsi", imsi);

			if ((msisdn = DialerShared.getMSISDN()) != null)
				params.put("msisdn", msisdn);

			if (auth_token != null)
				params.put("token", auth_token);

			return params;
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return params;
	}

	private static JSONObject buildParams() {
		return buildParams(null);
	}

	public boolean startRedirect() {

		/* Start new FSM by API request */
		/* Results processing in onSuccess() */

		String url;
		String imsi, iccid, gid1, spn, carrier;
		String locale;
		String build;

		// Both are required; the other SIM fields are optional and left out when null.
		if (((url    = DialerShared.getInitialURL()) == null) ||
		    ((imsi   = DialerShared.getIMSIprefix()) == null))
			return false;

		gid1      = DialerShared.getGID1();
		iccid     = DialerShared.getICCIDprefix();
		spn       = DialerShared.getSPN();
		carrier   = DialerShared.getSimCarrierName();
		locale    = DialerShared.getLocale();
		build     = DialerShared.getBuild();

		try {
			JSONObject params = new JSONObject();

			params.put("imsi", imsi);

			if (gid1 != null)
				params.put("gid1", gid1);
			if (iccid != null)
				params.put("iccid", iccid);
			if (spn != null)
				params.put("spn", spn);
			if (carrier != null)
				params.put("carrier", carrier);

			// Locale and build are always put, but JSONObject.put with a null value removes the
			// key, so a null here just omits it.
			params.put("locale", locale);
			params.put("build", build);

			JSONObject obj = new JSONObject();

			obj.put("request", "ott_oper_server");
			obj.put("params", params);

			return request(url, obj, STATE_REDIR);
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/*
	 * Administrative operator contact processing
	 * request:  ott_oper_contact
	 */

	public boolean startContact(String name, String msisdn, String operator, String comment) {
		String url;
		String imsi, locale, build;

		// Needs the support URL saved from an earlier reply in onSuccess plus name, phone and
		// comment; a null operator or IMSI prefix is simply omitted by put.
		if ((url      = DialerShared.getSupportURL()) == null ||
		    (name     == null) ||
		    (msisdn   == null) ||
		    (comment  == null))
			return false;

		imsi = DialerShared.getIMSIprefix();
		locale = DialerShared.getLocale();
		build  = DialerShared.getBuild();

		try {
			JSONObject params = new JSONObject();

			params.put("imsi",      imsi);
			params.put("name",      name);
			params.put("phone",     msisdn);
			params.put("operator",  operator);
			params.put("contact",   comment);
			params.put("locale",    locale);
			params.put("build",     build);

			JSONObject obj = new JSONObject();

			obj.put("request", "ott_oper_contact");
			obj.put("params", params);

			return request(url, obj, STATE_CONTACT);
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Offers authentication methods to the service URL in this order: aka-md5 for a carrier app
	 * with a ready SIM and known IMSI, sms-retriever when a Context is given, and ip-address when
	 * auth_ip is set. A previous token is sent whenever one is stored. Returns whether a request
	 * was sent, except in the no-identity case below.
	 */
	public boolean startAuth(Context ctx, String msisdn, String rand_auts, boolean auth_ip) {
		String url;
		String imsi;
		String iccid;
		String locale;
		String build;
		boolean do_aka;

		url   = DialerShared.getServiceURL();
		imsi  = DialerShared.getIMSI();
		iccid = DialerShared.getUsableICCID();

		if (url == null)
			return false;

		/* nothing to identify the subscriber with */
		if (imsi == null && msisdn == null && iccid == null && !auth_ip)
			return (rand_auts == null);

		// Reached only with some identity or auth_ip; with nothing to identify the subscriber, no
		// request is sent and the result is true for a plain start but false when rand_auts asks
		// for a resync.
		String auth_token = DialerShared.getPrevToken();

		// rand_auts is attached only to the AKA method, so without AKA it is dropped.
		do_aka = (imsi != null && DialerShared.isCarrierApp() && DialerShared.isSimReady());

		// Without a previous token and without AKA, SMS retrieval (ctx) or ip-address, no method
		// would be offered.
		if (auth_token == null && ctx == null && !do_aka && !auth_ip)
			return false;

		try {
			JSONObject params = new JSONObject();

			if (imsi != null)
				params.put("imsi", imsi);
			if (msisdn != null)
				params.put("msisdn", msisdn);
			if (iccid != null)
				params.put("iccid", iccid);
			if (auth_token != null)
				params.put("token", auth_token);

			// The methods array is left out when only a token can be used, e.g. no ctx, no AKA and
			// no auth_ip but a stored previous token.
			if (ctx != null || do_aka || auth_ip) {
				JSONArray methods = new JSONArray();
				JSONObject method;

				if (do_aka) {
					method = new JSONObject();
					method.put("type", "aka-md5");
					if (rand_auts != null)
						method.put("rand_auts", rand_auts);
					methods.put(method);
				}

				if (ctx != null) {
					method = new JSONObject();
					method.put("type", "sms-retriever");

					// The signature hash is optional; the method is offered without it when none
					// is returned.
					String hash = SmsReceived.getAppSignature(ctx);

					if (hash != null)
						method.put("hash", hash);
					methods.put(method);
				}

				if (auth_ip) {
					method = new JSONObject();
					method.put("type", "ip-address");
					methods.put(method);
				}

				params.put("methods", methods);
			}

			locale   = DialerShared.getLocale();
			build    = DialerShared.getBuild();
			params.put("locale", locale);
			params.put("build", build);

			JSONObject obj = new JSONObject();
			obj.put("request", "ott_auth_request");
			obj.put("params", params);

			return request(url, obj, STATE_AUTH);
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	public boolean startAuth(Context ctx, String msisdn, boolean auth_ip) {
		return startAuth(ctx, msisdn, null, auth_ip);
	}

	public boolean startAuth(Context ctx, String msisdn, String rand_auts) {
		return startAuth(ctx, msisdn, rand_auts, false);
	}

	public boolean startAuth(Context ctx, String msisdn) {
		return startAuth(ctx, msisdn, null, false);
	}

	/**
	 * Uses the stored MSISDN and offers no SMS retrieval and no ip-address method, so it relies on
	 * a previous token or AKA.
	 */
	public boolean startAuth() {
		return startAuth(null, DialerShared.getMSISDN(), false);
	}

	/**
	 * Sends notifier credentials under the current auth token; without a service URL, a token or
	 * credentials it returns false unsent.
	 */
	public boolean startRegister(JSONObject credentials) {
		String url;
		String auth_token;
		String locale;

		if (((url = DialerShared.getServiceURL()) == null) ||
		    ((auth_token = DialerShared.getAuthToken()) == null) ||
		    (credentials == null))
			return false;

		try {
			JSONObject params = buildParams(auth_token);

			params.put("notifier", credentials);

			locale = DialerShared.getLocale();
			params.put("locale", locale);

			JSONObject obj = new JSONObject();

			obj.put("request", "ott_reg_attempt");
			obj.put("params", params);

			return request(url, obj, STATE_REGISTER);
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Submits a user-entered code with whatever identity is known; a null or empty code, no
	 * service URL or no identity at all returns false unsent, and the reply is tagged STATE_AUTH
	 * like the auth request.
	 */
	public boolean checkPin(String pin, String msisdn) {
		if (pin == null || "".equals(pin))
			return false;

		String url;
		String imsi, iccid;
		String locale;

		url   = DialerShared.getServiceURL();
		imsi  = DialerShared.getIMSI();
		iccid = DialerShared.getUsableICCID();

		if ((url == null) ||
		    (imsi == null && msisdn == null && iccid == null))
			return false;

		try {
			JSONObject params = new JSONObject();

			if (imsi != null)
				params.put("imsi", imsi);
			if (msisdn != null)
				params.put("msisdn", msisdn);
			if (iccid != null)
				params.put("iccid", iccid);

			params.put("code", pin);

			locale = DialerShared.getLocale();
			params.put("locale", locale);

			JSONObject obj = new JSONObject();

			obj.put("request", "ott_auth_attempt");
			obj.put("params", params);

			return request(url, obj, STATE_AUTH);
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Generic path for session requests: wraps params under the given request name and posts to
	 * url with cb as callback. It requires ready() even when an explicit url is given, and a null
	 * url makes it return false.
	 */
	public boolean sendRequest(OttRequest.Callback cb, String name, JSONObject params, int state, String url) {
		if (params == null)
			return false;
		if (!ready())
			return false;

		try {
			JSONObject obj = new JSONObject();

			obj.put("request", name);
			obj.put("params", params);

			return request(url, obj, cb, state);
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Uses the protocol's own session URL.
	 */
	public boolean sendRequest(OttRequest.Callback cb, String name, JSONObject params, int state) {
		return sendRequest(cb, name, params, state, m_sessionUrl);
	}

	/**
	 * Creates an outgoing call to p.number() on the call's own session URL, with the reply going
	 * to p tagged STATE_REDIR; media wins over altsdp, which is sent only when media is null.
	 */
	public boolean startCall(OttPhoneCall p, JSONArray media, String altsdp) {
		String called;
		String auth_token;
		String locale;

		if (((called = p.number()) == null) ||
		    !ready())
			return false;

		if ((auth_token = DialerShared.getAuthToken()) == null)
			return false;

		try {
			JSONObject params = buildParams(auth_token);

			String s;

			params.put("called", called);

			if ((s = DialerShared.getNetPLMN()) != null)
				params.put("plmn", s);

			if ((s = DialerShared.getNetType()) != null)
				params.put("network", s);

			// Only negative readings are sent; 0 or above is left out.
			int rssi = DialerShared.getWifiRssi();
			if (rssi < 0)
				params.put("wifi_rssi", rssi);

			if (media != null)
				params.put("media", media);

			if (altsdp != null && media == null)
				params.put("sdp", altsdp);

			locale = DialerShared.getLocale();
			params.put("locale", locale);

			return sendRequest(p, "ott_call_create", params, STATE_REDIR, p.sessionUrl());
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Answers the call known by p.callid() with a pickup action, carrying the same network and
	 * media fields as startCall; the reply goes to p tagged STATE_AUTH.
	 */
	public boolean pickCall(OttPhoneCall p, JSONArray media, String altsdp) {
		String callid;
		String auth_token;
		String locale;

		if (((callid = p.callid()) == null) ||
		    !ready())
			return false;

		if ((auth_token = DialerShared.getAuthToken()) == null)
			return false;

		try {
			JSONObject obj;
			JSONObject params;

			/* Request action */
			obj = new JSONObject();
			obj.put("type", "pickup");

			params = buildParams(auth_token);

			params.put("callid", callid);
			params.put("action", obj);

			String s;

			if ((s = DialerShared.getNetPLMN()) != null)
				params.put("plmn", s);

			if ((s = DialerShared.getNetType()) != null)
				params.put("network", s);

			int rssi = DialerShared.getWifiRssi();
			if (rssi < 0)
				params.put("wifi_rssi", rssi);

			if (media != null)
				params.put("media", media);

			if (altsdp != null && media == null)
				params.put("sdp", altsdp);

			locale = DialerShared.getLocale();
			params.put("locale", locale);

			return sendRequest(p, "ott_call_request", params, STATE_AUTH, p.sessionUrl());
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Sends an update action for call p with network data, media or altsdp, and any stats p
	 * returns; unlike startCall and pickCall no locale is added, and the reply is tagged
	 * STATE_REGISTER.
	 */
	public boolean updateCall(OttPhoneCall p, JSONArray media, String altsdp) {
		String callid;
		String auth_token;

		if (((callid = p.callid()) == null) ||
		    !ready())
			return false;

		if ((auth_token = DialerShared.getAuthToken()) == null)
			return false;

		try {
			JSONObject obj;
			JSONObject params;

			/* Request action */
			obj = new JSONObject();
			obj.put("type", "update");

			params = buildParams(auth_token);

			params.put("callid", callid);
			params.put("action", obj);

			String s;

			if ((s = DialerShared.getNetPLMN()) != null)
				params.put("plmn", s);

			if ((s = DialerShared.getNetType()) != null)
				params.put("network", s);

			int rssi = DialerShared.getWifiRssi();
			if (rssi < 0)
				params.put("wifi_rssi", rssi);

			if (media != null)
				params.put("media", media);

			JSONArray stats = p.pullStats();

			if (stats != null)
				params.put("call_stats", stats);

			if (altsdp != null && media == null)
				params.put("sdp", altsdp);

			return sendRequest(p, "ott_call_request", params, STATE_REGISTER, p.sessionUrl());
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Sends a caller-built action object for call p with Wi-Fi RSSI and any stats p returns; no
	 * plmn, network or locale is added, and the reply is tagged STATE_CONTACT.
	 */
	public boolean sendEvent(OttPhoneCall p, JSONObject obj) {
		String callid;
		String auth_token;

		if (((callid = p.callid()) == null) ||
		    !ready())
			return false;

		if ((auth_token = DialerShared.getAuthToken()) == null)
			return false;

		try {
			JSONObject params = buildParams(auth_token);

			params.put("callid", callid);
			params.put("action", obj);

			int rssi = DialerShared.getWifiRssi();
			if (rssi < 0)
				params.put("wifi_rssi", rssi);

			JSONArray stats = p.pullStats();

			if (stats != null)
				params.put("call_stats", stats);

			return sendRequest(p, "ott_call_request", params, STATE_CONTACT, p.sessionUrl());
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Builds {type, key: val} with the key defaulting to "reason", e.g. type T, val V and no name
	 * give {"type": T, "reason": V}; a null val gives just the type.
	 */
	public boolean sendEvent(OttPhoneCall p, String type, String val, String name) {
		try {
			JSONObject action = new JSONObject();

			action.put("type", type);

			if (val != null)
				action.put(
					name != null ? name : "reason",
						val);

			return sendEvent(p, action);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	public boolean sendEvent(OttPhoneCall p, String type, String val) {
		return sendEvent(p, type, val, null);
	}

	public boolean sendEvent(OttPhoneCall p, String type) {
		return sendEvent(p, type, null, null);
	}

	/**
	 * Sends t as the timeout field, which OttRequest uses to lengthen its read timeout so the HTTP
	 * read does not expire before the server's wait ends.
	 */
	public boolean pollEvent(OttPhoneCall p, int t) {
		String callid;
		String auth_token;

		if (((callid = p.callid()) == null) ||
		    !ready())
			return false;

		if ((auth_token = DialerShared.getAuthToken()) == null)
			return false;

		try {
			JSONObject params = buildParams(auth_token);

			params.put("callid", callid);
			params.put("timeout", t);

			int rssi = DialerShared.getWifiRssi();
			if (rssi < 0)
				params.put("wifi_rssi", rssi);

			JSONArray stats = p.pullStats();

			if (stats != null)
				params.put("call_stats", stats);

			return sendRequest(p, "ott_call_polling", params, STATE_NONE, p.sessionUrl());
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Opens a USSD session for p.number(); refused when p already has a callid, so an open session
	 * continues through sendUssd instead.
	 */
	public boolean startUssd(OttUssdMenu p) {
		String auth_token;
		String locale;

		if ((p.number() == null) ||
		    (p.callid() != null) ||
		    !ready())
			return false;

		if ((auth_token = DialerShared.getAuthToken()) == null)
			return false;

		try {
			JSONObject params = buildParams(auth_token);

			String s;

			params.put("called", p.number());

			if ((s = DialerShared.getNetPLMN()) != null)
				params.put("plmn", s);

			if ((s = DialerShared.getNetType()) != null)
				params.put("network", s);

			locale = DialerShared.getLocale();
			params.put("locale", locale);

			return sendRequest(p, "ott_ussd_create", params, STATE_REDIR, p.sessionUrl());
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	/**
	 * Continues the USSD session identified by p.callid(), with the text omitted when null; the
	 * reply is tagged STATE_REGISTER.
	 */
	public boolean sendUssd(OttUssdMenu p, String text) {
		String callid;
		String auth_token;
		String locale;

		if (((callid = p.callid()) == null) ||
		    !ready())
			return false;

		if ((auth_token = DialerShared.getAuthToken()) == null)
			return false;

		try {
			JSONObject params = buildParams(auth_token);

			params.put("callid", callid);

			if (text != null)
				params.put("text", text);

			locale = DialerShared.getLocale();
			params.put("locale", locale);

			return sendRequest(p, "ott_ussd_request", params, STATE_REGISTER, p.sessionUrl());
		}

		catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}

		return false;
	}

	public String getSessionUrl() {
		return m_sessionUrl;
	}

	/**
	 * Setting null makes ready() false again, refusing all later call and USSD requests; sessions
	 * already built keep the URL they copied.
	 */
	public void setSessionUrl(String url) {
		m_sessionUrl = url;
	}
}
