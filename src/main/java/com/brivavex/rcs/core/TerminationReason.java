/*
 * Stop reasons, each flagged as a SIP failure or not. Only NETWORK_ERROR is a SIP failure, and it
 * and SHUTDOWN are the reasons that skip the un-SUBSCRIBE.
 */
package com.brivavex.rcs.core;

/**
 * Why the IMS connection or a service stopped. The ordinal travels as an event detail, so new
 * values go at the end.
 */
public enum TerminationReason {

	UNKNOWN(false),

	NETWORK_ERROR(true),

	LOW_BATTERY(false),

	DISABLED(false),

	RECONFIGURATION_REQUIRED(false),

	SHUTDOWN(false);

	private final boolean sipFailure;

	TerminationReason(boolean sipFailure) {
		this.sipFailure = sipFailure;
	}

	/**
	 * @return true when the connection is already gone or going, so that no un-SUBSCRIBE can be
	 *         sent (network error, shutdown)
	 */
	public boolean skipsUnsubscribe() {
		// SHUTDOWN is not a SIP failure, but it skips the un-SUBSCRIBE like a network error does.
		return sipFailure || this == SHUTDOWN;
	}

	/**
	 * @return true when the SIP connection itself failed, as opposed to a stop that was asked for
	 */
	public boolean isSipFailure() {
		return sipFailure;
	}
}
