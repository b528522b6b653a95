/*
 * Places and manages one audio call between this device and the server, using a WebRTC peer
 * connection for media and the server protocol for signalling. A static init() configures a shared
 * factory, media constraints and RTC configuration from stored preferences; every call then builds
 * its own peer connection from them in startup(), which asks WebRTC for an offer.
 * onCreateSuccess() sends the offer to the server as a start, pickup or update request, and
 * onSuccess()/onError() react to the replies by the CALL_* id, applying the remote answer and
 * polling again for events. parseSdp() and buildSdp() convert between SDP text and the server's
 * JSON media list. A timer on the main looper gathers WebRTC statistics into a buffer that
 * pullStats() drains.
 */
package com.fendefen.dialer.protocol;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.util.Log;

import com.fendefen.dialer.DialerService;
import com.fendefen.dialer.DialerShared;
import com.fendefen.dialer.TelConnection;
import com.fendefen.dialer.TelService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class OttPhoneCall extends OttSession implements SdpObserver,
	PeerConnection.Observer, RTCStatsCollectorCallback
{
	private static final String TAG = "OTT-CALL";
	/**
	 * Default poll timeout passed to pollEvent() until a server reply supplies its own "timeout".
	 */
	private static final int POLL_INTERVAL = 10;
	/**
	 * Delay in milliseconds between statistics requests, used as the postDelayed() interval.
	 */
	private static final int STATS_PERIOD = 5000;

	/**
	 * Request ids handed to the protocol layer and given back to onSuccess() and onError(), which
	 * pick their handling by them.
	 */
	public static final int CALL_POLL = 0;
	public static final int CALL_CREATE = 1;
	public static final int CALL_PICKUP = 2;
	public static final int CALL_UPDATE = 3;
	public static final int CALL_EVENT = 4;

	private static Logging.Severity WEBRTC_LOGGING = Logging.Severity.LS_VERBOSE;
	private static boolean WEBRTC_THREADS = true;
	private static boolean WEBRTC_TIMESTAMPS = true;
	/**
	 * The initLevel preference is raised to this value once the default audio constraints have
	 * been written, so the defaults are applied at most once.
	 */
	private static final int INIT_LEVEL = 1;

	/**
	 * Audio constraint names whose values init() reads from preferences under the "audio:" prefix.
	 */
	public static final String[] AUDIO_CONSTRAINTS = new String[] {
		"VoiceActivityDetection",
		"googEchoCancellation",
		"googDAEchoCancellation",
		"googAutoGainControl",
		"googNoiseSuppression",
		"googHighpassFilter",
		"googTypingNoiseDetection",
		"googNoiseReduction"
	};

	public static final String[] AUDIO_EXPERIMENTAL = new String[] {
		"googEchoCancellation2",
		"googAutoGainControl2",
		"googNoiseSuppression2"
	};

	/**
	 * Applied and saved only on the first run when no audio or jitter buffer preference exists
	 * yet.
	 */
	private static final DefConstraint[] AUDIO_DEFAULTS = new DefConstraint[] {
		new DefConstraint("VoiceActivityDetection", "false"),
		new DefConstraint("googEchoCancellation", "true"),
		new DefConstraint("googDAEchoCancellation", "true"),
		new DefConstraint("googEchoCancellation2", "true")
	};

	private boolean m_outgoing;
	private boolean m_details;
	private PeerConnection m_peer;
	private String m_localSdp;
	private String m_remoteSdp;
	private AudioSource m_source;
	private AudioTrack m_track;
	private String m_trackId;
	private MediaStream m_stream;
	private String m_streamId;
	private JSONArray m_media;
	private JSONArray m_stats;
	private TelConnection m_conn;
	private int m_poll;

	/**
	 * Line patterns for parseSdp(); each must match a whole SDP line with its line break already
	 * removed.
	 */
	private static Pattern s_media = Pattern.compile("^m=(\\w+) (\\d+) ([^ ]+) ([0-9 ]+)$");
	private static Pattern s_conn = Pattern.compile("^c=IN (\\w+) ([0-9a-fA-F.:]+)$");
	private static Pattern s_rtpmap = Pattern.compile("^a=rtpmap:(\\d+) ([^/ ]+)/(\\d+)(/(\\d+))?$");
	private static Pattern s_fmtp = Pattern.compile("^a=fmtp:(\\d+) (.*)$");
	private static Pattern s_maxp = Pattern.compile("^a=maxptime:(\\d+)$");
	private static Pattern s_sdes = Pattern.compile("^a=crypto:(\\d+) (\\w+) ([^ ]+)( +([^ ].*))?$");
	private static Pattern s_direction = Pattern.compile("^a=(sendrecv|sendonly|recvonly)$");
	private static Pattern s_ice = Pattern.compile("^a=ice-(\\w+):(.*)$");
	private static Pattern s_candidate = Pattern.compile("^a=candidate:(.*)$");

	private static PeerConnectionFactory s_factory = null;
	private static MediaConstraints s_constraints = null;
	private static List<PeerConnection.IceServer> s_iceServers = null;
	private static PeerConnection.RTCConfiguration s_rtcConfig = null;
	/**
	 * Maps static payload numbers and lower-case codec names to the codec names the JSON media
	 * list uses; its values also act as the list of codecs parseSdp() keeps.
	 */
	private static Hashtable<String,String> s_payloads = null;

	/**
	 * Runs only once per process: a null context or an existing factory returns at once, and the
	 * synchronized lock stops two threads from both initialising WebRTC.
	 */
	public static synchronized void init(Context ctx)
	{
		if (ctx == null)
			return;
		if (s_factory != null)
			return;

		PeerConnectionFactory.InitializationOptions options =
			PeerConnectionFactory.InitializationOptions.builder(ctx).
			createInitializationOptions();
		PeerConnectionFactory.initialize(options);

		PeerConnectionFactory.Builder b = PeerConnectionFactory.builder();
		s_factory = b.createPeerConnectionFactory();

		s_constraints = new MediaConstraints();
		MediaConstraints constraints = s_constraints;

		constraints.mandatory.add(new MediaConstraints.KeyValuePair(
			"OfferToReceiveAudio", "true"));

		constraints.optional.add(new MediaConstraints.KeyValuePair(
			"DtlsSrtpKeyAgreement", "false"));
		constraints.optional.add(new MediaConstraints.KeyValuePair(
			"googUseRtpMUX", "false"));
		constraints.optional.add(new MediaConstraints.KeyValuePair(
			"IceRestart", "true"));

		// Stays true only if no audio, jitter buffer or experimental preference is stored, which
		// is what marks a first run.
		boolean init_run = true;

		for (int i = 0; i < AUDIO_CONSTRAINTS.length; i++) {
			String name = AUDIO_CONSTRAINTS[i];
			String value = DialerShared.getPreference("audio:" + name);
			if (value != null) {
				constraints.optional.add(
					new MediaConstraints.KeyValuePair(name, value));
				init_run = false;
			}
		}

		for (int i = 0; i < AUDIO_EXPERIMENTAL.length; i++) {
			String name = AUDIO_EXPERIMENTAL[i];
			String value = DialerShared.getPreference("audio:" + name);
			if (value != null) {
				constraints.optional.add(
					new MediaConstraints.KeyValuePair(name, value));
				init_run = false;
			}
		}

		s_iceServers = new ArrayList<PeerConnection.IceServer>();
		s_rtcConfig = new PeerConnection.RTCConfiguration(s_iceServers);
		s_rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
		s_rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
		s_rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
		s_rtcConfig.continualGatheringPolicy =
			PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
		s_rtcConfig.iceConnectionReceivingTimeout = 1500;

		// Out-of-range or unparsable values leave the library default; for example a stored "120"
		// is ignored, while "30" sets 30 packets.
		int n = DialerShared.parseInt(DialerShared.getPreference("audioJB:MaxBuffers"), 0);
		if (n >= 1 && n <= 99) {
			s_rtcConfig.audioJitterBufferMaxPackets = n;
			init_run = false;
		}

		String value = DialerShared.getPreference("audioJB:FastAccelerate");
		if (value != null && value.length() != 0) {
			s_rtcConfig.audioJitterBufferFastAccelerate =
				Boolean.parseBoolean(value);
			init_run = false;
		}

		int level = DialerShared.parseInt(DialerShared.getPreference("settings:initLevel"), 0);

		// On a first run (no stored preferences and initLevel below 1) the defaults are both added
		// and saved, so the next init() reads them back as preferences and init_run becomes false.
		if (init_run && level < INIT_LEVEL) {

			DialerShared.setPreference("settings:initLevel", String.valueOf(INIT_LEVEL));

			for (int i = 0; i < AUDIO_DEFAULTS.length; i++) {
				DefConstraint def = AUDIO_DEFAULTS[i];
				constraints.optional.add(
					new MediaConstraints.KeyValuePair(def.name, def.value));
				DialerShared.setPreference("audio:" + def.name, def.value);
			}
		}

		s_payloads = new Hashtable<String,String>();
		s_payloads.put("8", "PCMA");
		s_payloads.put("0", "PCMU");
		s_payloads.put("3", "GSM");
		s_payloads.put("9", "G722");
		s_payloads.put("18", "G729");
		s_payloads.put("ilbc", "ILBC");
		s_payloads.put("isac", "ISAC");
		s_payloads.put("opus", "OPUS");
	}

	/**
	 * Drops the entries for the name with either boolean value before adding the new one; a null
	 * value leaves the name absent and stores null as its preference. Calling it before init()
	 * fails on the null constraints.
	 */
	public static synchronized void setBoolConstraint(String name, String value)
	{
		Log.d(TAG, "setBoolConstraint " + name + " = " + value);

		s_constraints.optional.remove(
			new MediaConstraints.KeyValuePair(name, "true"));
		s_constraints.optional.remove(
			new MediaConstraints.KeyValuePair(name, "false"));

		if (value != null) {
        	s_constraints.optional.add(
			new MediaConstraints.KeyValuePair(name, value));
        }

		DialerShared.setPreference("audio:" + name, value);
	}

	public static synchronized boolean hasConstraint(String name, String value)
	{
		if (s_constraints == null)
			return false;
		return s_constraints.optional.contains(
			new MediaConstraints.KeyValuePair(name, value));
	}

	/**
	 * Returns 50 before init(); afterwards the configured packet count.
	 */
	public static int jbMaxBuffers()
	{
		return s_rtcConfig != null
			? s_rtcConfig.audioJitterBufferMaxPackets
			: 50;
	}

	/**
	 * Values outside 1..99 are ignored, the same range init() accepts from preferences.
	 */
	public static void jbMaxBuffers(int n)
	{
		if (n < 1 || n > 99)
			return;
		if (s_rtcConfig != null)
			s_rtcConfig.audioJitterBufferMaxPackets = n;
		DialerShared.setPreference("audioJB:MaxBuffers", String.valueOf(n));
	}

	public static boolean jbFastAccel()
	{
		return s_rtcConfig != null && s_rtcConfig.audioJitterBufferFastAccelerate;
	}

	public static void jbFastAccel(boolean b)
	{
		if (s_rtcConfig != null)
			s_rtcConfig.audioJitterBufferFastAccelerate = b;
		DialerShared.setPreference("audioJB:FastAccelerate", b ? "true" : "false");
	}

	public static PeerConnectionFactory factory()
	{
		return s_factory;
	}

	public static MediaConstraints constraints()
	{
		return s_constraints;
	}

	public static PeerConnection.RTCConfiguration rtcConfig()
	{
		return s_rtcConfig;
	}

	/**
	 * Only switches the googDscp flag: any existing flag is removed, then it is set again when
	 * dscp is a valid 6-bit code from 1 to 63; the value itself is not kept here.
	 */
	public static void setDscp(int dscp)
	{
		if (s_constraints == null)
			return;

		int n = s_constraints.optional.indexOf(
			new MediaConstraints.KeyValuePair("googDscp", "true"));
		if (n >= 0)
			s_constraints.optional.remove(n);

		if (dscp > 0 && dscp <= 63) {

			s_constraints.optional.add(
				new MediaConstraints.KeyValuePair("googDscp", "true"));
		}
	}

	/**
	 * For an outgoing call dest is the dialled number; for an incoming call it is the server's
	 * call id.
	 */
	public OttPhoneCall(String dest, boolean outgoing)
	{
		m_outgoing = outgoing;
		m_details = false;
		m_peer = null;
		m_localSdp = null;
		m_remoteSdp = null;
		m_source = null;
		m_track = null;
		m_trackId = null;
		m_stream = null;
		m_streamId = null;
		m_media = null;
		m_stats = null;
		m_conn = null;
		m_poll = POLL_INTERVAL;

		if (m_outgoing)
			setNumber(dest);
		else
			setCallId(dest);
	}

	/**
	 * Fields are cleared before the peer and source are disposed, so the poll loop and stats
	 * timer, which check m_peer and m_conn, stop. The hangup event is sent before the call id is
	 * cleared, and the telecom connection is cleaned up last.
	 */
	public void cleanup(String err)
	{
		super.cleanup();

		if (m_track != null)
			m_track.setEnabled(false);
		TelService.clearWaiting(this);
		PeerConnection peer = m_peer;
		AudioSource source = m_source;
		m_peer = null;
		m_source = null;
		m_track = null;
		m_stream = null;
		TelConnection conn = m_conn;
		m_conn = null;
		if (peer != null)
			peer.dispose();
		if (source != null)
			source.dispose();
		OttProtocol.self().sendEvent(this, "hangup", err);
		setCallId(null);
		if (conn != null)
			conn.cleanup(err);
	}

	public void cleanup()
	{
		cleanup(null);
	}

	/**
	 * Does nothing if a peer connection already exists. Order matters: source, track, stream, then
	 * the peer connection that carries the stream; the offer is requested last and completes in
	 * onCreateSuccess().
	 */
	public void startup(String url)
 	{
		if (m_peer != null)
			return;

		if (s_factory == null || s_constraints == null) {
			OttLogger.e(TAG, "startup() without PeerConnectionFactory or MediaConstraints!");
			cleanup("failure");
			return;
		}

		setSession(url);

		try {
			// Without multi-party support a second call is refused as busy while the telecom
			// service reports a call in progress.
			if (!DialerShared.multiParty() && DialerShared.telecom().isInCall()) {
				cleanup("busy");
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			cleanup("failure");
			return;
		}

		m_source = factory().createAudioSource(constraints());

		m_trackId = UUID.randomUUID().toString();
		m_track = factory().createAudioTrack(m_trackId, m_source);

		m_streamId = UUID.randomUUID().toString();
		m_stream = factory().createLocalMediaStream(m_streamId);
		m_stream.addTrack(m_track);

		m_peer = factory().createPeerConnection(s_rtcConfig, constraints(), this);
		m_peer.addStream(m_stream);

		createOffer();

		startStatsCollector(STATS_PERIOD);
	}

	public void startup()
	{
		startup(null);
	}

	/**
	 * Applies the remote SDP saved at pickup as the final answer, because null arguments make
	 * setAnswer() reuse m_remoteSdp.
	 */
	public void activate()
	{
		m_track.setEnabled(true);
		setAnswer(null, null, false);
	}

	public void setConnection(TelConnection conn)
	{
		m_conn = conn;
	}

	public boolean outgoing()
	{
		return m_outgoing;
	}

	public boolean sendEvent(String type, String value, String name)
	{
		return OttProtocol.self().sendEvent(this, type, value, name);
	}

	public boolean sendEvent(String type, String value)
	{
		return sendEvent(type, value, null);
	}

	public boolean sendEvent(String type)
	{
		return sendEvent(type, null);
	}

	/**
	 * A '\0' tone sends nothing and returns false.
	 */
	public boolean sendDtmf(char tone)
	{
		return tone != '\0'
			&& sendEvent("tone", "" + tone, "text");
	}

	public JSONArray media()
	{
		return m_media;
	}

	static class Sdes
	{
		public String suite;
		public String key;
		public String params;

		Sdes(String suite, String key, String params)
		{
			this.suite = suite;
			this.key = key;
			this.params = params;
		}
	}

	/**
	 * Starts from the static payload table (for example "8" gives PCMA) at 8000 Hz mono; dynamic
	 * payloads have a null type until an rtpmap line sets it. Needs init() to have filled the
	 * table.
	 */
	static class Codec
	{
		public String type;
		public int rate;
		public int chans;
		public String fmtp;

		Codec(String payload)
		{
			type = s_payloads.get(payload);
			rate = 8000;
			chans = 1;
			fmtp = null;
		}
	}

	/**
	 * One m= section of parsed SDP; codecs keep the order of the m= line, and sdes is indexed by
	 * the crypto tag.
	 */
	static class Media
	{
		public int port;
		public String prof;
		public String addr;
		public String direction;
		public int maxptime;
		public LinkedHashMap<String,Codec> codecs;
		public Vector<Sdes> sdes;
		public LinkedHashMap<String,String> ice;
		public Vector<String> candidates;

		Media(int port, String prof)
		{
			this.port = port;
			this.prof = prof;
			this.addr = null;
			this.direction = null;
			this.maxptime = 0;
			this.codecs = new LinkedHashMap<String,Codec>();
			this.sdes = new Vector<Sdes>();
			this.ice = new LinkedHashMap<String,String>();
			this.candidates = new Vector<String>();
		}
	}

	/**
	 * Runs createOffer() on a fresh thread; the result comes back through onCreateSuccess() or
	 * onCreateFailure().
	 */
	private void createOffer()
	{
		final PeerConnection peer = m_peer;
		final OttPhoneCall call = this;

		new Thread() {
			@Override
			public void run() {
				peer.createOffer(call, constraints());
			}
		}.start();
	}

	/**
	 * Raw SDP wins over the JSON media list, which is only turned into SDP when no text is given.
	 * Returns false when both are null or the build fails, leaving m_remoteSdp as it was.
	 */
	private boolean saveAnswer(JSONArray array, String sdp)
	{
		if (array == null && sdp == null)
			return false;

		if (sdp == null) {
			try {
				sdp = buildSdp(array, m_streamId, m_trackId);
			}
			catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}

		Log.d(TAG, "saveAnswer()\r\n" + sdp);

		m_remoteSdp = sdp;
		return true;
	}

	/**
	 * A provisional answer is applied only when a new one was saved; a final answer falls back to
	 * the SDP saved earlier, and nothing happens if none exists. The local track is enabled only
	 * for a final answer.
	 */
	private void setAnswer(JSONArray array, String sdp, boolean prov)
	{
		if (!saveAnswer(array, sdp) && prov)
			return;

		if (m_remoteSdp == null)
			return;

		SessionDescription desc =
			new SessionDescription(prov ?
				SessionDescription.Type.PRANSWER :
				SessionDescription.Type.ANSWER, m_remoteSdp);
		m_peer.setRemoteDescription(this, desc);
		if (!prov)
			m_track.setEnabled(true);
	}

	/**
	 * Polling continues while either the peer connection or the telecom connection exists, so it
	 * ends after cleanup().
	 */
	private boolean startPoll()
	{
		if (m_peer == null && m_conn == null)
			return false;
		return OttProtocol.self().pollEvent(this, m_poll);
	}

	public void onSuccess(int id, JSONObject json)
	{
		int code = json.optInt("code", 0);

		// A non-zero code is a failure: 404 ends the call as "noroute" with the call id cleared
		// first; other codes end it, fall back to the SIM for a failed create, and on 401 also
		// refresh the token and restart the service.
		if (code != 0) {

			if (code == 404) {
				setCallId(null);
				cleanup("noroute");
			}
			else {
				cleanup();
				if (id == CALL_CREATE)
					simFallback();
				if (code == 401) {
					DialerShared.forceTokenRefresh();
					DialerService.start(true);
				}
			}

			return;
		}

		TelConnection conn = m_conn;

		switch (id) {

		case CALL_CREATE:
			// Reply to the outgoing call request: stores the call id, poll timeout and detail
			// flag, applies any early answer as provisional, then starts polling.
			JSONObject resp = json.optJSONObject("call_response");
			if (resp != null) {
				setCallId(resp.optString("callid", null));
				m_poll = resp.optInt("timeout", POLL_INTERVAL);
				m_details = resp.optBoolean("stats_detail", m_details);
				setAnswer(
					resp.optJSONArray("media"),
					resp.optString("sdp", null), true);
				startPoll();
				if (conn != null)
					conn.setDialing();
			}
			break;

		case CALL_PICKUP:
			// Reply to an incoming pickup: the answer is only saved here and applied later by
			// activate(); if TelService refuses to set the call waiting, it is ended as busy.
			resp = json.optJSONObject("call_response");
			if (resp != null) {
				setNumber(resp.optString("caller", null));
				m_poll = resp.optInt("timeout", POLL_INTERVAL);
				m_details = resp.optBoolean("stats_detail", m_details);
				saveAnswer(
					resp.optJSONArray("media"),
					resp.optString("sdp", null));
				if (TelService.setWaiting(this)) {
					DialerShared.incomingCall(
						callid(), number());
					startPoll();
				}
				else {
					cleanup("busy");
				}
			}
			break;

		case CALL_POLL:
		case CALL_UPDATE:
			resp = json.optJSONObject("call_info");
			if (resp == null) {
				startPoll();
				break;
			}

			m_poll = resp.optInt("timeout", m_poll);
			m_details = resp.optBoolean("stats_detail", m_details);
			JSONArray media = resp.optJSONArray("media");

			JSONObject event = resp.optJSONObject("event");
			if (event == null) {
				startPoll();
				break;
			}

			String type = event.optString("type", null);
			if (type == null) {
				startPoll();
				break;
			}

			String sdp = resp.optString("sdp", null);
			int e = -1;

			// Event types map to 0 ringing, 1 answered, 2 updated and 3 hangup; any other type
			// leaves -1 and only polls again.
			switch (type) {
			case "ringing":
				e = 0;
				break;
			case "answered":
				e = 1;
				break;
			case "updated":
				e = 2;
				break;
			case "hangup":
				e = 3;
				break;
			}

			// Ringback is played locally unless the server says early media is flowing.
			if (e == 0) {
				setAnswer(media, sdp, true);
				if (conn != null) {
					conn.setRingbackRequested(
						!event.optBoolean("earlymedia", false));
				}
			}
			else if (e == 1) {
				setAnswer(media, sdp, false);
				if (conn != null)
					conn.setModeActive();
				activate();
			}
			else if (e == 2) {
				setAnswer(media, sdp, false);
				m_track.setEnabled(true);
				// The reply to our own update does not poll again: the poll in progress goes on.
				if (id == CALL_UPDATE)
					break;
			}
			else if (e == 3) {
				// Pending statistics are reported before the call ends; the hangup branch does not
				// poll again.
				if (m_stats != null)
					OttProtocol.self().sendEvent(this, "report");
				setCallId(null);
				// An incoming call still ringing is reported as cancelled
				if (m_outgoing || conn == null
					|| conn.getState() != Connection.STATE_RINGING)
				{
					cleanup(event.optString("reason", null));
				}
				else {
					cleanup(event.optString("reason", "cancelled"));
				}
				break;
			}

			startPoll();
			break;
		}
	}

	/**
	 * A failed create ends the call and falls back to the SIM; a failed poll or update is retried
	 * after one second.
	 */
	public void onError(int id, String err)
	{
		switch (id) {
		case CALL_CREATE:
			cleanup();
			simFallback();
			break;
		case CALL_PICKUP:
			cleanup();
			break;
		case CALL_POLL:
			try { Thread.sleep(1000); } catch (Exception e) {}
			startPoll();
			break;
		case CALL_UPDATE:
			try { Thread.sleep(1000); } catch (Exception e) {}
			createOffer(); // Retry
			break;
		}
	}

	/**
	 * The number is cleared before handing it to the SIM path, so this call no longer holds it.
	 */
	private void simFallback()
	{
		TelService ts = TelService.self();
		String number = number();
		setNumber(null);
		if (ts != null && number != null) {
			ts.simFallback(
				Uri.fromParts("tel", number, null),
				new Bundle());
		}
	}

	/**
	 * Turns SDP text into the JSON media list; returns null for null text or when no m= line
	 * exists. For example "m=audio 10000 RTP/AVP 8 0" gives type audio, port 10000, profile
	 * RTP/AVP and codecs 8 and 0.
	 */
	public static JSONArray parseSdp(String text) throws JSONException
	{
		if (text == null)
			return null;

		String[] lines = text.split("\\r?\\n");
		Hashtable<String,Media> media = new Hashtable<String,Media>();
		Media target = null;

		for (int i = 0; i < lines.length; i++) {

			String line = lines[i];

// m=audio 10000 RTP/AVP 8 0 ... ( ip )
// m=audio 10000 RTP/SAVP 8 0 ... ( sip )
// m=audio 10000 UDP/TLS/RTP/SAVPF 8 0 ... ( webrtc )

			Matcher m = s_media.matcher(line);
			// An m= line opens a new section keyed by media type; a second section of the same
			// type replaces the first.
			if (m.matches()) {

				target = new Media(
					Integer.parseInt(m.group(2)), m.group(3));

				media.put(m.group(1), target);

				String[] ids = m.group(4).split(" ");
				for (int j = 0; j < ids.length; j++)
					target.codecs.put(ids[j], new Codec(ids[j]));

				continue;
			}

			// Lines before the first m= line are session-level and are skipped.
			if (target == null)
				continue;

			m = s_conn.matcher(line);
			if (m.matches()) {
				target.addr = m.group(2);
				continue;
			}

			m = s_direction.matcher(line);
			if (m.matches()) {
				target.direction = m.group(1);
				continue;
			}

			// The vector grows to the highest tag; for example a lone tag 2 gives size 3, and the
			// empty slots 0 and 1 are skipped when output is written.
			m = s_sdes.matcher(line);
			if (m.matches()) {
				int n = Integer.parseInt(m.group(1));
				if (target.sdes.size() <= n)
					target.sdes.setSize(n + 1);

				target.sdes.set(n, new Sdes(
					m.group(2), m.group(3), m.group(5)));
				continue;
			}

			m = s_rtpmap.matcher(line);
			if (m.matches()) {

				Codec codec = target.codecs.get(m.group(1));

				if (codec != null) {
					// The name is upper-cased, so "opus" becomes "OPUS" and matches the payload
					// table values.
					codec.type = m.group(2).toUpperCase(
						Locale.ROOT);
					codec.rate = Integer.parseInt(m.group(3));
					if (m.group(5) != null)
						codec.chans = Integer.parseInt(m.group(5));
				}

				continue;
			}

			m = s_fmtp.matcher(line);
			if (m.matches()) {
				Codec codec = target.codecs.get(m.group(1));
				if (codec != null)
					codec.fmtp = m.group(2);
				continue;
			}

			m = s_maxp.matcher(line);
			if (m.matches()) {
				target.maxptime = Integer.parseInt(m.group(1));
				continue;
			}

			m = s_ice.matcher(line);
			if (m.matches()) {
				target.ice.put(m.group(1), m.group(2));
				continue;
			}

			m = s_candidate.matcher(line);
			if (m.matches()) {
				target.candidates.add(m.group(1));
				continue;
			}
		}

		if (target == null)
			return null;

		JSONArray list = new JSONArray();

		// Sections come out in Hashtable key order, which does not follow their order in the SDP.
		Enumeration<String> k = media.keys();
		while (k.hasMoreElements()) {
			String key = k.nextElement();
			target = media.get(key);

			JSONObject o = new JSONObject();

			o.put("type", key);
			o.putOpt("addr", target.addr);
			o.put("port", target.port);
			o.put("profile", target.prof);
			o.putOpt("direction", target.direction);

			if (target.maxptime > 0)
				o.put("maxptime", target.maxptime);

			JSONArray codecs = new JSONArray();

			Set<String> s = target.codecs.keySet();

			for (String payload : s) {

				Codec codec = target.codecs.get(payload);
				if (codec.type == null)
					continue;
				// Hashtable.contains() tests values, so only codecs named in the payload table
				// survive; for example a telephone-event payload is dropped while PCMA is kept.
				if (!s_payloads.contains(codec.type))
					continue;

				JSONObject codecJson = new JSONObject();
				codecJson.put("type", codec.type);
				codecJson.put("rate", codec.rate);
				codecJson.put("payload", Integer.parseInt(payload));
				if (codec.chans > 1)
					codecJson.put("channels", codec.chans);
				codecJson.putOpt("fmtp", codec.fmtp);
				codecs.put(codecJson);
			}

			o.put("codecs", codecs);

			if (target.sdes.size() > 0) {
				JSONArray ary = new JSONArray();
				for (int i = 0; i < target.sdes.size(); i++) {
					Sdes sdes = target.sdes.elementAt(i);
					if (sdes == null)
						continue;
					JSONObject sdes_json = new JSONObject();
					sdes_json.put("tag", i);
					sdes_json.put("suite", sdes.suite);
					sdes_json.put("key", sdes.key);
					sdes_json.putOpt("params", sdes.params);
					ary.put(sdes_json);
				}
				o.put("crypto", ary);
			}

			if (!target.ice.isEmpty() || !target.candidates.isEmpty()) {
				JSONObject ice_json = new JSONObject();
				Set<String> ice_keys = target.ice.keySet();
				for (String name : ice_keys) {
					ice_json.put(name, target.ice.get(name));
				}
				if (!target.candidates.isEmpty()) {
					JSONArray ary = new JSONArray();
					for (int i = 0; i < target.candidates.size(); i++)
						ary.put(target.candidates.get(i));
					ice_json.put("candidates", ary);
				}
				o.put("ice", ice_json);
			}

			list.put(o);
		}

		return list;
	}

	/**
	 * Builds SDP from the JSON media list; null gives null. For
	 * {"type":"audio","port":4000,"addr":"::1","codecs":[{"type":"PCMA","payload":8}]} it writes
	 * "m=audio 4000 RTP/AVP 8", "c=IN IP6 ::1" and "a=rtpmap:8 PCMA/8000".
	 */
	public static String buildSdp(
		JSONArray list, String stream, String trackId)
		throws JSONException
	{
		if (list == null)
			return null;

		// Fixed session header; ice-lite marks the remote side as a lite ICE agent.
		String sdp = "v=0\r\n"
			+ "o=- 1 1 IN IP4 127.0.0.1\r\n"
			+ "s=-\r\n"
			+ "t=0 0\r\n"
			+ "a=ice-lite\r\n";

		if (stream != null)
			sdp += "a=msid-semantic: WMS " + stream + "\r\n";

		for (int i = 0; i < list.length(); i++) {

			Object item = list.get(i);
			if (!(item instanceof JSONObject))
				continue;

			JSONObject media = (JSONObject)item;

			String type = media.getString("type");
			String prof = media.optString("profile", "RTP/AVP");
			int port = media.optInt("port");
			String line = "m=" + type + " " + port + " " + prof;

			JSONArray codecs = media.optJSONArray("codecs");
			// Sections without a codec array are left out entirely.
			if (type == null || codecs == null)
				continue;

			for (int j = 0; j < codecs.length(); j++) {
				item = codecs.get(j);
				if (!(item instanceof JSONObject))
					continue;
				JSONObject codec = (JSONObject)item;
				int payload = codec.getInt("payload");
				line += " " + payload;
			}

			String addr = media.optString("addr", "0.0.0.0");
			String connection = "IN IP"
				+ (addr.contains(":") ? "6 " : "4 ") + addr;

			sdp += line + "\r\n"
				+ "c=" + connection + "\r\n"
				+ "a=rtcp:" + port + " " + connection + "\r\n";

			JSONObject ice = media.optJSONObject("ice");
			if (ice != null) {
				Iterator<String> k = ice.keys();
				while (k.hasNext()) {
					String key = k.next();
					if (key.equals("candidates"))
						continue;
					String value = ice.optString(key, null);
					if (value != null)
						sdp += "a=ice-" + key + ":" + value + "\r\n";
				}
				JSONArray candidates = ice.optJSONArray("candidates");
				if (candidates != null) {
					for (int j = 0; j < candidates.length(); j++) {
						sdp += "a=candidate:"
							+ candidates.getString(j) + "\r\n";
					}
				}
			}

			String direction = media.optString("direction", null);
			if (direction != null)
				sdp += "a=" + direction + "\r\n";

			int maxptime = media.optInt("maxptime", 0);
			if (maxptime > 0)
				sdp += "a=maxptime:" + maxptime + "\r\n";

			// rtcp-mux is always offered, matching the NEGOTIATE policy set in init().
			sdp += "a=rtcp-mux\r\n";

			for (int j = 0; j < codecs.length(); j++) {

				item = codecs.get(j);
				if (!(item instanceof JSONObject))
					continue;

				JSONObject codec = (JSONObject)item;

				int payload = codec.getInt("payload");
				String rtpmap = "a=rtpmap:" + payload
					+ " " + codec.getString("type")
					+ "/" + codec.optInt("rate", 8000);

				int chans = codec.optInt("channels", 1);
				if (chans > 1)
					rtpmap += "/" + chans;

				sdp += rtpmap + "\r\n";

				String fmtp = codec.optString("fmtp", null);
				if (fmtp != null)
					sdp += "a=fmtp:" + payload + " " + fmtp + "\r\n";
			}

			JSONArray cryptos = media.optJSONArray("crypto");
			if (cryptos != null) {
				for (int j = 0; j < cryptos.length(); j++) {
					item = cryptos.get(j);
					if (!(item instanceof JSONObject))
						continue;
					JSONObject crypto = (JSONObject)item;
					String params = null;
					String line2 = "a=crypto:"
						+ crypto.getInt("tag")
						+ " " + crypto.getString("suite")
						+ " " + crypto.getString("key");
					if ((params = crypto.optString("params", null)) != null)
						line2 += " " + params;
					sdp += line2 + "\r\n";
				}
			}

			// SSRC lines tie the remote media to the local stream and track ids, and are only
			// written when a positive ssrc is given.
			int ssrc = media.optInt("ssrc", 0);
			if (ssrc > 0) {

				if (stream != null) {
					if (trackId != null)
						sdp += "a=ssrc:" + ssrc + " msid:" + stream + " " + trackId + "\r\n";
					sdp += "a=ssrc:" + ssrc + " mslabel:" + stream + "\r\n";
				}

				if (trackId != null)
					sdp += "a=ssrc:" + ssrc + " label:" + trackId + "\r\n";
			}
		}

		return sdp;
	}

	/**
	 * Each run schedules the next one before asking for stats, so the chain repeats every interval
	 * milliseconds on the main looper and stops once m_peer is null.
	 */
	private boolean startStatsCollector(long interval)
	{
		if (m_peer == null)
			return false;

		final OttPhoneCall call = this;

		new Handler(
			Looper.getMainLooper()).postDelayed(
			new Runnable() {
				public void run() {
					PeerConnection peer = m_peer;
					if (startStatsCollector(interval) && peer != null) {
 						peer.getStats(call);
					}
				}
			},
			interval);

		return true;
	}

	/**
	 * Hands over the collected statistics and resets the buffer under the same lock
	 * onStatsDelivered() uses to append.
	 */
	public JSONArray pullStats()
	{
		synchronized(this) {
			JSONArray ary = m_stats;
			m_stats = null;
			return ary;
		}
	}

	public void onCreateFailure(String err)
	{
		Log.e(TAG, "SdpObserver onCreateFailure() " + err);
	}

	/**
	 * Three cases: with a remote SDP already known this is a renegotiation sent as an update;
	 * without a telecom connection it is an incoming pickup; otherwise an outgoing call is
	 * started. The local description is set only when the request is accepted.
	 */
	public void onCreateSuccess(SessionDescription desc)
	{
		try {
			m_localSdp = desc.description;
			m_media = parseSdp(desc.description);

			if (m_remoteSdp != null) {
				if (OttProtocol.self().updateCall(this, m_media, m_localSdp))
					m_peer.setLocalDescription(this, desc);
				else
					cleanup();
				return;
			}

			TelConnection conn = m_conn;
			if (conn == null) {
				if (!m_outgoing && OttProtocol.self().pickCall(
					this, m_media, m_localSdp))
				{
					m_peer.setLocalDescription(this, desc);
				}
				else {
					setCallId(null);
					cleanup();
				}
				return;
			}

			// An incoming call that already has a connection sends nothing here.
			if (!m_outgoing)
				return;

			if (OttProtocol.self().startCall(this, m_media, m_localSdp)) {
				m_peer.setLocalDescription(this, desc);
			}
			else {
				conn.setDisconnected(new DisconnectCause(DisconnectCause.ERROR));
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onSetFailure(String err)
	{
		Log.e(TAG, "SdpObserver onSetFailure() " + err);
	}

	public void onSetSuccess()
	{}

	public void onAddStream(MediaStream stream)
	{}

	public void onRemoveStream(MediaStream stream)
	{}

	public void onDataChannel(DataChannel dc)
	{}

	public void onRenegotiationNeeded()
	{}

	public void onIceCandidate(IceCandidate candidate)
	{}

	public void onIceCandidatesRemoved(IceCandidate[] cand)
	{}

	public void onSignalingChange(PeerConnection.SignalingState state)
	{}

	public void onIceConnectionChange(PeerConnection.IceConnectionState state)
	{}

	public void onIceConnectionReceivingChange(boolean recv)
	{}

	public void onIceGatheringChange(PeerConnection.IceGatheringState state)
	{}

	public void onAddTrack(RtpReceiver receiver, MediaStream[] streams)
	{}

	/**
	 * A network change triggers a new offer, which goes out as an update because the remote SDP is
	 * already known.
	 */
	public void onNetChanged()
	{
		createOffer();
	}

	/**
	 * Turns one WebRTC report into a JSON entry with a rounded timestamp, network information and
	 * a filtered list of stats, then appends it to m_stats.
	 */
	public void onStatsDelivered(final RTCStatsReport report)
	{
		JSONArray ary = null;

		try {
			Map<String,RTCStats> map = report.getStatsMap();

			Collection<RTCStats> stats = map.values();
			Iterator<RTCStats> it = stats.iterator();

			while (it.hasNext()) {

				RTCStats stat = it.next();
				String id = stat.getType();

				boolean add = false;
				boolean is_details = false;

				// Candidate and media-source stats are kept only when the server asked for
				// detailed statistics.
				switch (id) {

				case "remote-inbound-rtp":
				case "inbound-rtp":
					add = true;
					break;
				case "outbound-rtp":
					add = true;
					break;
				case "track":
					add = true;
					break;
				case "candidate-pair":
					add = true;
					is_details = true;
					break;
				case "local-candidate":
					add = true;
					is_details = true;
					break;
				case "remote-candidate":
					add = true;
					is_details = true;
					break;
				case "media-source":
					add = true;
					is_details = true;
					break;
				}

				if (!add)
					continue;
				if (is_details && !m_details)
					continue;

				JSONObject o = new JSONObject();
				o.put("type", stat.getType());

				Map<String,Object> members = stat.getMembers();
				Iterator<Map.Entry<String,Object>> i2 = members.entrySet().iterator();
				while (i2.hasNext()) {
					Map.Entry<String,Object> entry = i2.next();
					id = entry.getKey();
					Object value = entry.getValue();
					// Long SSRCs are written as eight upper-case hex digits; for example 305419896
					// becomes "12345678".
					if (id.equals("ssrc") && value != null && value instanceof Long) {
						o.put(id, String.format("%08X", value));
						continue;
					}
					switch (id) {
					case "requestsSent":
					case "requestsReceived":
					case "responsesSent":
					case "responsesReceived":
					case "consentRequestsSent":
					case "fecPacketsReceived":
					case "fecPacketsDiscarded":
					case "headerBytesReceived":
					case "headerBytesSent":
					case "retransmittedPacketsSent":
					case "retransmittedBytesSent":
					case "jitterBufferEmittedCount":
					case "totalSamplesReceived":
					case "concealedSamples":
					case "silentConcealedSamples":
					case "jitterBufferFlushes":
					case "concealmentEvents":
					case "insertedSamplesForDeceleration":
					case "removedSamplesForAcceleration":
					case "relativePacketArrivalDelay":
					case "availableOutgoingBitrate":
					case "totalAudioEnergy":
					case "echoReturnLossEnhancement":
					case "totalSamplesDuration":
					case "dtlsState":
					case "ip":
					case "port":
					case "nominated":
					case "ended":
					case "detached":
					case "deleted":
						// These members are kept only in detail mode; otherwise the loop moves on,
						// and in detail mode they fall through to the conversion below.
						if (!m_details)
							continue;
					case "bytesSent":
					case "bytesReceived":
					case "packetsSent":
					case "packetsReceived":
					case "packetsLost":
					case "jitter":
					case "jitterBufferDelay":
					case "jitterBufferTargetDelay":
					case "delayedPacketOutageSamples":
					case "interruptionCount":
					case "totalInterruptionDuration":
					case "fractionLost":
					case "totalRoundTripTime":
					case "currentRoundTripTime":
					case "networkType":
					case "audioLevel":
					case "echoReturnLoss":
					case "mediaType":
					case "kind":
					case "state":
					case "ssrc":
						// Doubles are narrowed to float and BigIntegers to long; values of any
						// other type are not written.
						if (value == null)
							o.put(id, JSONObject.NULL);
						else if (value instanceof Double)
							o.put(id, ((Double)value).floatValue());
						else if (value instanceof BigInteger)
							o.put(id, ((BigInteger)value).longValue());
						else if (value instanceof Long)
							o.put(id, ((Long)value).longValue());
						else if (value instanceof Integer)
							o.put(id, ((Integer)value).intValue());
						else if (value instanceof Boolean)
							o.put(id, ((Boolean)value).booleanValue());
						else if (value instanceof String)
							o.put(id, entry.getValue().toString());
						break;
					}
				}

				if (ary == null)
					ary = new JSONArray();
				ary.put(o);
			}

			if (ary == null)
				return;

			JSONObject sobj = new JSONObject();
			// Microseconds are rounded to whole seconds; for example 1,700,000 becomes 2.
			long ts = (long)((report.getTimestampUs() + 500000.0d) / 1000000.0d);
			sobj.put("timestamp", ts);

			String netType = DialerShared.getNetType();
			if (netType != null)
				sobj.put("network", netType);

			String plmn = DialerShared.getNetPLMN();
			if (plmn != null)
				sobj.put("plmn", plmn);

			int bars = DialerShared.getCellBars();
			if (bars >= 0)
				sobj.put("cell_bars", bars);

			int rssi = DialerShared.getWifiRssi();
			// Only negative readings are written as Wi-Fi signal strength.
			if (rssi < 0)
				sobj.put("wifi_rssi", rssi);

			sobj.put("stats", ary);

			synchronized(this) {
				if (m_stats == null)
					m_stats = new JSONArray();
				m_stats.put(sobj);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A constraint name and value written on the first run by init().
	 */
	private static class DefConstraint
	{
		public String name;
		public String value;

		public DefConstraint(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}
}
