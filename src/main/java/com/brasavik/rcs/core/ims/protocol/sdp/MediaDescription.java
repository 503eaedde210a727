/*
 * Models one media section of an SDP body and writes it back as m=, c=, b=, then the attributes in
 * stored order. It is built either from a raw format string, as SdpParser does, or from a codec
 * list that fills the format list and the rtpmap and fmtp attributes. After construction,
 * attributes are only appended, except the direction: setDirection, update and the hold and resume
 * of SessionDescription replace it. validate checks the media line, the connection and the RTP
 * payload types; toSdp does not call it and writes whatever is stored.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

import com.brasavik.rcs.core.ims.protocol.rtp.codec.MediaCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * A media description (RFC 4566, section 5.14): the media line, then its connection,
 * bandwidth and attributes. The direction is one of the attributes.
 */
public class MediaDescription {

	/**
	 * The media of a media line. The ordinal travels in parcels, so new values go at the end.
	 */
	public enum MediaType {
		/**
		 * Each constant keeps its SDP token, which fromName and MediaLine.toSdp use instead of the
		 * constant name.
		 */
		AUDIO("audio"), VIDEO("video"), TEXT("text"), APPLICATION("application"), MESSAGE("message"), IMAGE("image");

		private final String name;

		MediaType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Matches the lower-case token exactly, so "Audio" or an unlisted media such as "data"
		 * throws SdpFormatException.
		 */
		static MediaType fromName(String name) throws SdpFormatException {
			for (MediaType type : values()) {
				if (type.name.equals(name)) {
					return type;
				}
			}
			throw new SdpFormatException("Unknown media: " + name);
		}
	}

	/**
	 * Set once by each constructor; no setter replaces it.
	 */
	private MediaLine mediaLine;

	private ConnectionInfo connection;

	private Bandwidth bandwidth;

	/**
	 * Created empty together with the object, which lets the codec constructor call addAttribute
	 * before mediaLine is set.
	 */
	private final List<MediaAttribute> attributes = new ArrayList<MediaAttribute>();

	/**
	 * @param formats the formats separated by single spaces, e.g. "0 8"
	 */
	public MediaDescription(MediaType type, int port, String protocol, String formats) {
		this.mediaLine = new MediaLine(type, port, protocol, formats);
	}

	/**
	 * The formats are the payload types of the codecs, each with its rtpmap and, when it has
	 * format parameters, its fmtp attribute.
	 */
	public MediaDescription(MediaType type, int port, String protocol, List<? extends MediaCodec> codecs) {
		this(type, port, protocol, codecs, new ArrayList<MediaAttribute>());
	}

	/**
	 * As above, followed by the given attributes, less their rtpmap and fmtp attributes, which
	 * the codecs give.
	 */
	public MediaDescription(MediaType type, int port, String protocol, List<? extends MediaCodec> codecs,
			List<MediaAttribute> attributes) {
		// Each codec adds its payload type to the format string and, in the same pass, its rtpmap.
		// For example, PCMU 0 and the default H264 96 give the formats "0 96" and the attributes
		// "rtpmap:0 PCMU/8000", "rtpmap:96 H264/90000" and "fmtp:96
		// profile-level-id=42e01f;packetization-mode=1". An empty codec list gives an empty format
		// string, which validate rejects.
		StringBuilder formats = new StringBuilder();
		for (MediaCodec codec : codecs) {
			if (formats.length() > 0) {
				formats.append(' ');
			}
			formats.append(codec.getPayload());
			// Encoding parameters, when present, follow the clock rate after a slash, e.g. "111
			// opus/48000/2".
			String parameters = codec.getEncodingParameters() == null ? "" : "/" + codec.getEncodingParameters();
			addAttribute(new MediaAttribute("rtpmap", codec.getPayload() + " " + codec.getEncoding() + "/"
					+ codec.getClockRate() + parameters));
			if (codec.getFormatParameters().length > 0) {
				// Parameters are joined again with ';', so a codec built from " a=1; b=2" writes
				// "a=1;b=2".
				addAttribute(new MediaAttribute("fmtp", codec.getPayload() + " " + String.join(";", codec.getFormatParameters())));
			}
		}
		// Given attributes come after the codec ones, in their own order. Dropping rtpmap and fmtp
		// keeps a payload type from getting a second rtpmap; the name test is case-sensitive.
		for (MediaAttribute attribute : attributes) {
			if (!attribute.getName().equals("rtpmap") && !attribute.getName().equals("fmtp")) {
				addAttribute(attribute);
			}
		}
		// The media line is built last, once the format string is complete.
		this.mediaLine = new MediaLine(type, port, protocol, formats.toString());
	}

	/**
	 * Copies the attribute list, so adding or removing attributes on the copy leaves the other
	 * description alone. The media line, connection, bandwidth and attribute objects themselves
	 * are shared, and all of them have only final fields.
	 */
	public MediaDescription(MediaDescription other) {
		this.mediaLine = other.mediaLine;
		this.connection = other.connection;
		this.bandwidth = other.bandwidth;
		this.attributes.addAll(other.attributes);
	}

	public final MediaLine getMediaLine() {
		return mediaLine;
	}

	public final MediaType getType() {
		return mediaLine.getType();
	}

	public final int getPort() {
		return mediaLine.getPort();
	}

	public final String getProtocol() {
		return mediaLine.getProtocol();
	}

	public final String getFormats() {
		return mediaLine.getFormats();
	}

