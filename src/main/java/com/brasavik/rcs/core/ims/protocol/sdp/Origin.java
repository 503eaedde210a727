/*
 * Holds an o= line, parsed from and written back to text. All fields are final, so a new session
 * version comes from nextVersion and never from a change in place.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * The origin of a session: o=&lt;username&gt; &lt;sess-id&gt; &lt;sess-version&gt; &lt;nettype&gt;
 * &lt;addrtype&gt; &lt;address&gt;.
 */
public class Origin {

	private final String username;

	private final String sessionId;

	private final long sessionVersion;

	private final NetworkType networkType;

	private final AddressType addressType;

	private final String address;

	public Origin(String username, String sessionId, long sessionVersion, NetworkType networkType,
			AddressType addressType, String address) {
		this.username = username;
		this.sessionId = sessionId;
		this.sessionVersion = sessionVersion;
		this.networkType = networkType;
		this.addressType = addressType;
		this.address = address;
	}

	/**
	 * @return the same origin with the session version one higher, as a modified description
	 *         must have (RFC 3264, section 8)
	 */
	public final Origin nextVersion() {
		// Version 5 gives a new Origin with version 6 and every other field the same; this object
		// is left unchanged.
		return new Origin(username, sessionId, sessionVersion + 1, networkType, addressType, address);
	}

	static Origin parse(String value) throws SdpFormatException {
		// Fewer or more than six whitespace-separated fields fail before any conversion.
		String[] parts = value.trim().split("\\s+");
		if (parts.length != 6) {
			throw new SdpFormatException("Bad origin: " + value);
		}
		try {
			// The version is read as a long, so values beyond the int range still parse. Only a
			// non-numeric version is caught here; a bad network or address type throws
			// SdpFormatException from fromName and passes through as it is.
			return new Origin(parts[0], parts[1], Long.parseLong(parts[2]), NetworkType.fromName(parts[3]),
					AddressType.fromName(parts[4]), parts[5]);
		} catch (NumberFormatException e) {
			throw new SdpFormatException("Bad origin version: " + value);
		}
	}

	final String toSdp() {
		return "o=" + username + " " + sessionId + " " + sessionVersion + " " + networkType.getName() + " "
				+ addressType.name() + " " + address + "\r\n";
	}
}
