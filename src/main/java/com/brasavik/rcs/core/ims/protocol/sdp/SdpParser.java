/*
 * Turns SDP text into a SessionDescription in one pass over its lines. Session-level lines fill
 * the session until the first m= line. From then on, c=, b= and a= lines go to the latest media
 * description, so the line order of the text decides where each value lands. parseMedia reuses the
 * same pass to read a single media section.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * Reads session descriptions (RFC 4566). Lines whose type the core does not use (i, u, e, p, z,
 * k, r) are skipped.
 */
public final class SdpParser {

	private SdpParser() {
	}

	/**
	 * @throws SdpFormatException when the text is missing, a line is not &lt;type&gt;=&lt;value&gt;,
	 *             or a v, o, c, b or m line is malformed
	 */
	public static SessionDescription parse(String sdp) throws SdpFormatException {
		// Null, empty or whitespace-only text throws before anything is built.
		if (sdp == null || sdp.trim().isEmpty()) {
			throw new SdpFormatException("No session description");
		}
		SessionDescription session = new SessionDescription();
		MediaDescription media = null;
		// Both CRLF and bare LF line ends are accepted, and blank lines are skipped.
		for (String line : sdp.split("\r?\n")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			// A type character followed by '=' is needed, so "v=" with an empty value passes this
			// check while "v 0" does not.
			if (line.length() < 2 || line.charAt(1) != '=') {
				throw new SdpFormatException("Not an SDP line: " + line);
			}
			char type = line.charAt(0);
			String value = line.substring(2);
			switch (type) {
			case 'v':
				// Only version 0 is accepted; nothing is stored, because the session already
				// defaults to ZERO.
				if (!value.trim().equals("0")) {
					throw new SdpFormatException("Unknown SDP version: " + value);
				}
				break;
			case 'o':
				// A repeated o=, s= or t= line replaces the earlier one.
				session.setOrigin(Origin.parse(value));
				break;
			case 's':
				session.setSessionName(new SessionName(value));
				break;
			case 't':
				session.setTiming(Timing.parse(value));
				break;
			case 'm':
				// From here on, media points at the new description, which takes the following c=,
				// b= and a= lines.
				media = parseMediaLine(value);
				session.addMedia(media);
				break;
			case 'c':
				// Before the first m= line a c= line is session-level; after it, the line belongs
				// to the latest media.
				if (media == null) {
					session.setConnection(ConnectionInfo.parse(value));
				} else {
					media.setConnection(ConnectionInfo.parse(value));
				}
				break;
			case 'b':
				// A b= line before any m= line is dropped, and a second b= line in the same media
				// replaces the first.
				if (media != null) {
					media.setBandwidth(Bandwidth.parse(value));
				}
				break;
			case 'a':
				if (media == null) {
					session.addAttribute(MediaAttribute.parse(value));
				} else {
					media.addAttribute(MediaAttribute.parse(value));
				}
				break;
			default:
				break;
			}
		}
		return session;
	}

	/**
	 * Reads one media description: an m= line and the lines that follow it.
	 *
	 * @throws IllegalArgumentException when the text holds no well-formed media description
	 */
	public static MediaDescription parseMedia(String sdp) {
		try {
			SessionDescription session = parse(sdp);
			// The whole text is parsed and only the first media description is kept; session-level
			// lines and any later media are dropped. A format error becomes an
			// IllegalArgumentException with the same message.
			if (session.getMediaDescriptions().isEmpty()) {
				throw new IllegalArgumentException("No media line in: " + sdp);
			}
			return session.getMediaDescriptions().get(0);
		} catch (SdpFormatException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static MediaDescription parseMediaLine(String value) throws SdpFormatException {
		// The limit of 4 keeps all formats in one string: "audio 49170 RTP/AVP 0 8" gives "audio",
		// "49170", "RTP/AVP" and "0 8". With only three parts, the formats are empty.
		String[] parts = value.trim().split("\\s+", 4);
		if (parts.length < 3) {
			throw new SdpFormatException("Bad media line: " + value);
		}
		String port = parts[1];
		// A port with a count, such as "49170/2", keeps only 49170, and the count is dropped.
		int slash = port.indexOf('/');
		try {
			// An unknown media type throws SdpFormatException from fromName and passes through;
			// only a non-numeric port is caught here.
			return new MediaDescription(MediaDescription.MediaType.fromName(parts[0]),
					Integer.parseInt(slash < 0 ? port : port.substring(0, slash)), parts[2],
					parts.length > 3 ? parts[3] : "");
		} catch (NumberFormatException e) {
			throw new SdpFormatException("Bad media port: " + value);
		}
	}
}
