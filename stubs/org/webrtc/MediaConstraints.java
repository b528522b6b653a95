// Stand-in for org.webrtc (no native WebRTC runs on this JVM): constraints, equal by key and value.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MediaConstraints
{
	public static class KeyValuePair
	{
		private final String key;
		private final String value;

		public KeyValuePair(String key, String value)
		{
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof KeyValuePair p
				&& Objects.equals(key, p.key) && Objects.equals(value, p.value);
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(key, value);
		}
	}

	public final List<KeyValuePair> mandatory = new ArrayList<>();
	public final List<KeyValuePair> optional = new ArrayList<>();
}
