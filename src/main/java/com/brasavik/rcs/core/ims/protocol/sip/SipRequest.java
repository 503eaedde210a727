/*
 * Wraps a stack request object so it can be passed through the SIP service classes and read for
 * its method.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

/**
 * A SIP request.
 */
public class SipRequest extends SipMessage {

	private final com.brivavex.rcs.core.sip.message.SipRequest request;

	public SipRequest(com.brivavex.rcs.core.sip.message.SipRequest request) {
		this.request = request;
	}

	@Override
	public final com.brivavex.rcs.core.sip.message.SipRequest getStackMessage() {
		return request;
	}

	public final String getMethod() {
		return request.getMethod();
	}
}
