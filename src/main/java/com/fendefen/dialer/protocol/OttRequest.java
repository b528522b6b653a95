/*
 * Posts one JSON request per thread over HTTP and hands the parsed reply, or an error text, to a
 * callback along with the state tag it was started with. The body is signed through
 * DialerShared.appSign when that returns a value, and the read timeout grows for polling requests.
 * A reply is accepted only as HTTP 200 from the requested URL itself, typed application/json or
 * text/json, and shorter than 4096 bytes.
 */
package com.fendefen.dialer.protocol;

import com.fendefen.dialer.DialerShared;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class OttRequest extends Thread
{
	public interface Callback {
		public void onSuccess(int state, JSONObject obj);
		public void onError(int state, String reason);
	}

	private static final String TAG = "OTT-REQ";
	/**
	 * Timeouts are in ms; a reply body must stay below HTTP_MAX_ANSWER bytes, and a poll's
	 * requested wait is capped at HTTP_MAX_POLL.
	 */
	private static final int HTTP_CONNECT_MS    = 4_000;
	private static final int HTTP_RECEIVE_MS    = 6_000;
	private static final int HTTP_MAX_ANSWER = 4_096;
	private static final int HTTP_MAX_POLL   = 60_000;

	private String m_url;
	private JSONObject m_obj;
	private Callback m_cb;
	private int m_state;

	private OttRequest(String url, JSONObject obj, Callback cb, int state) {
		m_url = url;
		m_obj = obj;
		m_cb  = cb;
		m_state = state;
	}

	public void run() {
		HttpURLConnection conn = null;
		int http;
		String content;
		byte bytes[];
		byte[] bytz;

		try {
			URL url = new URL(m_url);
			conn = (HttpURLConnection) url.openConnection();
            
			bytes = m_obj.toString().getBytes("UTF-8");

			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Accept", "application/json, text/json");

			content = DialerShared.appSign(bytes);

			if (content != null)
				conn.setRequestProperty("X-Authentication", content);

			/* calculate additional delay if poll request */
			int max_wait = HTTP_RECEIVE_MS;
			JSONObject params = m_obj.optJSONObject("params");
			int t;

			// E.g. timeout 30 gives 30000 + 4000 = 34000 ms; 120 is capped to 60000 + 4000; 1
			// gives 5000, below the 6000 default, which is kept.
			if (params != null && (t = params.optInt("timeout", 0)) != 0) {
				t *= 1000; /* sec to ms */
				if (t > HTTP_MAX_POLL)
					t = HTTP_MAX_POLL;
				t += HTTP_CONNECT_MS;
				if (max_wait < t)
					max_wait = t;
			}

			/* limit socket-by-socket timeouts */
			conn.setConnectTimeout(HTTP_CONNECT_MS);
			conn.setReadTimeout(max_wait);

			OutputStream os = conn.getOutputStream();
			os.write(bytes);
			os.close();
        
			// Without a callback the reply is discarded; a followed redirect changes
			// conn.getURL(), so it is rejected, and a non-200 status reports the status line.
			http = conn.getResponseCode();
			content = conn.getHeaderField("Content-Type");

			if (m_cb == null)
				;
			else
			if (!m_url.equals(conn.getURL().toString()))
				m_cb.onError(m_state, "HTTP redirection, captive portal?");
			else
			if (http != HttpURLConnection.HTTP_OK)
				m_cb.onError(m_state, conn.getHeaderField(null));
			else {
				if (content == null)
					content = "undefined";
				else {
					content = content.toLowerCase(Locale.ROOT);
					int sep = content.indexOf(';');
					if (sep >= 0)
						content = content.substring(0, sep);
				}

				if (content.equals("application/json") ||
				    content.equals("text/json")) {
					int offs = 0;
					int block;
					InputStream is = conn.getInputStream();

					// Reads until end of stream; once the buffer is full, read asks for 0 bytes,
					// returns 0 and the loop stops, and that full length is then rejected.
					bytz = new byte[HTTP_MAX_ANSWER];
					do {
						if ((block = is.read(bytz, offs, bytz.length-offs)) <= 0)
							break;
						offs += block;
					} while (true);
					is.close();

					// Cleared so the disconnect at the end is not repeated.
					conn.disconnect();
					conn = null;

					if (offs < 0 || offs >= HTTP_MAX_ANSWER) {
						m_cb.onError(m_state, "Incorrect response length");
						return;
					}

					bytz[offs] = 0;

					JSONObject answer;

					try {
						String strz = new String(bytz, "UTF-8");
						answer = new JSONObject(strz);
					} catch (Exception e) {
						m_cb.onError(m_state, "Unparsable JSON content");
						return;
					}

					/* 
					 * NOTE - kept outside the parsing try/catch,
					 *        handler failures are only printed.
					 */

					try {
						m_cb.onSuccess(m_state, answer);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else
					m_cb.onError(m_state, "Unexpected response type: " + content);
            		}
        	}
        
		catch (Exception ex)
		{
			// Any exception before the reply is handled, timeouts included, reaches the callback
			// as an error.
			if (m_cb != null)
				m_cb.onError(m_state, "Exception: " + ex.getMessage());
		}

		if (conn != null)
			conn.disconnect();
	}

	/**
	 * Returns as soon as the thread starts; true means only that a request was launched.
	 */
	public static boolean start(String url, JSONObject obj, Callback cb, int state) {
		if (url != null && obj != null) {
			new OttRequest(url, obj, cb, state).start();
			return true;
		}
		return false;
	}

	/**
	 * No callback, so the reply is ignored.
	 */
	public static boolean start(String url, JSONObject obj) {
		return start(url, obj, null, 0);
	}
}
