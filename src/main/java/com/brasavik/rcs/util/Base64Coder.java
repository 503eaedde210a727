/*
 * Encodes bytes as standard Base64 through java.util.Base64, and returns characters instead of a
 * String.
 */
package com.brasavik.rcs.util;

import java.util.Base64;

/**
 * Base64 (RFC 4648) encoding.
 */
public final class Base64Coder {

	private Base64Coder() {
	}

	/**
	 * @return the Base64 characters of the data, padded, without line breaks
	 */
	public static char[] encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
