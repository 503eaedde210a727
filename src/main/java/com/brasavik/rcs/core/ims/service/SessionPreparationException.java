/*
 * Wraps the cause of a failed body build under SESSION_ERROR. There is no constructor without a
 * cause, so a cause is always passed.
 */
package com.brasavik.rcs.core.ims.service;

/**
 * The content of an offer, an answer or an update could not be built.
 */
public class SessionPreparationException extends ImsServiceSessionException {

	private static final long serialVersionUID = 1L;

	public SessionPreparationException(String message, Throwable cause) {
		super(SESSION_ERROR, message, cause);
	}
}
