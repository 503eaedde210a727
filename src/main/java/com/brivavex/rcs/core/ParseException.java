/*
 * Checked exception that carries only a message.
 */
package com.brivavex.rcs.core;

/**
 * A text (a SIP message, an address, a header) that does not follow its grammar.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
