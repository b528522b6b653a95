// Stand-in for org.webrtc (no native WebRTC runs on this JVM): the factory of tracks and peers.
package org.webrtc;

import android.content.Context;

/**
 * Builds empty objects and a PeerConnection that ignores the configuration, constraints and
 * observer, unlike the real factory.
 */
public class PeerConnectionFactory
{
	public static class InitializationOptions
	{
		public static Builder builder(Context ctx)
		{
			return new Builder();
		}

		public static class Builder
		{
			public InitializationOptions createInitializationOptions()
			{
				return new InitializationOptions();
			}
		}
	}

	public static class Builder
	{
		public PeerConnectionFactory createPeerConnectionFactory()
		{
			return new PeerConnectionFactory();
		}
	}

	public static void initialize(InitializationOptions options)
	{}

	public static Builder builder()
	{
		return new Builder();
	}

	public AudioSource createAudioSource(MediaConstraints constraints)
	{
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source)
	{
		return new AudioTrack();
	}

	public MediaStream createLocalMediaStream(String id)
	{
		return new MediaStream();
	}

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
		MediaConstraints constraints, PeerConnection.Observer observer)
	{
		return new PeerConnection();
	}
}
