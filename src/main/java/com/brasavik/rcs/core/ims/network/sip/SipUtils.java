/*
 * Static SIP helpers used by the services. buildUri and toSipUri turn a contact into a URI, and
 * extractUsername and compareUris reduce URIs to their user parts. parseAuthenticate splits a
 * challenge header into a map, and addContents sets a single or multipart body. The two factories
 * are shared instances of the stack's message and address factories.
 */
package com.brasavik.rcs.core.ims.network.sip;

import com.brasavik.rcs.core.ims.protocol.sip.SipMessage;
import com.brasavik.rcs.util.PhoneUtils;
import com.brivavex.rcs.core.sip.address.AddressFactory;
import com.brivavex.rcs.core.sip.message.MessageFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * SIP helpers for the services: URIs of contacts, challenges and message bodies.
 */
public final class SipUtils {

	public static final MessageFactory MESSAGE_FACTORY = new MessageFactory();

	public static final AddressFactory ADDRESS_FACTORY = new AddressFactory();

	private static final String BOUNDARY = "boundary1";

	private SipUtils() {
	}

	/**
	 * A URI is kept as it is; a number becomes a tel URI when tel URIs are in use, and anything
	 * else a SIP URI in the given domain.
	 */
	public static String buildUri(String contact, String domain) {
		if (isUri(contact)) {
			return contact;
		}
		if (PhoneUtils.isEnabled() && PhoneUtils.isPhoneNumberLike(contact)) {
			return "tel:" + contact;
		}
		return "sip:" + contact + "@" + domain;
	}

	/**
	 * A SIP URI is kept as it is; a tel URI or a number becomes sip:number@domain.
	 */
	public static String toSipUri(String contact, String domain) {
		if (contact.startsWith("sip:") || contact.startsWith("sips:")) {
			return contact;
		}
		return "sip:" + extractUsername(contact) + "@" + domain;
	}

	/**
	 * The user part of a URI: "&lt;sip:+15551234567@example.com;user=phone&gt;" and
	 * "tel:+15551234567" give "+15551234567"; text that is no URI is returned trimmed.
	 */
	public static String extractUsername(String uri) {
		// Null input throws here, which is why callers such as AddressNormalizer check for null
		// first.
		String s = uri.trim();
		int lt = s.indexOf('<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			s = s.substring(lt + 1, gt < 0 ? s.length() : gt);
		}
		// Only a sip, sips or tel scheme is removed, matched case-insensitively.
		if (isUri(s)) {
			s = s.substring(s.indexOf(':') + 1);
		}
		int end = s.length();
		// The user part ends at the earliest of '@', ';' and '?': "+15551234567;phone-context=x"
		// gives "+15551234567".
		for (char c : new char[] { '@', ';', '?' }) {
			int i = s.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return s.substring(0, end);
	}

	/**
	 * Two URIs name the same party when their user parts are the same number once normalised,
	 * or the same text when they are not numbers; the host is not compared.
	 */
	public static boolean compareUris(String uri1, String uri2) {
		if (uri1 == null || uri2 == null) {
			return false;
		}
		String user1 = extractUsername(uri1);
		String user2 = extractUsername(uri2);
		// Numbers are normalised only when both user parts look like numbers; a number against a
		// name falls through to a case-insensitive text comparison.
		if (PhoneUtils.isPhoneNumberLike(user1) && PhoneUtils.isPhoneNumberLike(user2)) {
			return PhoneUtils.normalizeNumberOrSelf(user1).equals(PhoneUtils.normalizeNumberOrSelf(user2));
		}
		return user1.equalsIgnoreCase(user2);
	}

	private static boolean isUri(String s) {
		String lower = s.toLowerCase(Locale.US);
		return lower.startsWith("sip:") || lower.startsWith("sips:") || lower.startsWith("tel:");
	}

	/**
	 * Parses a challenge (RFC 3261, section 22): the scheme under "scheme", then each parameter
	 * (realm, nonce, qop, opaque, algorithm, ...) under its lower-case name, unquoted.
	 */
	public static Map<String, String> parseAuthenticate(String header) {
		Map<String, String> result = new HashMap<String, String>();
		if (header == null) {
			return result;
		}
		String s = header.trim();
		int space = s.indexOf(' ');
		// Only the first space separates the scheme. "Digest realm=\"ims\", nonce=\"a,b\",
		// qop=auth" gives scheme "Digest", realm "ims", nonce "a,b" and qop "auth".
		result.put("scheme", space < 0 ? s : s.substring(0, space));
		if (space < 0) {
			return result;
		}
		int pos = space + 1;
		while (pos < s.length()) {
			int eq = s.indexOf('=', pos);
			// A parameter without '=' ends the parsing, and what was read so far is returned.
			if (eq < 0) {
				break;
			}
			String name = s.substring(pos, eq).trim().toLowerCase(Locale.US);
			int start = eq + 1;
			while (start < s.length() && s.charAt(start) == ' ') {
				start++;
			}
			String value;
			int end;
			// A quoted value runs to the next quote, so commas inside it stay, and the next
			// parameter starts after the comma that follows the closing quote. An unclosed quote
			// takes the rest of the header.
			if (start < s.length() && s.charAt(start) == '"') {
				end = s.indexOf('"', start + 1);
				if (end < 0) {
					end = s.length();
				}
				value = s.substring(start + 1, end);
				end = s.indexOf(',', end);
			} else {
				end = s.indexOf(',', start);
				value = s.substring(start, end < 0 ? s.length() : end).trim();
			}
			// A repeated name overwrites the earlier value. Names are lower-cased, but values are
			// kept as written.
			result.put(name, value);
			if (end < 0) {
				break;
			}
			pos = end + 1;
		}
		return result;
	}

	/**
	 * Sets the body of a message from contents given as pairs: content type, then content. One
	 * pair is the body itself; several make a multipart/mixed body, or multipart/alternative.
	 * With recipientList, a resource list is marked as the list of recipients (RFC 5365).
	 */
	public static void addContents(SipMessage message, String[] contents, boolean alternative, boolean recipientList) {
		// A single pair becomes the body itself in UTF-8, and its recipient-list disposition goes
		// on the message headers.
		if (contents.length == 2) {
			if (recipientList && isResourceList(contents[0])) {
				message.setHeader("Content-Disposition", "recipient-list");
			}
			message.getStackMessage().setContent(contents[0], contents[1].getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder body = new StringBuilder();
		// Pairs are read two at a time, and a last content type without its content is ignored.
		// Each part carries its own Content-Type and, for a resource list, its own disposition.
		for (int i = 0; i + 1 < contents.length; i += 2) {
			body.append("--").append(BOUNDARY).append("\r\n");
			body.append("Content-Type: ").append(contents[i]).append("\r\n");
			if (recipientList && isResourceList(contents[i])) {
				body.append("Content-Disposition: recipient-list\r\n");
			}
			body.append("\r\n").append(contents[i + 1]).append("\r\n");
		}
		// The closing delimiter ends the body, and the top-level content type names the fixed
		// boundary.
		body.append("--").append(BOUNDARY).append("--\r\n");
		String type = (alternative ? "multipart/alternative" : "multipart/mixed") + ";boundary=" + BOUNDARY;
		message.getStackMessage().setContent(type, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static boolean isResourceList(String contentType) {
		return contentType.toLowerCase(Locale.US).startsWith("application/resource-lists+xml");
	}
}
