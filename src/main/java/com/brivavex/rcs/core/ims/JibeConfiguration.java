/*
 * Immutable, serializable pair of a client id and a token. The constructor accepts any values,
 * null included.
 */
package com.brivavex.rcs.core.ims;

import java.io.Serializable;

/**
 * Client id and token for the API server, provisioned in the CLIENT characteristic of the RCS
 * configuration
 */
public class JibeConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String token;

	public JibeConfiguration(String id, String token) {
		this.id = id;
		this.token = token;
	}

	public String getId() {
		return id;
	}

	public String getToken() {
		return token;
	}
}
