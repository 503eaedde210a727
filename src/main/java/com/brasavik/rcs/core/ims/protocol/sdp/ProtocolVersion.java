/*
 * Writes the v= line; the private constructor leaves ZERO as the only instance, which
 * SessionDescription uses by default.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * The protocol version: v=0.
 */
public class ProtocolVersion {

	public static final ProtocolVersion ZERO = new ProtocolVersion(0);

	private final int version;

	private ProtocolVersion(int version) {
		this.version = version;
	}

	final String toSdp() {
		return "v=" + version + "\r\n";
	}
}
