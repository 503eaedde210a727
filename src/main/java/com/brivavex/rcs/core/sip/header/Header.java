/*
 * Holds an immutable name and value pair for one header; toString renders it as "Name: value"
 * without a line end.
 */
package com.brivavex.rcs.core.sip.header;

/**
 * One SIP header line: a name and its value.
 */
public class Header {

	private final String name;

	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public final String toString() {
		return getName() + ": " + getValue();
	}
}
