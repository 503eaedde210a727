/*
 * Reads typed capability-discovery values out of a flat map from configuration paths to strings.
 */
package com.brasavik.rcs.core.ims.service.capability;

import java.io.Serializable;
import java.util.Map;

/**
 * Capability discovery settings (the CAPDISCOVERY characteristic of the RCS configuration), read
 * from the document's parameters by path
 */
public class CapabilityConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as given, not copied, so later changes to the map show in the next read. Serializing
	 * this object also depends on the map's own class.
	 */
	private final Map<String, String> parameters;

	/**
	 * @param parameters The document's parameters by path, as RcsConfiguration keeps them
	 */
	public CapabilityConfiguration(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return How long received capabilities stay valid, in seconds (capInfoExpiry); 0 when not
	 *         provisioned
	 */
	public long c() {
		String value = parameters.get("APPLICATION/CAPDISCOVERY/capInfoExpiry");
		if (value == null) {
			return 0L;
		}
		try {
			// Whitespace is trimmed, so " 3600 " gives 3600. A value that is not a number gives 0,
			// and a negative value passes through unchanged.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
