// Stand-in for org.webrtc (no native WebRTC runs on this JVM): a peer that carries no media
// but offers real audio SDP, checks descriptions and reports counted stats.
package org.webrtc;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers SDP and stats calls synchronously on the caller's thread, unlike the real library, which
 * calls back asynchronously. dispose only sets a flag, after which calls fail, or return without a
 * callback for stats.
 */
public class PeerConnection
{
	public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
	public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
	public enum TcpCandidatePolicy { ENABLED, DISABLED }
	public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
	public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }
	public enum IceConnectionState { NEW, CONNECTED, FAILED }
	public enum IceGatheringState { NEW, GATHERING, COMPLETE }

	public static class IceServer
	{}

	public static class RTCConfiguration
	{
		public BundlePolicy bundlePolicy;
		public RtcpMuxPolicy rtcpMuxPolicy;
		public TcpCandidatePolicy tcpCandidatePolicy;
		public ContinualGatheringPolicy continualGatheringPolicy;
		public int iceConnectionReceivingTimeout;
		public int audioJitterBufferMaxPackets = 50;
		public boolean audioJitterBufferFastAccelerate = false;

		public RTCConfiguration(List<IceServer> iceServers)
		{}
	}

	public interface Observer
	{
		void onSignalingChange(SignalingState state);
		void onIceConnectionChange(IceConnectionState state);
		void onIceConnectionReceivingChange(boolean receiving);
		void onIceGatheringChange(IceGatheringState state);
		void onIceCandidate(IceCandidate candidate);
		void onIceCandidatesRemoved(IceCandidate[] candidates);
		void onAddStream(MediaStream stream);
		void onRemoveStream(MediaStream stream);
		void onDataChannel(DataChannel channel);
		void onRenegotiationNeeded();
		void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
	}

	private static final AtomicInteger s_port = new AtomicInteger(40000);
	private static final Random s_rand = new Random();

	private final long m_start = System.nanoTime();
	private final int m_port = s_port.getAndAdd(2);
	private final long m_ssrc = s_rand.nextInt() & 0xFFFFFFFFL;
	private final long m_remoteSsrc = s_rand.nextInt() & 0xFFFFFFFFL;
	private final String m_ufrag = UUID.randomUUID().toString().substring(0, 8);
	private final String m_pwd = UUID.randomUUID().toString().replace("-", "");
	private volatile boolean m_disposed;

	public boolean addStream(MediaStream stream)
	{
		return stream != null && !m_disposed;
	}

	public void createOffer(SdpObserver observer, MediaConstraints constraints)
	{
		if (m_disposed) {
			observer.onCreateFailure("disposed");
			return;
		}
		String ip = " IN IP4 127.0.0.1";
		observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
			String.join("\r\n", "v=0", "o=- " + m_ssrc + " 2" + ip,
			"s=-", "t=0 0", "m=audio " + m_port + " UDP/TLS/RTP/SAVPF 111 9 0 8 126",
			"c=" + ip.trim(), "a=rtcp:" + (m_port + 1) + ip,
			"a=ice-ufrag:" + m_ufrag, "a=ice-pwd:" + m_pwd,
			"a=candidate:1 1 udp 2122260223 127.0.0.1 " + m_port + " typ host", "a=sendrecv",
			"a=rtpmap:111 opus/48000/2", "a=rtpmap:9 G722/8000", "a=rtpmap:0 PCMU/8000",
			"a=rtpmap:8 PCMA/8000", "a=rtpmap:126 telephone-event/8000", "")));
	}

	public void setLocalDescription(SdpObserver observer, SessionDescription desc)
	{
		check(observer, desc);
	}

	public void setRemoteDescription(SdpObserver observer, SessionDescription desc)
	{
		check(observer, desc);
	}

	private void check(SdpObserver observer, SessionDescription desc)
	{
		// This only looks for an m= line, whereas the real library parses the whole description
		// and rejects bad SDP.
		String err = m_disposed ? "disposed"
			: desc == null || desc.description == null ? "no description"
			: ("\n" + desc.description).contains("\nm=") ? null
			: "no m= line in " + desc.type;
		if (err != null)
			observer.onSetFailure(err);
		else
			observer.onSetSuccess();
	}

	public void getStats(RTCStatsCollectorCallback callback)
	{
		if (m_disposed)
			return;
		long ts = System.currentTimeMillis() * 1000;
		// Stats are counted rather than measured: one 160-byte packet per 20 ms since
		// construction, so after 1 s n is 50 and bytes is 8000.
		Long n = (System.nanoTime() - m_start) / 20000000L;
		BigInteger bytes = BigInteger.valueOf(n * 160);
		Map<String,RTCStats> map = new LinkedHashMap<>();
		add(map, "outbound-rtp", "ssrc", m_ssrc, "kind", "audio",
			"packetsSent", n, "bytesSent", bytes);
		add(map, "inbound-rtp", "ssrc", m_remoteSsrc, "kind", "audio",
			"packetsReceived", n, "bytesReceived", bytes, "packetsLost", 0, "jitter", 0.0);
		add(map, "remote-inbound-rtp", "ssrc", m_ssrc,
			"roundTripTime", 0.001, "currentRoundTripTime", 0.001);
		add(map, "candidate-pair", "state", "succeeded", "nominated", true,
			"currentRoundTripTime", 0.001);
		add(map, "media-source", "kind", "audio", "audioLevel", 0.0);
		callback.onStatsDelivered(new RTCStatsReport(ts, map));
	}

	private static void add(Map<String,RTCStats> map, String type, Object... kv)
	{
		Map<String,Object> members = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			members.put((String)kv[i], kv[i + 1]);
		// Keys each stats object by its type, whereas real reports key by a unique stats id.
		map.put(type, new RTCStats(type, members));
	}

	public void dispose()
	{
		m_disposed = true;
	}
}
