/*
 * Per-session state for requests: a call id, a dialled number and the session URL they use. The
 * URL is copied from OttProtocol at construction, and setSession(null) copies the protocol's
 * current one again.
 */
package com.fendefen.dialer.protocol;

public abstract class OttSession implements OttRequest.Callback
{
	private String m_callid;
	private String m_number;
	private String m_sessionUrl;

	protected OttSession() {
		m_callid = null;
		m_number = null;
		m_sessionUrl = OttProtocol.self().getSessionUrl();
	}

	public String callid() {
		return m_callid;
	}

	public String number() {
		return m_number;
	}

	public String sessionUrl() {
		return m_sessionUrl;
	}

	public void setCallId(String callid) {
		m_callid = callid;
	}

	public void setNumber(String number) {
		m_number = number;
	}

	public void setSession(String url) {
		m_sessionUrl = (url != null ?
				url : OttProtocol.self().getSessionUrl());
	}

	public void cleanup() {}
}
