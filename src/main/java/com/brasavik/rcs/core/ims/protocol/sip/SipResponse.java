/*
 * Wraps a stack response and exposes its status code, reason phrase and authentication challenge.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

import com.brivavex.rcs.core.sip.message.Response;

/**
 * A SIP response.
 */
public class SipResponse extends SipMessage {

	private final com.brivavex.rcs.core.sip.message.SipResponse response;

	public SipResponse(Response response) {
		// Casts to the stack's SipResponse, so any other kind of Response fails here with a
		// ClassCastException.
		this.response = (com.brivavex.rcs.core.sip.message.SipResponse) response;
	}

	@Override
	public final com.brivavex.rcs.core.sip.message.SipResponse getStackMessage() {
		return response;
	}

	public final int getStatusCode() {
		return response.getStatusCode();
	}

	public final String getReasonPhrase() {
		return response.getReasonPhrase();
	}

	/**
	 * @return the challenge of a 407 (Proxy-Authenticate) or a 401 (WWW-Authenticate), or null
	 */
	public final String getAuthenticateHeader() {
		String value = getHeader("Proxy-Authenticate");
		// Proxy-Authenticate wins when both headers are present.
		return value != null ? value : getHeader("WWW-Authenticate");
	}
}
