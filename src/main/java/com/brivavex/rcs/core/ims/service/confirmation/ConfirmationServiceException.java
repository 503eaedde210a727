/*
 * Thrown by the service's answer path when it is not started, the id is unknown or a required PIN
 * is missing; failures of the send itself are only logged.
 */
package com.brivavex.rcs.core.ims.service.confirmation;

/**
 * The answer to an end user confirmation request could not be sent.
 */
public class ConfirmationServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfirmationServiceException(String message) {
		super(message);
	}

	public ConfirmationServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
