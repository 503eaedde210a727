/*
 * Creates the content description for a local file, with the MIME type guessed by URLConnection
 * from the file name. A name whose type is not recognised gets the generic binary type.
 */
package com.brasavik.rcs.core.b;

import java.net.URLConnection;

/**
 * Builds the content of a file to transfer.
 */
public final class a_2 {

	private a_2() {
	}

	/**
	 * @param path the path of the file
	 * @param size its size
	 * @return its content, typed from the file name (application/octet-stream when unknown)
	 */
	public static d a(String path, long size) {
		String type = URLConnection.guessContentTypeFromName(path);
		return new b(path, type != null ? type : "application/octet-stream", size);
	}
}
