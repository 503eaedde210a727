/*
 * Builds a response to a request by copying the headers that tie the two together and choosing a
 * reason phrase from the status code. It adds a random To tag to any response other than 100 when
 * the request has none. Each copied header is a new Header object, so the response shares no
 * header objects with the request.
 */
package com.brivavex.rcs.core.sip.message;

import com.brivavex.rcs.core.sip.header.Header;

import java.security.SecureRandom;

/**
 * Builds SIP responses from the requests they answer (RFC 3261, section 8.2.6).
 */
public class MessageFactory {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Copies Via, Record-Route, From, To, Call-ID and CSeq from the request; a response other
	 * than 100 gets a To tag when the request had none.
	 */
	public static Response createResponse(int statusCode, SipRequest request) {
		SipResponse response = new SipResponse(statusCode, getReasonPhrase(statusCode));
		for (String name : new String[] { "Via", "Record-Route" }) {
			for (Header header : request.getHeaders().getAll(name)) {
				response.addHeader(new Header(header.getName(), header.getValue()));
			}
		}
		response.setHeader("From", request.getHeader("From"));
		String to = request.getHeader("To");
		// 100 Trying gets no tag, while 180 or 200 answering an untagged To gets one. Masking off
		// the sign bit keeps the random value non-negative before hex conversion.
		if (to != null && statusCode > 100 && !hasTag(to)) {
			to = to + ";tag=" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		}
		response.setHeader("To", to);
		response.setHeader("Call-ID", request.getCallId());
		response.setHeader("CSeq", request.getHeader("CSeq"));
		return response;
	}

	private static boolean hasTag(String addressValue) {
		int gt = addressValue.lastIndexOf('>');
		// Only text after the last '>' counts, so a ";tag=" inside the bracketed URI is ignored;
		// e.g. "<sip:b@x>;tag=9" counts as tagged. Spaces are removed and case is folded, so ";
		// TAG=9" also matches.
		String params = gt < 0 ? addressValue : addressValue.substring(gt + 1);
		return params.replace(" ", "").toLowerCase().contains(";tag=");
	}

	private static String getReasonPhrase(int statusCode) {
		switch (statusCode) {
		case 100: return "Trying";
		case 180: return "Ringing";
		case 183: return "Session Progress";
		case 200: return "OK";
		case 202: return "Accepted";
		case 400: return "Bad Request";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 408: return "Request Timeout";
		case 415: return "Unsupported Media Type";
		case 480: return "Temporarily Unavailable";
		case 481: return "Call/Transaction Does Not Exist";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 488: return "Not Acceptable Here";
		case 500: return "Server Internal Error";
		case 603: return "Decline";
		// Unlisted codes fall back by class: 199 gives Progress, 299 gives OK and 302 gives Error.
		default: return statusCode < 200 ? "Progress" : statusCode < 300 ? "OK" : "Error";
		}
	}
}
