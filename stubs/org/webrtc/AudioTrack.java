// Stand-in for org.webrtc (no native WebRTC runs on this JVM): a track that carries no audio.
package org.webrtc;

public class AudioTrack
{
	public boolean setEnabled(boolean enabled)
	{
		return true;
	}
}
