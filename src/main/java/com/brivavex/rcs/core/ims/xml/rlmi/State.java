/*
 * Maps the three subscription states of an RLMI resource to the strings written in the document
 * and back.
 */
package com.brivavex.rcs.core.ims.xml.rlmi;

/**
 * The state of the subscription to a resource of a list (RLMI, RFC 4662).
 */
public enum State {
	ACTIVE("active"),
	PENDING("pending"),
	TERMINATED("terminated");

	private final String value;

	State(String value) {
		this.value = value;
	}

	public final String getValue() {
		return this.value;
	}

	/**
	 * @return the state written as value, null when there is none (null included)
	 */
	public static State fromValue(String value) {
		for (State state : values()) {
			// The match uses equals and is case-sensitive, so "Active", an unknown word or null
			// all give null.
			if (state.value.equals(value)) {
				return state;
			}
		}
		return null;
	}
}
