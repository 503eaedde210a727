/*
 * Immutable description of a readable file, built by FileStorage.getFileDescription from the file
 * as it was at that moment.
 */
package com.brasavik.rcs.platform.file;

/**
 * A file to send: its path, its name and its size in bytes.
 */
public final class FileDescription {

	private final String path;

	private final String name;

	private final long size;

	/**
	 * Package-private, so code outside this package gets instances from FileStorage.
	 */
	FileDescription(String path, String name, long size) {
		this.path = path;
		this.name = name;
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}
}
