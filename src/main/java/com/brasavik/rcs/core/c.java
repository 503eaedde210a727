/*
 * Keeps the process-wide product name and version that ImsCore writes into the User-Agent. All
 * three methods synchronize on the class, so a reader always sees the latest values.
 */
package com.brasavik.rcs.core;

/**
 * The client's name and version, written in the User-Agent of the requests the IMS core sends.
 */
public final class c {

	private static String version = "";

	private static String product = "Jibe";

	private c() {
	}

	/**
	 * @param versionName the version of the application
	 */
	public static synchronized void a(String versionName) {
		// Null becomes "", which c() reads as no version.
		version = versionName == null ? "" : versionName;
	}

	/**
	 * @param productName the product name, e.g. the client's mode
	 */
	public static synchronized void b(String productName) {
		product = productName == null ? "" : productName;
	}

	/**
	 * @return the User-Agent value: product/version
	 */
	public static synchronized String c() {
		// Example: version "1.2" gives product/1.2; with an empty version the slash is left out.
		return version.isEmpty() ? product : product + "/" + version;
	}
}
