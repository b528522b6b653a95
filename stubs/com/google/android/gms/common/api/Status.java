// Stand-in for Play services' SMS Retriever: in reality Play services deliver the SMS_RETRIEVED
// broadcast, here whoever plays Play services (a test) sends that broadcast.
package com.google.android.gms.common.api;

import java.io.Serializable;

public final class Status implements Serializable
{
	private final int m_code;

	public Status(int code)
	{
		m_code = code;
	}

	public int getStatusCode()
	{
		return m_code;
	}
}
