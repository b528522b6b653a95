// Stand-in for org.webrtc (no native WebRTC runs on this JVM): an ICE candidate, never trickled.
package org.webrtc;

public class IceCandidate
{}
