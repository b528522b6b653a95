/*
 * Stand-in for the operator's JSON-over-HTTP server, which can't be had here. It answers every
 * request OttProtocol sends ({"request": NAME, "params": {...}}, always HTTP 200 with a JSON body)
 * from the request and its own state: an operator table for the redirect, subscribers signed in by
 * an SMS PIN (printed, and kept for lastSms()) or by a SIM AKA challenge, tokens checked against
 * the X-Authentication HMAC, calls that move ringing -> answered -> hangup through polls with
 * answers built from the offered media, renegotiations made by update(), incoming calls made by
 * originate(), a small USSD menu tree, and the contact requests, log reports, call actions and
 * call stats it receives.
 * Run: mvn -q compile exec:exec@server [-Dport=8765] (see README.md)
 */
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperatorServer
{
	// PLMN prefix, operator name, contact address (set only for operators not serving yet)
	private static final String[][] OPERATORS = {
		{ "00101", "Test Operator", null },
		{ "00102", "Other Operator", "partners@other-operator.test" },
	};
	private static final List<String> CODECS = Arrays.asList("OPUS", "PCMA", "PCMU", "G722");
	// USSD nodes by path: service code, then "/option" per step; a node without children is final
	private static final Map<String, String> USSD = new HashMap<>();
	static {
		USSD.put("*100#", "1 Balance\n2 Data");
		USSD.put("*100#/1", "Balance: 10.00");
		USSD.put("*100#/2", "1 Remaining\n2 Buy 1 GB");
		USSD.put("*100#/2/1", "Remaining: 512 MB");
		USSD.put("*100#/2/2", "1 GB added");
	}

	private static class Sub {
		String key, pin, res, session;
		JSONObject notifier;
	}

	private static class Call {
		String id, peer, node;
		Sub sub;
		boolean outgoing, active, ended;
		int step;
		JSONArray answer;
		LinkedList<JSONObject> queue = new LinkedList<>();
		List<JSONObject> events = new ArrayList<>(), stats = new ArrayList<>();
	}

	private final SecureRandom m_rnd = new SecureRandom();
	private final HttpServer m_server;
	private final ExecutorService m_pool = Executors.newCachedThreadPool();
	private final String m_base;
	private final Map<String, Sub> m_subs = new HashMap<>();
	private final Map<String, Sub> m_tokens = new HashMap<>(); // every token issued
	private final Set<String> m_valid = new HashSet<>();       // those not expired
	private final Map<String, Call> m_calls = new HashMap<>(); // ended calls stay for events()/stats()
	private final Map<String, Call> m_ussd = new HashMap<>();  // open USSD sessions
	private final List<JSONObject> m_contacts = new ArrayList<>(), m_reports = new ArrayList<>();
	private Sub m_last;
	private String m_sms, m_lastCall;
	private int m_port = 30000;

	public OperatorServer(int port) {
		try {
			m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (java.io.IOException e) {
			throw new UncheckedIOException(e);
		}
		m_server.createContext("/", this::serve);
		m_server.setExecutor(m_pool);
		m_server.start();
		m_base = "http://127.0.0.1:" + port();
	}

	public int port() {
		return m_server.getAddress().getPort();
	}

	public String url() {
		return m_base + "/oper";
	}

	public void stop() {
		m_server.stop(0);
		m_pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		OperatorServer s = new OperatorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Operator server, initial URL: " + s.url());
		Thread.currentThread().join();
	}

	public synchronized String lastSms() {
		return m_sms;
	}

	public synchronized JSONObject originate(String caller) {
		if (m_last == null)
			throw new IllegalStateException("Nobody has signed in");
		Call c = newCall(m_last, caller, false);
		return o("type", "call", "callid", c.id, "session_url", m_last.session);
	}

	public synchronized void hangup(String callid, String reason) {
		queue(callid, o("type", "hangup", "reason", reason));
	}

	// The far end renegotiates: the next poll brings "updated" with the call's answer again.
	public synchronized void update(String callid) {
		queue(callid, o("type", "updated"));
	}

	private void queue(String callid, JSONObject event) {
		Call c = m_calls.get(callid);
		if (c != null && !c.ended) {
			c.queue.add(event);
			notifyAll();
		}
	}

	public synchronized void expireTokens() {
		m_valid.clear();
	}

	public synchronized List<JSONObject> events(String callid) {
		Call c = m_calls.get(callid);
		return c == null ? new ArrayList<>() : new ArrayList<>(c.events);
	}

	public synchronized List<JSONObject> stats(String callid) {
		Call c = m_calls.get(callid);
		return c == null ? new ArrayList<>() : new ArrayList<>(c.stats);
	}

	public synchronized List<JSONObject> contacts() {
		return new ArrayList<>(m_contacts);
	}

	public synchronized List<JSONObject> reports() {
		return new ArrayList<>(m_reports);
	}

	public synchronized String lastCallId() {
		return m_lastCall;
	}

	/**
	 * The SIM's EAP-AKA answer: 0xDB, 8, RES, where RES is the first 8 bytes of
	 * HMAC-SHA256(key = "K" + IMSI, RAND) (standing in for Milenage f2 with a per-IMSI key). Null
	 * when the challenge is not base64 of 0x10, RAND, 0x10, AUTN.
	 */
	public static String simAnswer(String imsi, String challenge) {
		byte[] ch;
		try {
			ch = Base64.getDecoder().decode(challenge);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (ch.length != 34 || ch[0] != 16 || ch[17] != 16)
			return null;
		// A SIM's successful 3G AUTHENTICATE reply carries CK and IK after RES, each with its own
		// length byte. The answer built here is 10 bytes long and stops after RES, so code that
		// reads those later fields will find nothing in it.
		byte[] out = new byte[10];
		out[0] = (byte)0xDB;
		out[1] = 8;
		System.arraycopy(hmac(("K" + imsi).getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(ch, 1, 17)), 0, out, 2, 8);
		return b64(out);
	}

	private void serve(HttpExchange ex) {
		byte[] out;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			out = handle(body, ex.getRequestHeaders().getFirst("X-Authentication")).toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			out = err(500, "Server error: " + e).toString().getBytes(StandardCharsets.UTF_8);
		}
		try (OutputStream os = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			os.write(out);
		} catch (Exception e) {
			// the client went away
		}
		ex.close();
	}

	private synchronized JSONObject handle(byte[] body, String auth) throws Exception {
		JSONObject p;
		String name;
		try {
			JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
			name = req.optString("request", "");
			p = req.optJSONObject("params");
		} catch (Exception e) {
			return err(400, "Bad request");
		}
		if (p == null)
			p = new JSONObject();

		String tok = p.optString("token", "");
		Sub sub = null;
		boolean reauth = name.equals("ott_auth_request");

		if (tok.isEmpty())
			tok = null;
		else {
			boolean signed = auth != null && MessageDigest.isEqual(
				auth.getBytes(StandardCharsets.UTF_8), b64(hmac(tok.getBytes(StandardCharsets.UTF_8), body)).getBytes(StandardCharsets.UTF_8));
			// an auth request may carry an expired token and no header at all
			if (reauth ? (auth != null && !signed) : (!signed || !m_valid.contains(tok)))
				return err(401, "Unauthorized");
			if (!reauth)
				sub = m_tokens.get(tok);
		}

		switch (name) {
		case "ott_oper_server":
			return redirect(p.optString("imsi", ""));
		case "ott_auth_request":
			return authRequest(p, tok);
		case "ott_auth_attempt":
			return authAttempt(p);
		case "ott_oper_contact":
			if (p.optString("name", "").isEmpty() || p.optString("phone", "").isEmpty())
				return err(400, "Missing name or phone");
			m_contacts.add(p);
			return ok();
		case "ott_log_report":
			m_reports.add(p);
			return ok();
		case "ott_reg_attempt":
		case "ott_call_create":
		case "ott_call_request":
		case "ott_call_polling":
		case "ott_ussd_create":
		case "ott_ussd_request":
			break;
		default:
			return err(400, "Unknown request " + name);
		}

		// session requests: the token names the subscriber
		if (sub == null)
			return err(401, "Unauthorized");

		switch (name) {
		case "ott_reg_attempt":
			sub.notifier = p.optJSONObject("notifier");
			return ok();
		case "ott_call_create":
			return callCreate(sub, p);
		case "ott_call_request":
			return callRequest(sub, p);
		case "ott_call_polling":
			return callPoll(sub, p);
		case "ott_ussd_create":
			return ussdCreate(sub, p);
		}
		return ussdRequest(sub, p);
	}

	private JSONObject redirect(String imsi) {
		for (String[] op : OPERATORS) {
			if (!imsi.startsWith(op[0]))
				continue;
			if (op[2] == null)
				return o("code", 0, "service_url", m_base + "/service", "operator", op[1], "support_url", m_base + "/support");
			return o("code", 403, "message", op[1] + " does not offer this service yet", "name", op[1],
				"contact_url", op[2], "support_url", m_base + "/support");
		}
		return err(404, "No operator for " + imsi);
	}

	private Sub subscriber(JSONObject p) {
		String key = p.optString("imsi", null);
		if (key == null)
			key = p.optString("msisdn", null);
		if (key == null)
			key = p.optString("iccid", null);
		if (key == null)
			return null;
		Sub s = m_subs.get(key);
		if (s == null) {
			m_subs.put(key, s = new Sub());
			s.key = key;
		}
		return s;
	}

	private JSONObject authRequest(JSONObject p, String tok) {
		Sub s = subscriber(p);
		if (s == null)
			return err(400, "No subscriber identity");
		if (tok != null && m_tokens.get(tok) == s)
			return signIn(s, p);

		JSONObject aka = null, sms = null;
		JSONArray ms = p.optJSONArray("methods");
		for (int i = 0; ms != null && i < ms.length(); i++) {
			JSONObject m = ms.optJSONObject(i);
			String type = m == null ? "" : m.optString("type", "");
			if (type.equals("aka-md5") && aka == null)
				aka = m;
			else if (type.equals("sms-retriever") && sms == null)
				sms = m;
		}

		String imsi = p.optString("imsi", null);
		if (aka != null && imsi != null) {
			// a "rand_auts" (the SIM asked for resync) needs nothing more than a fresh challenge
			byte[] ch = new byte[34];
			m_rnd.nextBytes(ch);
			ch[0] = ch[17] = 16;
			String challenge = b64(ch);
			s.res = b64(Arrays.copyOfRange(Base64.getDecoder().decode(simAnswer(imsi, challenge)), 2, 10));
			return o("code", 0, "aka", o("challenge", challenge));
		}
		if (sms != null) {
			if (s.pin == null)
				s.pin = String.format("%06d", m_rnd.nextInt(1000000));
			String hash = sms.optString("hash", null);
			m_sms = "<#> " + s.pin + " <is your code" + (hash != null ? "\n" + hash : "");
			System.out.println("SMS to " + s.key + ": " + m_sms);
			return ok();
		}
		return err(400, "No usable method");
	}

	private JSONObject authAttempt(JSONObject p) {
		Sub s = subscriber(p);
		String code = p.optString("code", "");
		// the PIN, or the RES in base64
		if (s == null || !(code.equals(s.pin) || code.equals(s.res)))
			return err(401, "Wrong code");
		return signIn(s, p);
	}

	private JSONObject signIn(Sub s, JSONObject p) {
		String tok = hex(16);
		s.pin = s.res = null;
		s.session = m_base + "/session/" + hex(8);
		m_tokens.put(tok, s);
		m_valid.add(tok);
		m_last = s;
		return o("code", 0, "token", tok, "session_url", s.session, "msisdn", p.optString("msisdn", null), "multi_party", false);
	}

	private Call newCall(Sub s, String peer, boolean outgoing) {
		Call c = new Call();
		c.id = hex(8);
		c.sub = s;
		c.peer = peer;
		c.outgoing = outgoing;
		m_calls.put(c.id, c);
		m_lastCall = c.id;
		return c;
	}

	private JSONObject callCreate(Sub s, JSONObject p) {
		String called = p.optString("called", "");
		if (!called.matches("\\+?\\d{6,15}"))
			return err(404, "No route to " + called);
		JSONArray ans = answer(p.optJSONArray("media"));
		if (ans == null)
			return err(488, "No common codec");
		Call c = newCall(s, called, true);
		c.answer = ans;
		return o("code", 0, "call_response", o("callid", c.id, "timeout", 10, "media", ans));
	}

	private JSONObject callRequest(Sub s, JSONObject p) {
		Call c = m_calls.get(p.optString("callid", ""));
		JSONObject a = p.optJSONObject("action");
		String type = a == null ? "" : a.optString("type", "");
		// the final "report" may follow the hangup
		if (c == null || c.sub != s || (c.ended && !type.equals("report")))
			return err(404, "No such call");
		stats(c, p);
		if (a == null)
			return err(400, "Missing action");
		c.events.add(a);

		switch (type) {
		case "pickup":
		case "update":
			JSONArray ans = answer(p.optJSONArray("media"));
			if (ans == null)
				return err(488, "No common codec");
			c.answer = ans;
			if (type.equals("pickup"))
				return o("code", 0, "call_response", o("caller", c.peer, "timeout", 10, "media", ans));
			return o("code", 0, "call_info", o("event", o("type", "updated"), "media", ans));
		case "answered":
			c.active = true;
			break;
		case "hangup":
			c.ended = true;
			notifyAll();
			break;
		case "hold":
		case "unhold":
		case "tone":
		case "report":
			break;
		default:
			return err(400, "Unknown action " + type);
		}
		return ok();
	}

	private JSONObject callPoll(Sub s, JSONObject p) throws InterruptedException {
		Call c = m_calls.get(p.optString("callid", ""));
		if (c == null || c.sub != s || c.ended)
			return err(404, "No such call");
		stats(c, p);

		// an outgoing call rings, then is answered, one step per poll, unless an event is queued
		if (c.queue.isEmpty() && c.outgoing && c.step < 2) {
			if (c.step++ == 0)
				return o("code", 0, "call_info", o("event", o("type", "ringing")));
			c.active = true;
			return o("code", 0, "call_info", o("event", o("type", "answered"), "media", c.answer));
		}

		long end = System.currentTimeMillis() + 1000L * Math.min(p.optInt("timeout", 0), 10), left;
		while (c.queue.isEmpty() && !c.ended && (left = end - System.currentTimeMillis()) > 0)
			wait(left);

		JSONObject e = c.queue.poll();
		if (e == null)
			return o("code", 0, "call_info", new JSONObject());
		if (e.optString("type", "").equals("hangup"))
			c.ended = true;
		return o("code", 0, "call_info", o("event", e, "media", e.optString("type", "").equals("updated") ? c.answer : null));
	}

	private static void stats(Call c, JSONObject p) {
		JSONArray a = p.optJSONArray("call_stats");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject e = a.optJSONObject(i);
			if (e != null)
				c.stats.add(e);
		}
	}

	// Answer to the first audio entry of the offer; null when there is no offer or no usable codec.
	private JSONArray answer(JSONArray offer) {
		for (int i = 0; offer != null && i < offer.length(); i++) {
			JSONObject m = offer.optJSONObject(i);
			if (m == null || !m.optString("type", "").equals("audio"))
				continue;
			JSONArray in = m.optJSONArray("codecs"), codecs = new JSONArray();
			for (int j = 0; in != null && j < in.length() && codecs.length() < 2; j++) {
				JSONObject k = in.optJSONObject(j);
				if (k != null && CODECS.contains(k.optString("type", "")))
					codecs.put(o("type", k.optString("type", ""), "payload", k.optInt("payload"), "rate", k.optInt("rate", 8000),
						"channels", k.has("channels") ? k.optInt("channels") : null));
			}
			if (codecs.length() == 0)
				return null;
			int port = m_port;
			m_port += 2;
			JSONArray cand = new JSONArray().put("1 1 udp 2122260223 127.0.0.1 " + port + " typ host");
			return new JSONArray().put(o("type", "audio", "addr", "127.0.0.1", "port", port,
				"profile", m.optString("profile", "RTP/AVP"), "direction", "sendrecv", "codecs", codecs,
				"ice", o("ufrag", hex(4), "pwd", hex(12), "candidates", cand)));
		}
		return null;
	}

	private JSONObject ussdCreate(Sub s, JSONObject p) {
		String code = p.optString("called", "");
		if (code.indexOf('/') >= 0 || !USSD.containsKey(code))
			return err(404, "Unknown service code");
		Call u = new Call();
		u.id = hex(8);
		u.sub = s;
		u.node = code;
		m_ussd.put(u.id, u);
		return ussd(u);
	}

	private JSONObject ussdRequest(Sub s, JSONObject p) {
		Call u = m_ussd.get(p.optString("callid", ""));
		if (u == null || u.sub != s)
			return err(404, "No such session");
		String opt = p.optString("text", "").trim(), next = u.node + "/" + opt;
		if (!opt.matches("\\d+") || !USSD.containsKey(next))
			return err(400, "Invalid option");
		u.node = next;
		return ussd(u);
	}

	private JSONObject ussd(Call u) {
		boolean stop = true;
		for (String k : USSD.keySet())
			if (k.startsWith(u.node + "/"))
				stop = false;
		if (stop)
			m_ussd.remove(u.id);
		return o("code", 0, "ussd_info", o("callid", u.id, "text", USSD.get(u.node), "stop", stop));
	}

	private String hex(int n) {
		byte[] b = new byte[n];
		m_rnd.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static byte[] hmac(byte[] key, byte[] msg) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(msg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	// JSON object from name/value pairs; null values are left out.
	private static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				j.putOpt((String)kv[i], kv[i + 1]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return j;
	}

	private static JSONObject ok() {
		return o("code", 0);
	}

	private static JSONObject err(int code, String message) {
		return o("code", code, "message", message);
	}
}
