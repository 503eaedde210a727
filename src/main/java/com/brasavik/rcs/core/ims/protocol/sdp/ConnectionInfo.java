/*
 * Holds a c= line as network type, address type and address; parse and toSdp convert it from and
 * to text. MediaDescription.validate requires one for each media.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * The connection data of a session or a media: c=&lt;nettype&gt; &lt;addrtype&gt; &lt;address&gt;.
 */
public class ConnectionInfo {

	private final NetworkType networkType;

	private final AddressType addressType;

	private final String address;

	public ConnectionInfo(NetworkType networkType, AddressType addressType, String address) {
		this.networkType = networkType;
		this.addressType = addressType;
		this.address = address;
	}

	public final String getAddress() {
		return address;
	}

	static ConnectionInfo parse(String value) throws SdpFormatException {
		// Splits on any run of whitespace after trimming, and exactly three tokens are needed, so
		// a line with only two tokens, or with a fourth, is rejected.
		String[] parts = value.trim().split("\\s+");
		if (parts.length != 3) {
			throw new SdpFormatException("Bad connection data: " + value);
		}
		// Unknown type tokens throw from fromName; the address is kept as text and not checked.
		return new ConnectionInfo(NetworkType.fromName(parts[0]), AddressType.fromName(parts[1]), parts[2]);
	}

	final String toSdp() {
		return "c=" + networkType.getName() + " " + addressType.name() + " " + address + "\r\n";
	}
}
