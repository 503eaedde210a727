/*
 * Maps the watcher events of a watcherinfo document to their written names and back, using a
 * linear search over the constants.
 */
package com.brivavex.rcs.core.ims.xml.watcherinfo;

/**
 * The event that brought a watcher's subscription into its status (RFC 3858).
 */
public enum Event {
	SUBSCRIBE("subscribe"),
	APPROVED("approved"),
	DEACTIVATED("deactivated"),
	PROBATION("probation"),
	REJECTED("rejected"),
	TIMEOUT("timeout"),
	GIVEUP("giveup"),
	NORESOURCE("noresource");

	private final String reason;

	Event(String reason) {
		this.reason = reason;
	}

	/**
	 * @return the event as written in the document
	 */
	public final String getReason() {
		return this.reason;
	}

	/**
	 * @return the event written as value, null when there is none (null included)
	 */
	public static Event fromValue(String value) {
		for (Event event : values()) {
			// The match on the written name is case-sensitive, so an unknown or null value gives
			// null rather than an exception.
			if (event.reason.equals(value)) {
				return event;
			}
		}
		return null;
	}
}
