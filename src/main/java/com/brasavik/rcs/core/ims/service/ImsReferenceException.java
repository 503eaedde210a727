/*
 * Checked exception for a failed REFER, built from a message and a cause, or from a cause alone.
 */
package com.brasavik.rcs.core.ims.service;

/**
 * A REFER could not be sent or followed.
 */
public class ImsReferenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImsReferenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImsReferenceException(Throwable cause) {
		super(cause);
	}
}
