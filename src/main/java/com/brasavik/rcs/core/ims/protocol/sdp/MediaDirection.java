/*
 * Names the four SDP direction attributes plus UNKNOWN, which maps to none; MediaDescription uses
 * fromName to tell direction attributes from other ones.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * The direction of a media stream, as its attribute (RFC 4566, section 6). UNKNOWN has no
 * attribute. The ordinal travels in parcels, so new values go at the end.
 */
public enum MediaDirection {
	SEND_RECEIVE("sendrecv"), SEND_ONLY("sendonly"), RECEIVE_ONLY("recvonly"), INACTIVE("inactive"), UNKNOWN(null);

	private final String name;

	MediaDirection(String name) {
		this.name = name;
	}

	/**
	 * @return the attribute name, null for UNKNOWN
	 */
	public String getName() {
		return name;
	}

	static MediaDirection fromName(String name) {
		for (MediaDirection direction : values()) {
			// Unlike the other lookups this returns null instead of throwing, since any attribute
			// name is passed in; UNKNOWN is skipped, so it is never returned.
			if (direction.name != null && direction.name.equals(name)) {
				return direction;
			}
		}
		return null;
	}
}
