// Stand-in for org.webrtc (no native WebRTC runs on this JVM): a local media stream.
package org.webrtc;

public class MediaStream
{
	public boolean addTrack(AudioTrack track)
	{
		return track != null;
	}
}
