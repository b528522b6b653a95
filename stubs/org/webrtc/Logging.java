// Stand-in for org.webrtc (no native WebRTC runs on this JVM): the native log levels.
package org.webrtc;

public class Logging
{
	public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }
}
