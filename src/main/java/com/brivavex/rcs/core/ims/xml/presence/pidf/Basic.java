/*
 * Maps the two PIDF basic values to constants and back again by their exact text.
 */
package com.brivavex.rcs.core.ims.xml.presence.pidf;

/**
 * The basic status of a PIDF tuple (RFC 3863).
 */
public enum Basic {
	OPEN("open"),
	CLOSED("closed");

	private final String value;

	Basic(String value) {
		this.value = value;
	}

	public final String getValue() {
		return this.value;
	}

	/**
	 * @return the status written as value, null when there is none (null included)
	 */
	public static Basic fromValue(String value) {
		// The match is case-sensitive and untrimmed: "open" gives OPEN, while "Open" and null give
		// null.
		for (Basic basic : values()) {
			if (basic.value.equals(value)) {
				return basic;
			}
		}
		return null;
	}
}
