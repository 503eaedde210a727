/*
 * Holds the start and stop times of an SDP t= line as text and writes them back out as the line,
 * ending in CRLF.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * The time a session is active: t=&lt;start&gt; &lt;stop&gt;.
 */
public class Timing {

	/**
	 * t=0 0, a session that is not bounded in time
	 */
	public static final Timing UNBOUNDED = new Timing("0 0");

	private final String value;

	private Timing(String value) {
		this.value = value;
	}

	/**
	 * Surrounding whitespace, including a trailing CR, is trimmed, so " 0 0\r" gives the same line
	 * as UNBOUNDED.
	 */
	static Timing parse(String value) {
		return new Timing(value.trim());
	}

	final String toSdp() {
		return "t=" + value + "\r\n";
	}
}
