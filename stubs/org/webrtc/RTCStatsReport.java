// Stand-in for org.webrtc (no native WebRTC runs on this JVM): a stats report, keyed by stats id.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport
{
	private final long m_timestampUs;
	private final Map<String,RTCStats> m_stats;

	public RTCStatsReport(long timestampUs, Map<String,RTCStats> stats)
	{
		m_timestampUs = timestampUs;
		m_stats = stats;
	}

	public Map<String,RTCStats> getStatsMap()
	{
		return m_stats;
	}

	public double getTimestampUs()
	{
		return m_timestampUs;
	}
}
