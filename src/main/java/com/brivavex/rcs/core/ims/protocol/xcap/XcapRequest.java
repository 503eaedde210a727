/*
 * Holds the parameters of one XCAP call: the identity, an optional ETag, and a content type and
 * body for writes. The target is given either as a ready URI string or as an XcapUri document
 * selector. getUri prefers the explicit string and otherwise builds the address from the selector.
 * The identity-and-URI constructor leaves ETag, content and content type null.
 */
package com.brivavex.rcs.core.ims.protocol.xcap;

/**
 * XCAP request
 */
public final class XcapRequest {
	private String identity;

	private String content;

	private String contentType;

	private String etag;

	/**
	 * Content type for a single-element body; nothing here applies it, so callers pass it as
	 * contentType themselves.
	 */
	public static String CONTENT_TYPE_ELEMENT = "application/xcap-el+xml";

	private String uri;

	private XcapUri documentSelector;

	public XcapRequest(String identity, XcapUri documentSelector) {
		this(identity, documentSelector, null, null, null);
	}

	public XcapRequest(String identity, XcapUri documentSelector, String etag) {
		this(identity, documentSelector, etag, null, null);
	}

	public XcapRequest(String identity, XcapUri documentSelector, String etag, String contentType, String content) {
		this.identity = identity;
		this.documentSelector = documentSelector;
		this.etag = etag;
		this.contentType = contentType;
		this.content = content;
	}

	public XcapRequest(String identity, String uri) {
		this.identity = identity;
		this.uri = uri;
	}

	public final String getIdentity() {
		return identity;
	}

	public final String getContent() {
		return content;
	}

	public final String getContentType() {
		return contentType;
	}

	public final String getEtag() {
		return etag;
	}

	public final String getUri() {
		// Precondition: at least one of uri and documentSelector must be non-null, otherwise this
		// throws NullPointerException.
		return uri == null ? documentSelector.buildUri() : uri;
	}
}
