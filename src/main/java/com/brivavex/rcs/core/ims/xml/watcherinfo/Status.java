/*
 * Maps the four watcher statuses to the strings written in the status attribute and back.
 */
package com.brivavex.rcs.core.ims.xml.watcherinfo;

/**
 * The status of a watcher's subscription (RFC 3858).
 */
public enum Status {
	PENDING("pending"),
	ACTIVE("active"),
	WAITING("waiting"),
	TERMINATED("terminated");

	private final String value;

	Status(String value) {
		this.value = value;
	}

	public final String getValue() {
		return this.value;
	}

	/**
	 * @return the status written as value, null when there is none (null included)
	 */
	public static Status fromValue(String value) {
		for (Status status : values()) {
			// Watcher.parse treats the null this gives for an unknown string as an invalid
			// document.
			if (status.value.equals(value)) {
				return status;
			}
		}
		return null;
	}
}
