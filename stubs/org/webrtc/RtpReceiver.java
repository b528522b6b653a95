// Stand-in for org.webrtc (no native WebRTC runs on this JVM): a media receiver, never made.
package org.webrtc;

public class RtpReceiver
{}
