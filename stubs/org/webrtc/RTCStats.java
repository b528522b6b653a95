// Stand-in for org.webrtc (no native WebRTC runs on this JVM): one stats object.
package org.webrtc;

import java.util.Map;

public class RTCStats
{
	private final String m_type;
	private final Map<String,Object> m_members;

	public RTCStats(String type, Map<String,Object> members)
	{
		m_type = type;
		m_members = members;
	}

	public String getType()
	{
		return m_type;
	}

	public Map<String,Object> getMembers()
	{
		return m_members;
	}
}
