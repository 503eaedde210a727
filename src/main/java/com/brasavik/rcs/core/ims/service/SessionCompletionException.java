/*
 * Marks a failure after negotiation succeeded, always under SESSION_ERROR, so a caller that reads
 * only the code cannot tell it from other session errors.
 */
package com.brasavik.rcs.core.ims.service;

/**
 * A session or an update was agreed but its media could not be set up.
 */
public class SessionCompletionException extends ImsServiceSessionException {

	private static final long serialVersionUID = 1L;

	public SessionCompletionException(String message) {
		super(SESSION_ERROR, message);
	}

	public SessionCompletionException(String message, Throwable cause) {
		super(SESSION_ERROR, message, cause);
	}
}
