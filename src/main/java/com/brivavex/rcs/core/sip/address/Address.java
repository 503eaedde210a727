/*
 * Parses SIP address text into a display name and a URI, and writes it back in name-addr form.
 * parse returns any trailing header parameters through rest; AddressFactory uses them to reject
 * the text, and ContactHeader keeps them.
 */
package com.brivavex.rcs.core.sip.address;

import com.brivavex.rcs.core.ParseException;

/**
 * A SIP address (RFC 3261, section 20.10): an optional display name and a URI, written as
 * name-addr ("Bob" &lt;sip:bob@example.com&gt;) or addr-spec (sip:bob@example.com).
 */
public class Address {

	private final String displayName;

	private final String uri;

	public Address(String displayName, String uri) {
		this.displayName = displayName;
		this.uri = uri;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getUri() {
		return uri;
	}

	/**
	 * Parses an address followed by optional header parameters; the parameters, from their
	 * leading ';', are left in rest[0] when rest is given.
	 */
	public static Address parse(String text, String[] rest) throws ParseException {
		String s = text.trim();
		String displayName = null;
		String uri;
		String params;
		// The search skips quoted text, so a '<' inside a quoted display name does not start the
		// URI.
		int lt = indexOfUnquoted(s, '<');
		if (lt >= 0) {
			int gt = s.indexOf('>', lt);
			if (gt < 0) {
				throw new ParseException("Missing '>' in address: " + text);
			}
			String name = s.substring(0, lt).trim();
			// Quotes are stripped only when both ends have one. "Bob" <sip:b@x> gives Bob, and an
			// empty name gives null.
			if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			displayName = name.isEmpty() ? null : name;
			uri = s.substring(lt + 1, gt).trim();
			params = s.substring(gt + 1).trim();
		} else {
			// In the addr-spec form everything after the first ';' belongs to the header
			int semi = s.indexOf(';');
			uri = semi < 0 ? s : s.substring(0, semi).trim();
			params = semi < 0 ? "" : s.substring(semi).trim();
		}
		// The URI needs a non-empty scheme before its first ':', so "bob@x" and ":x" are both
		// rejected.
		if (uri.indexOf(':') <= 0) {
			throw new ParseException("Not a URI: " + text);
		}
		if (!params.isEmpty() && params.charAt(0) != ';') {
			throw new ParseException("Unexpected text after address: " + text);
		}
		if (rest != null) {
			rest[0] = params;
		}
		return new Address(displayName, uri);
	}

	private static int indexOfUnquoted(String s, char c) {
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"') {
				quoted = !quoted;
			} else if (ch == c && !quoted) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		// Always writes the angle-bracket form, so an addr-spec parsed without brackets comes back
		// with them.
		return (displayName == null ? "" : "\"" + displayName + "\" ") + "<" + uri + ">";
	}
}
