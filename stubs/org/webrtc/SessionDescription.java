// Stand-in for org.webrtc (no native WebRTC runs on this JVM): a session description.
package org.webrtc;

public class SessionDescription
{
	public enum Type { OFFER, PRANSWER, ANSWER }

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description)
	{
		this.type = type;
		this.description = description;
	}
}
