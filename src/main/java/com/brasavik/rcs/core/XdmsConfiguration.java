/*
 * Holds the three XDM server settings, which RcsConfiguration.getXdmsConfiguration builds anew on
 * each call from the document's parameters. Any setting is null when its key is missing. The
 * fields are final and the second set of getters returns the same fields, so both naming styles
 * always agree.
 */
package com.brasavik.rcs.core;

/**
 * The settings of the XDM server (the XCAP server of the user's documents): its root URI and the
 * credentials the XCAP client authenticates with, none when the login is null.
 */
public final class XdmsConfiguration {

	private final String rootUri;

	private final String login;

	private final String password;

	/**
	 * @param rootUri XCAP root URI, such as http://127.0.0.1:8080/xcap-root
	 * @param login user name of the HTTP authentication, null for none
	 * @param password its password
	 */
	public XdmsConfiguration(String rootUri, String login, String password) {
		this.rootUri = rootUri;
		this.login = login;
		this.password = password;
	}

	public final String getRootUri() {
		return this.rootUri;
	}

	public final String getLogin() {
		return this.login;
	}

	public final String getPassword() {
		return this.password;
	}

	/**
	 * The same settings under the names the XCAP service manager reads them by.
	 */
	public final String getRoot() {
		return this.rootUri;
	}

	public final String getAuthUser() {
		return this.login;
	}

	public final String getAuthSecret() {
		return this.password;
	}
}
