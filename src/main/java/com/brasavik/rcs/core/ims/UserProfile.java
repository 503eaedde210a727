/*
 * Reads the user's identities from the IMS configuration on every call, so changes to the
 * configuration show at once. When no public identity is set, the public URI is built from the
 * private id and the home domain.
 */
package com.brasavik.rcs.core.ims;

/**
 * The identities and credentials of the user, from the IMS settings of the configuration.
 */
public class UserProfile {

	private final ImsConfiguration config;

	public UserProfile(ImsConfiguration config) {
		this.config = config;
	}

	public final String getHomeDomain() {
		return config.getDomain();
	}

	/**
	 * @return the public user identity; without one, sip:private-id@domain
	 */
	public final String getPublicUri() {
		String xui = config.getXui();
		if (xui != null && !xui.isEmpty()) {
			return xui;
		}
		return "sip:" + getPrivateId() + "@" + getHomeDomain();
	}

	/**
	 * @return the private user identity, the user name of the digest
	 */
	public final String getPrivateId() {
		String username = config.getUsername();
		return username == null ? "" : username;
	}

	public final String getPassword() {
		return config.getPassword();
	}
}
