package com.brivavex.rcs.core.ims.service.confirmation;

/**
 * Told of the end user confirmation requests, notifications, acknowledgements and system requests
 * that the network sends.
 */
public interface ConfirmationListener {

	/**
	 * The user is asked to accept or decline; the answer goes back through the service
	 */
	void onConfirmationRequest(ConfirmationRequest request);

	/**
	 * The user is told something; no answer is expected
	 */
	void onNotificationRequest(ConfirmationNotification notification);

	/**
	 * The network acknowledges an answer of the user
	 */
	void onAcknowledgement(ConfirmationAcknowledgement acknowledgement);

	/**
	 * The network asks the client to do something (e.g. fetch its configuration again)
	 */
	void onSystemRequest(SystemRequest request);
}
