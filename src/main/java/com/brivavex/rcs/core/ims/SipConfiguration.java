package com.brivavex.rcs.core.ims;

/**
 * SIP settings of the transports.
 */
public class SipConfiguration {

	/**
	 * T1 of RFC 3261 in milliseconds, the round-trip estimate; a transaction that gets no answer
	 * ends after 50 times this (64 * T1 in the RFC).
	 */
	public int baseTimeout = 500;
}
