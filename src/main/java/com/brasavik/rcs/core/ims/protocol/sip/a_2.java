/*
 * Builds identifiers for new sessions from SipInterface's random ids.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

/**
 * Identifiers for new sessions.
 */
public final class a_2 {

	private a_2() {
	}

	/**
	 * @return a new Contribution-ID, unique to this side
	 */
	public static String a() {
		// Two random ids of up to 16 hex digits each, joined with no separator.
		return SipInterface.randomId() + SipInterface.randomId();
	}
}
