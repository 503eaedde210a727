/*
 * Decodes standard Base64 given as bytes through java.util.Base64. The basic decoder rejects line
 * breaks and URL-safe characters.
 */
package com.brasavik.rcs.util;

import java.util.Base64;

/**
 * Byte helpers.
 */
public final class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * Decodes Base64 text given as bytes, e.g. the key of an SDP crypto attribute.
	 *
	 * @throws IllegalArgumentException when the bytes are not Base64
	 */
	public static byte[] decode(byte[] base64) {
		return Base64.getDecoder().decode(base64);
	}
}
