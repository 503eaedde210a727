/*
 * Knows only the IN network type; fromName compares the token exactly, so anything else, including
 * "in", throws SdpFormatException.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * The network type of an address in SDP.
 */
public enum NetworkType {
	INTERNET("IN");

	private final String name;

	NetworkType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	static NetworkType fromName(String name) throws SdpFormatException {
		for (NetworkType type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		throw new SdpFormatException("Unknown network type: " + name);
	}
}
