package com.brivavex.rcs.core.ims.protocol.xcap;

import org.apache.http.HttpStatus;

/**
 * The Class XcapResponse.
 */
public final class XcapResponse<T> {

	private String url;

	/**
	 * Defaults to 200 when no status is set.
	 */
	private int statusCode = 200;

	private String contentType;

	private T body;

	private String content;

	private String etag;

	/**
	 * Instantiates a new xcap response.
	 */
	public XcapResponse() {

	}

	/**
	 * Instantiates a new xcap response.
	 * 
	 * @param statusCode
	 *            the status code
	 * @param contentType
	 *            the content type
	 * @param etag
	 *            the etag
	 * @param body
	 *            the xcap response body
	 */
	public XcapResponse(int statusCode, String contentType, String etag, T body) {
		this.statusCode = statusCode;
		this.etag = etag;
		this.contentType = contentType;
		this.body = body;
	}

	/**
	 * Gets the content type.
	 * 
	 * @return the content type
	 */
	public final String getContentType() {
		return contentType;
	}

	/**
	 * Sets the content type.
	 * 
	 * @param contentType
	 *            the new content type
	 */
	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Gets the status code.
	 * 
	 * @return the status code
	 */
	public final int getStatusCode() {
		return statusCode;
	}

	/**
	 * Sets the status code.
	 * 
	 * @param statusCode
	 *            the new status code
	 */
	public final void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Gets the etag.
	 * 
	 * @return the etag
	 */
	public final String getEtag() {
		return etag;
	}

	/**
	 * Sets the etag.
	 * 
	 * @param etag
	 *            the new etag
	 */
	public final void setEtag(String etag) {
		this.etag = etag;
	}

	/**
	 * Gets the content.
	 * 
	 * @return the content
	 */
	public final String getContent() {
		return content == null ? null : content;
	}

	/**
	 * Sets the content.
	 * 
	 * @param content
	 *            the new content
	 */
	public final void setContent(String content) {
		this.content = content;
	}

	/**
	 * Gets the url
	 * 
	 * @return URL
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * Sets the url
	 * 
	 * @param url
	 *            the URL
	 */
	public final void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Gets the xcap response body.
	 * 
	 * @return the body
	 */
	public final T getBody() {
		return body;
	}

	/**
	 * Sets the xcap response body
	 * 
	 * @param body
	 *            the body
	 */
	public final void setBody(T body) {
		this.body = body;
	}

	/**
	 * The content is included only for non-200 statuses, so successful documents are not dumped
	 * into logs.
	 */
	@Override
	public final String toString() {
		return new StringBuilder().append(statusCode).append(" (etag=").append(etag).append(") ").append(statusCode != HttpStatus.SC_OK ? getContent() : "").toString();
	}
}
