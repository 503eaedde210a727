/*
 * Exposes only the status line of a response, which SipResponse implements.
 */
package com.brivavex.rcs.core.sip.message;

/**
 * A SIP response as the services see it.
 */
public interface Response {

	int getStatusCode();

	String getReasonPhrase();
}
