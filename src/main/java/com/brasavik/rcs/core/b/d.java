/*
 * Describes the content of one transfer on either side. The location may be a plain path or a
 * file: URI, and getFile turns both into a File. The name falls back to the last part of the
 * location. The offset, which only subclasses set, marks where a resumed transfer continues. All
 * fields but the size can change after construction.
 */
package com.brasavik.rcs.core.b;

import java.io.File;
import java.net.URI;

/**
 * The content of a transfer: where it is (or goes), its name, MIME type and size, the transfer id
 * it is sent under, and the part of it still to be transferred.
 */
public abstract class d {

	private String url;

	private String contentType;

	private final long size;

	private String name;

	private String transferId;

	/**
	 * Stays 0 for a transfer that starts from the beginning.
	 */
	private long offset;

	protected d(String url, String contentType, long size) {
		this.url = url;
		this.contentType = contentType;
		this.size = size;
	}

	/**
	 * @return where the content is read from or written to: a path or a file: URI
	 */
	public final String a() {
		return url;
	}

	/**
	 * Sets where the content is read from or written to.
	 */
	public final void a(String url) {
		this.url = url;
	}

	/**
	 * @return the size of the whole content, in bytes
	 */
	public final long b() {
		return size;
	}

	/**
	 * Sets the MIME type.
	 */
	public final void b(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the MIME type
	 */
	public final String c() {
		return contentType;
	}

	/**
	 * @return the file name: the one the sender gave, else the last part of the URL
	 */
	public final String d() {
		if (name != null) {
			return name;
		}
		// Null only when neither a name nor a location is set. Otherwise the name comes from the
		// File that getFile builds.
		return url == null ? null : getFile().getName();
	}

	public final void c(String name) {
		this.name = name;
	}

	/**
	 * @return the position, from 0, of the first byte still to be transferred
	 */
	public final long f() {
		return offset;
	}

	protected final void setOffset(long offset) {
		this.offset = offset;
	}

	/**
	 * @return the id of the transfer, the same for each session that resumes it
	 */
	public final String h() {
		return transferId;
	}

	public final void d(String transferId) {
		this.transferId = transferId;
	}

	/**
	 * @return the file of the URL
	 */
	public final File getFile() {
		// url must not be null here. URI.create rejects a malformed file: URI, and File(URI)
		// rejects one that is not absolute and hierarchical; both throw IllegalArgumentException.
		if (url.startsWith("file:")) {
			return new File(URI.create(url));
		}
		return new File(url);
	}
}
