/*
 * Built by ConfirmationService from a system request's field map and passed to listeners; only the
 * reconfiguration URN in the type field is recognised, in any case, and every other value maps to
 * UNKNOWN.
 */
package com.brivavex.rcs.core.ims.service.confirmation;

import java.util.Map;

/**
 * A request of the network to the client itself.
 */
public class SystemRequest {

	public enum Type {
		/**
		 * Fetch the configuration from the configuration server again
		 */
		HTTP_RECONFIGURATION,
		UNKNOWN
	}

	static final String RECONFIGURATION_URN = "urn:gsma:rcs:http-configuration:reconfigure";

	private final String requestId;

	private final Type type;

	SystemRequest(Map<String, String> fields) {
		this.requestId = fields.get("id");
		this.type = RECONFIGURATION_URN.equalsIgnoreCase(fields.get("type")) ? Type.HTTP_RECONFIGURATION : Type.UNKNOWN;
	}

	public final String getRequestId() {
		return requestId;
	}

	public final Type getType() {
		return type;
	}
}
