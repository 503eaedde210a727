package com.brasavik.rcs.core.ims.service;

/**
 * Told how an event subscription goes and what its NOTIFYs carry.
 */
public interface SubscriptionListener {

	/**
	 * The SUBSCRIBE got a final error response
	 */
	void onSubscriptionFailed(int statusCode, String reason);

	/**
	 * The SUBSCRIBE could not be sent, or got no answer
	 */
	void onError(ImsServiceException exception);

	/**
	 * The subscription ended without an error: the notifier ended it, or it was un-subscribed
	 */
	void onAborted();

	/**
	 * The subscription ended on an error
	 */
	void onTerminated(ImsServiceException exception);

	/**
	 * A NOTIFY came; its content type and body are null when it had none
	 */
	void onNotify(EventSubscription subscription, String contentType, byte[] content);
}
