/*
 * Parses only the first contact of a Contact value into an address and its parameter text. Every
 * call to getFeatureTags builds the feature tags anew from those parameters.
 */
package com.brivavex.rcs.core.sip.header;

import com.brivavex.rcs.core.ParseException;
import com.brivavex.rcs.core.sip.address.Address;

/**
 * The Contact header, whose parameters carry the feature tags of the sender (RFC 3840).
 */
public class ContactHeader extends AddressHeader {

	ContactHeader(Address address, String parameters) {
		super("Contact", address, parameters);
	}

	/**
	 * Parses the first contact of a Contact header value. No value, or one that does not parse,
	 * gives a contact with no address and no feature tags.
	 */
	public static ContactHeader parse(String value) {
		if (value == null) {
			return new ContactHeader(null, "");
		}
		try {
			String[] rest = new String[1];
			Address address = Address.parse(firstContact(value), rest);
			return new ContactHeader(address, rest[0]);
		} catch (ParseException e) {
			return new ContactHeader(null, "");
		}
	}

	private static String firstContact(String value) {
		boolean quoted = false;
		boolean bracketed = false;
		// Commas act as separators only outside quotes and angle brackets, so "\"Doe, J\"
		// <sip:a@x>, <sip:b@x>" is cut after the first '>'.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && c == '<') {
				bracketed = true;
			} else if (!quoted && c == '>') {
				bracketed = false;
			} else if (!quoted && !bracketed && c == ',') {
				return value.substring(0, i);
			}
		}
		return value;
	}

	public final FeatureTags getFeatureTags() {
		// A contact that failed to parse has "" as its parameters, so FeatureTags then gets an
		// empty string.
		return new FeatureTags(getParameters());
	}
}
