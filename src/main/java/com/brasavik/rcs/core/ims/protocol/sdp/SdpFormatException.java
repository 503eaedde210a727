/*
 * Is the checked exception the SDP readers throw; SdpParser.parseMedia wraps it in an
 * IllegalArgumentException.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * A session description that does not follow RFC 4566.
 */
public class SdpFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public SdpFormatException(String message) {
		super(message);
	}
}
