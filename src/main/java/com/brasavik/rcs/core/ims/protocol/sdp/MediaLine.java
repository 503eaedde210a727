/*
 * Holds the immutable parts of an m= line; MediaDescription creates it and forwards its type,
 * port, protocol and formats getters to it.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * The media line: m=&lt;media&gt; &lt;port&gt; &lt;proto&gt; &lt;fmt&gt; ...
 */
public class MediaLine {

	private final MediaDescription.MediaType type;

	private final int port;

	private final String protocol;

	private final String formats;

	MediaLine(MediaDescription.MediaType type, int port, String protocol, String formats) {
		this.type = type;
		this.port = port;
		this.protocol = protocol;
		this.formats = formats;
	}

	MediaDescription.MediaType getType() {
		return type;
	}

	int getPort() {
		return port;
	}

	String getProtocol() {
		return protocol;
	}

	String getFormats() {
		return formats;
	}

	/**
	 * @throws IllegalStateException when the port is out of range, or the transport or the
	 *             formats are missing
	 */
	public final void validate() {
		// Port 0 passes; a null type, a negative port or a port above 65535 fails first.
		if (type == null || port < 0 || port > 65535) {
			throw new IllegalStateException("Bad media line: " + toSdp());
		}
		// Formats made only of spaces count as missing, as does the empty string the parser passes
		// for an m= line with no formats.
		if (protocol == null || protocol.isEmpty() || formats == null || formats.trim().isEmpty()) {
			throw new IllegalStateException("Media line without transport or formats: " + toSdp());
		}
	}

	final String toSdp() {
		// A null type writes an empty media name, so the messages of validate can still print the
		// line.
		return "m=" + (type == null ? "" : type.getName()) + " " + port + " " + protocol + " " + formats + "\r\n";
	}
}
