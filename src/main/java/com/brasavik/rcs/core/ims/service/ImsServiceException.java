/*
 * Checked exception with a message and an optional cause, for a service that could not carry out a
 * SIP operation.
 */
package com.brasavik.rcs.core.ims.service;

/**
 * A service could not do what it was asked over SIP.
 */
public class ImsServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImsServiceException(String message) {
		super(message);
	}

	public ImsServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
