// Stand-in for org.webrtc (no native WebRTC runs on this JVM): the receiver of SDP results.
package org.webrtc;

public interface SdpObserver
{
	void onCreateSuccess(SessionDescription desc);
	void onSetSuccess();
	void onCreateFailure(String error);
	void onSetFailure(String error);
}
