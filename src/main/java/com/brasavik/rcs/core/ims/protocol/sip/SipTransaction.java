/*
 * Tracks one client transaction, shared between the thread that sent the request and the transport
 * thread that reports on it. SipInterface calls onResponse for each response and end when the
 * transaction ends. A sender blocks in waitResponse until then and afterwards reads the stored
 * response. Every method is synchronized on the object, and end wakes the waiters with notifyAll.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

/**
 * A request sent and what came back for it. The transaction ends with its final response, or
 * without one when the transport gives up on it.
 */
public class SipTransaction {

	private SipResponse response;

	private boolean ended;

	SipTransaction() {
	}

	/**
	 * Blocks until the transaction has ended or the time is up.
	 *
	 * @param timeout seconds
	 */
	public final synchronized void waitResponse(int timeout) {
		// Multiplying by 1000L keeps a large timeout in seconds from overflowing int. A timeout of
		// zero or less returns without waiting.
		long deadline = System.currentTimeMillis() + timeout * 1000L;
		long remaining = deadline - System.currentTimeMillis();
		// Loops because wait can wake early, and recomputes what is left of the fixed deadline
		// after each wake.
		while (!ended && remaining > 0) {
			try {
				wait(remaining);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and returns before the transaction
				// has ended.
				Thread.currentThread().interrupt();
				return;
			}
			remaining = deadline - System.currentTimeMillis();
		}
	}

	/**
	 * @return true once a final response has arrived
	 */
	public final synchronized boolean hasResponse() {
		// A stored provisional response, such as 180, still gives false.
		return response != null && response.getStackMessage().isFinal();
	}

	/**
	 * @return the status code of the last response received, or -1 when none came
	 */
	public final synchronized int getStatusCode() {
		// Can be a provisional code while the transaction is open, or after it ended without a
		// final response.
		return response == null ? -1 : response.getStatusCode();
	}

	/**
	 * @return the last response received (the final one once there is one), or null
	 */
	public final synchronized SipResponse getResponse() {
		return response;
	}

	final synchronized void onResponse(SipResponse response) {
		this.response = response;
		if (response.getStackMessage().isFinal()) {
			end();
		}
	}

	/**
	 * Safe to call more than once: the flag only goes from false to true.
	 */
	final synchronized void end() {
		ended = true;
		notifyAll();
	}
}
