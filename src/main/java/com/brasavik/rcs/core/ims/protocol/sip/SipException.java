/*
 * Signals that a SIP message could not be built or sent, with an optional cause.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

/**
 * A SIP message that could not be sent or built.
 */
public class SipException extends Exception {

	private static final long serialVersionUID = 1L;

	public SipException(String message) {
		super(message);
	}

	public SipException(String message, Throwable cause) {
		super(message, cause);
	}
}
