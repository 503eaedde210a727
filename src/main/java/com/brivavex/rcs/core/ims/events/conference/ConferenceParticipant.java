/*
 * Immutable snapshot of one conference user: URI, display name, endpoint status and whether it is
 * this side. ConferenceEventSubscriber builds a new one for each change instead of modifying it.
 */
package com.brivavex.rcs.core.ims.events.conference;

/**
 * A user of a conference, as the conference event package tells it (RFC 4575).
 */
public class ConferenceParticipant {

	private final String uri;

	/**
	 * Null when no display text has been received for the user.
	 */
	private final String displayName;

	private final String status;

	private final boolean self;

	public ConferenceParticipant(String uri, String displayName, String status, boolean self) {
		this.uri = uri;
		this.displayName = displayName;
		this.status = status;
		this.self = self;
	}

	public final String getUri() {
		return uri;
	}

	public final String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the status of the user's endpoint: "connected", "disconnected", "pending" ...
	 */
	public final String getStatus() {
		return status;
	}

	/**
	 * @return true when the user is in the conference now
	 */
	public final boolean isActive() {
		// Only the exact, case-sensitive status connected counts, so users that are pending or
		// disconnected are not active.
		return "connected".equals(status);
	}

	/**
	 * @return true when the user is this side
	 */
	public final boolean isSelf() {
		return self;
	}

	@Override
	public String toString() {
		return uri + " (" + status + (self ? ", self" : "") + ")";
	}
}
