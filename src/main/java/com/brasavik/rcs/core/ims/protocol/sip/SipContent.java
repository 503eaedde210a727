/*
 * Pairs a body string with its content type for an outgoing SIP message. createSdpContent wraps an
 * SDP text as a one-element array typed application/sdp.
 */
package com.brasavik.rcs.core.ims.protocol.sip;

/**
 * A body to put in a SIP message, with its content type.
 */
public class SipContent {

	private final String contentType;

	private final String content;

	public SipContent(String contentType, String content) {
		this.contentType = contentType;
		this.content = content;
	}

	/**
	 * @return the SDP as the single body of a message
	 */
	public static SipContent[] createSdpContent(String sdp) {
		return new SipContent[] { new SipContent("application/sdp", sdp) };
	}

	public final String getContentType() {
		return contentType;
	}

	public final String getContent() {
		return content;
	}
}
