// Stand-in for org.webrtc (no native WebRTC runs on this JVM): a data channel, never opened.
package org.webrtc;

public class DataChannel
{}
