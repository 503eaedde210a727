/*
 * File content that turns a 1-based resume position into the 0-based offset that d keeps.
 */
package com.brasavik.rcs.core.b;

/**
 * A file to transfer, whole or from an offset on (a transfer that resumes).
 */
public class b extends d {

	public b(String url, String contentType, long size) {
		super(url, contentType, size);
	}

	/**
	 * Sets the part still to transfer.
	 *
	 * @param offset position of its first byte, counted from 1 (as in an MSRP Byte-Range): a
	 *        resumed transfer passes the bytes done plus one
	 * @param size size of the whole file
	 */
	public final void a(long offset, long size) {
		// Clamped to the range 0 to size. Example with size 1000: 501 gives 500, 0 gives 0, 2000
		// gives 1000.
		setOffset(Math.max(0, Math.min(offset - 1, size)));
	}
}
