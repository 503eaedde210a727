/*
 * Serves two uses. Each RcsConfiguration builds its own instance for its domain, and initialize
 * replaces the process-wide instance that getInstance returns. The static methods synchronize on
 * the class.
 */
package com.brasavik.rcs.core.ims;

import java.io.Serializable;

/**
 * The IMS home domain: one profile per configuration, and the one in force for the process, set
 * when a configuration is applied.
 */
public class ImsDomainProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	private static ImsDomainProfile instance = null;

	/**
	 * Not final: setDomain can change it after construction.
	 */
	private String domain;

	public ImsDomainProfile(String domain) {
		this.domain = domain;
	}

	/**
	 * Sets the profile in force for the given domain.
	 *
	 * @param domain Home network domain name
	 */
	public static synchronized void initialize(String domain) {
		instance = new ImsDomainProfile(domain);
	}

	/**
	 * @return The profile in force, null before a configuration has been applied
	 */
	public static synchronized ImsDomainProfile getInstance() {
		return instance;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