	public final boolean isAudio() {
		return getType() == MediaType.AUDIO;
	}

	public final boolean isVideo() {
		return getType() == MediaType.VIDEO;
	}

	public final boolean isImage() {
		return getType() == MediaType.IMAGE;
	}

	/**
	 * @return the connection of this media, or null when it has none of its own
	 */
	public final ConnectionInfo getConnection() {
		return connection;
	}

	public final void setConnection(ConnectionInfo connection) {
		this.connection = connection;
	}

	public final Bandwidth getBandwidth() {
		return bandwidth;
	}

	public final void setBandwidth(Bandwidth bandwidth) {
		this.bandwidth = bandwidth;
	}

	/**
	 * Returns the live list, not a copy: changing it changes what toSdp writes.
	 */
	public final List<MediaAttribute> getAttributes() {
		return attributes;
	}

	public final void addAttribute(MediaAttribute attribute) {
		attributes.add(attribute);
	}

	public final void addAttributes(List<MediaAttribute> list) {
		attributes.addAll(list);
	}

	/**
	 * @return the first attribute of that name, or null
	 */
	public final MediaAttribute getAttribute(String name) {
		for (MediaAttribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * @return the attribute of that name about one format, e.g. ("rtpmap", "96") for
	 *         a=rtpmap:96 AMR-WB/16000, or null
	 */
	public final MediaAttribute getFormatAttribute(String name, String format) {
		// The value must begin with the format and a space, so format "9" does not match "96
		// AMR-WB/16000"; the first match wins.
		for (MediaAttribute attribute : attributes) {
			String value = attribute.getValue();
			if (attribute.getName().equals(name) && value != null && value.startsWith(format + " ")) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * @return the direction attribute, or null when there is none (which means send and receive)
	 */
	public final MediaDirection getDirection() {
		// Returns the first attribute whose name is a direction token; UNKNOWN never comes back,
		// since its name is null.
		for (MediaAttribute attribute : attributes) {
			MediaDirection direction = MediaDirection.fromName(attribute.getName());
			if (direction != null) {
				return direction;
			}
		}
		return null;
	}

	/**
	 * Replaces the direction attribute; null or UNKNOWN leaves none.
	 */
	public final void setDirection(MediaDirection direction) {
		// Walks backwards so that removing an element does not shift the ones still to be checked;
		// every direction attribute is removed, not just the first.
		for (int i = attributes.size() - 1; i >= 0; i--) {
			if (MediaDirection.fromName(attributes.get(i).getName()) != null) {
				attributes.remove(i);
			}
		}
		if (direction != null && direction.getName() != null) {
			// The new direction goes to the end of the list as it is now, so attributes added
			// later follow it.
			attributes.add(new MediaAttribute(direction.getName(), null));
		}
	}

	/**
	 * Takes the direction an answer gives to a proposal (RFC 3264, section 6.1): sendonly is
	 * answered recvonly, recvonly sendonly, inactive inactive, and sendrecv (or none) sendrecv.
	 */
	public final void update(MediaDescription proposal) {
		// A proposal with no direction attribute is answered sendrecv; the direction this
		// description held before is discarded by setDirection in every branch.
		MediaDirection offered = proposal.getDirection();
		if (offered == MediaDirection.SEND_ONLY) {
			setDirection(MediaDirection.RECEIVE_ONLY);
		} else if (offered == MediaDirection.RECEIVE_ONLY) {
			setDirection(MediaDirection.SEND_ONLY);
		} else if (offered == MediaDirection.INACTIVE) {
			setDirection(MediaDirection.INACTIVE);
		} else {
			setDirection(MediaDirection.SEND_RECEIVE);
		}
	}

	/**
	 * Checks the media line, that the media has a connection address, and that each dynamic RTP
	 * payload type (96 and up) has its rtpmap.
	 *
	 * @throws IllegalStateException when one of them is missing
	 */
	public final void validate() {
		// The media line is checked first, which also guarantees a non-null protocol before the
		// startsWith call below.
		mediaLine.validate();
		// Only this media's own connection counts; the session-level connection held by
		// SessionDescription is not looked at.
		if (connection == null) {
			throw new IllegalStateException("No connection address for media " + mediaLine.toSdp());
		}
		// Formats are treated as payload types only for RTP profiles such as RTP/AVP; other
		// transports skip the check.
		if (getProtocol().startsWith("RTP/")) {
			for (String format : getFormats().trim().split("\\s+")) {
				boolean dynamic;
				try {
					// 96 is the first dynamic payload type, so "0 96" needs an rtpmap for 96 only;
					// a token such as "abc" fails as not a payload type.
					dynamic = Integer.parseInt(format) >= 96;
				} catch (NumberFormatException e) {
					throw new IllegalStateException("RTP format is not a payload type: " + format);
				}
				if (dynamic && getFormatAttribute("rtpmap", format) == null) {
					throw new IllegalStateException("No rtpmap for payload type " + format);
				}
			}
		}
	}

	/**
	 * @return the m= line and the lines that follow it
	 */
	public final String toSdp() {
		// Every line ends in CRLF, as the parts' own toSdp methods write it.
		StringBuilder sdp = new StringBuilder(mediaLine.toSdp());
		if (connection != null) {
			sdp.append(connection.toSdp());
		}
		if (bandwidth != null) {
			sdp.append(bandwidth.toSdp());
		}
		for (MediaAttribute attribute : attributes) {
			sdp.append(attribute.toSdp());
		}
		return sdp.toString();
	}
}
