// Stand-in for org.webrtc (no native WebRTC runs on this JVM): the receiver of stats reports.
package org.webrtc;

public interface RTCStatsCollectorCallback
{
	void onStatsDelivered(RTCStatsReport report);
}
