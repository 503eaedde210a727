/*
 * Lists the SDP address types; fromName matches the exact upper-case token, so "ip4" fails with
 * SdpFormatException.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * The address type of an address in SDP.
 */
public enum AddressType {
	IP4, IP6;

	static AddressType fromName(String name) throws SdpFormatException {
		for (AddressType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		throw new SdpFormatException("Unknown address type: " + name);
	}
}
