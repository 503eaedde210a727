/*
 * Holds a whole SDP body: the session-level origin, name, connection, timing and attributes, and
 * the media descriptions in their order. SdpParser fills it line by line through the setters and
 * add methods, and toSdp writes it back in the same order. hold and resume rewrite the direction
 * attribute of every media in place.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

import java.util.ArrayList;
import java.util.List;

/**
 * A session description (RFC 4566): the session lines, then one description per media.
 */
public class SessionDescription {

	/**
	 * Starts at v=0, so a parsed description, whose v= line is only checked, still writes one.
	 */
	private ProtocolVersion version = ProtocolVersion.ZERO;

	/**
	 * Stays null when no o= line is given, and toSdp then writes none.
	 */
	private Origin origin;

	private SessionName sessionName;

	private ConnectionInfo connection;

	private Timing timing = Timing.UNBOUNDED;

	private final List<MediaAttribute> attributes = new ArrayList<MediaAttribute>();

	private final List<MediaDescription> medias = new ArrayList<MediaDescription>();

	public final void setVersion(ProtocolVersion version) {
		this.version = version;
	}

	/**
	 * @return the origin, or null when the description has none
	 */
	public final Origin getOrigin() {
		return origin;
	}

	public final void setOrigin(Origin origin) {
		this.origin = origin;
	}

	public final void setSessionName(SessionName sessionName) {
		this.sessionName = sessionName;
	}

	/**
	 * @return the session-level connection, or null
	 */
	public final ConnectionInfo getConnection() {
		return connection;
	}

	final void setConnection(ConnectionInfo connection) {
		this.connection = connection;
	}

	public final void setTiming(Timing timing) {
		this.timing = timing;
	}

	/**
	 * Package-private, so code outside this package cannot add session-level attributes; toSdp
	 * writes them before the media.
	 */
	final void addAttribute(MediaAttribute attribute) {
		attributes.add(attribute);
	}

	public final void addMedia(MediaDescription media) {
		medias.add(media);
	}

	/**
	 * @return the media descriptions, in their order in the description
	 */
	public final List<MediaDescription> getMediaDescriptions() {
		// Returns the live list, so a media added to it is written by toSdp.
		return medias;
	}

	/**
	 * Puts every stream on hold (RFC 3264, section 8.4): sendrecv becomes sendonly and recvonly
	 * becomes inactive.
	 */
	public final void hold() {
		// Only sendrecv (or no attribute) and recvonly are changed; sendonly and inactive streams
		// stay as they are.
		for (MediaDescription media : medias) {
			MediaDirection direction = media.getDirection();
			// A media with no direction attribute counts as sendrecv and gets an explicit
			// sendonly.
			if (direction == null || direction == MediaDirection.SEND_RECEIVE) {
				media.setDirection(MediaDirection.SEND_ONLY);
			} else if (direction == MediaDirection.RECEIVE_ONLY) {
				media.setDirection(MediaDirection.INACTIVE);
			}
		}
	}

	/**
	 * Takes every stream off hold: sendonly becomes sendrecv and inactive becomes recvonly.
	 */
	public final void resume() {
		// sendrecv and recvonly are left alone, so a stream with no attribute comes back from hold
		// then resume with an explicit sendrecv.
		for (MediaDescription media : medias) {
			MediaDirection direction = media.getDirection();
			if (direction == MediaDirection.SEND_ONLY) {
				media.setDirection(MediaDirection.SEND_RECEIVE);
			} else if (direction == MediaDirection.INACTIVE) {
				media.setDirection(MediaDirection.RECEIVE_ONLY);
			}
		}
	}

	/**
	 * @return the description; a missing session name is written "s=-"
	 */
	public final String toSdp() {
		// Lines come out as v, o, s, c, t, the session attributes, then each media.
		StringBuilder sdp = new StringBuilder(version.toSdp());
		if (origin != null) {
			sdp.append(origin.toSdp());
		}
		sdp.append(sessionName != null ? sessionName.toSdp() : "s=-\r\n");
		if (connection != null) {
			sdp.append(connection.toSdp());
		}
		sdp.append(timing.toSdp());
		for (MediaAttribute attribute : attributes) {
			sdp.append(attribute.toSdp());
		}
		for (MediaDescription media : medias) {
			sdp.append(media.toSdp());
		}
		return sdp.toString();
	}
}
