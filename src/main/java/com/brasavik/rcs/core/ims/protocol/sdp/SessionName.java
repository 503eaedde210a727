/*
 * Holds an SDP session name and writes it out as its s= line ending in CRLF.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * The session name: s=&lt;name&gt;.
 */
public class SessionName {

	private final String name;

	public SessionName(String name) {
		this.name = name;
	}

	final String toSdp() {
		return "s=" + name + "\r\n";
	}
}
