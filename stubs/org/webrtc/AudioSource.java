// Stand-in for org.webrtc (no native WebRTC runs on this JVM): an audio source.
package org.webrtc;

public class AudioSource
{
	public void dispose()
	{}
}
