/*
 * Represents a response by its status code and reason phrase, which form its start line. It can
 * tell provisional from final responses and name the method given in its CSeq.
 */
package com.brivavex.rcs.core.sip.message;

/**
 * A SIP response: SIP-Version SP Status-Code SP Reason-Phrase.
 */
public class SipResponse extends Message implements Response {

	private final int statusCode;

	private final String reasonPhrase;

	public SipResponse(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	@Override
	public final int getStatusCode() {
		return statusCode;
	}

	@Override
	public final String getReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * @return true for 2xx to 6xx; 1xx responses are provisional
	 */
	public final boolean isFinal() {
		return statusCode >= 200;
	}

	/**
	 * @return true when the CSeq method is the given one
	 */
	public final boolean isResponseTo(String method) {
		// The comparison is case-sensitive, and a missing CSeq or CSeq method gives false, because
		// equals on null returns false.
		return method.equals(getCSeqMethod());
	}

	@Override
	public final boolean isRequest() {
		return false;
	}

	@Override
	protected final String getStartLine() {
		return "SIP/2.0 " + statusCode + " " + reasonPhrase;
	}
}
