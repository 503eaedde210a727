/*
 * Represents a request by its method and Request-URI, which together form its start line; all
 * header and body handling comes from Message.
 */
package com.brivavex.rcs.core.sip.message;

/**
 * A SIP request: Method SP Request-URI SP SIP-Version.
 */
public class SipRequest extends Message {

	private final String method;

	private final String requestUri;

	public SipRequest(String method, String requestUri) {
		this.method = method;
		this.requestUri = requestUri;
	}

	public final String getMethod() {
		return method;
	}

	public final String getRequestUri() {
		return requestUri;
	}

	@Override
	public final boolean isRequest() {
		return true;
	}

	@Override
	public final boolean isAck() {
		// The comparison is case-sensitive, so a method spelt "ack" is not treated as an ACK.
		return "ACK".equals(method);
	}

	@Override
	protected final String getStartLine() {
		return method + " " + requestUri + " SIP/2.0";
	}
}
