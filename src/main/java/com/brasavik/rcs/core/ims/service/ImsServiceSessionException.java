/*
 * Carries why a session failed as an int code beside the message, so callers can branch on the
 * code instead of on the exception type.
 */
package com.brasavik.rcs.core.ims.service;

/**
 * A session failed; the code tells the callers which way (a SIP status code, or one of the codes
 * below).
 */
public class ImsServiceSessionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The session could not be prepared or completed locally
	 */
	public static final int SESSION_ERROR = 1;

	/**
	 * The request could not be sent
	 */
	public static final int SEND_ERROR = 2;

	/**
	 * Either a SIP status code, which lies from 100 to 699, or SESSION_ERROR or SEND_ERROR, which
	 * stay below that range so the two kinds never collide.
	 */
	private final int errorCode;

	public ImsServiceSessionException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ImsServiceSessionException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public final int getErrorCode() {
		return errorCode;
	}
}
