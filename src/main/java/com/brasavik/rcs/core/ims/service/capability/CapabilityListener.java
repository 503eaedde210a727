/*
 * Callbacks run on the thread that made or received the OPTIONS. transactionId is -1 for an
 * incoming OPTIONS that nobody requested.
 */
package com.brasavik.rcs.core.ims.service.capability;

/**
 * Told the outcome of a capability request.
 */
public interface CapabilityListener {

	void onCapabilitiesReceived(long transactionId, String contact, Capabilities capabilities);

	void onCapabilityError(long transactionId, String contact);
}
