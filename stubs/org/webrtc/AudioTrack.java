// Stand-in for org.webrtc (no native WebRTC runs on this JVM): a track keeping its enabled flag.
package org.webrtc;

public class AudioTrack
{
	private boolean m_enabled = true;

	public boolean setEnabled(boolean enabled)
	{
		m_enabled = enabled;
		return true;
	}
}
