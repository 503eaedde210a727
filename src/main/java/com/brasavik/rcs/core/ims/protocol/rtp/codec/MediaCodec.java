/*
 * Holds one RTP payload format in the form MediaDescription writes it out. Name, payload type and
 * clock rate go into the rtpmap, the encoding parameters follow after a slash, and the format
 * parameters go into the fmtp. Settings are split once in the constructor and cannot be replaced
 * afterwards, while payload type, clock rate and encoding parameters can still be set. match pairs
 * two codecs by name and clock rate alone.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * An RTP payload format: encoding name, payload type, clock rate, encoding parameters (e.g.
 * channels) and format parameters (the fmtp of RFC 4566).
 */
public class MediaCodec {

	private final String encoding;

	private int payload;

	private int clockRate;

	private String encodingParameters;

	private final String[] formatParameters;

	/**
	 * @param settings format parameters separated by ';', or null
	 */
	protected MediaCodec(String encoding, int payload, int clockRate, String settings) {
		this.encoding = encoding;
		this.payload = payload;
		this.clockRate = clockRate;
		this.formatParameters = splitSettings(settings);
	}

	/**
	 * Splits on ';', trims each piece and drops the empty ones, so " a=1; ;b=2;" gives {"a=1",
	 * "b=2"}, and null or "" gives an empty array, never null.
	 */
	private static String[] splitSettings(String settings) {
		List<String> params = new ArrayList<String>();
		if (settings != null) {
			for (String param : settings.split(";")) {
				if (!param.trim().isEmpty()) {
					params.add(param.trim());
				}
			}
		}
		return params.toArray(new String[params.size()]);
	}

	public final String getName() {
		return encoding;
	}

	public final String getEncoding() {
		return encoding;
	}

	public final int getPayload() {
		return payload;
	}

	public final int getPayloadType() {
		return payload;
	}

	public final void setPayload(int payload) {
		this.payload = payload;
	}

	public final int getClockRate() {
		return clockRate;
	}

	public final void setClockRate(int clockRate) {
		this.clockRate = clockRate;
	}

	/**
	 * @return what follows the clock rate in the rtpmap, e.g. "1" channel, or null
	 */
	public final String getEncodingParameters() {
		return encodingParameters;
	}

	public final void setEncodingParameters(String encodingParameters) {
		this.encodingParameters = encodingParameters;
	}

	/**
	 * @return the format parameters, an empty array when there are none
	 */
	public final String[] getFormatParameters() {
		// Returns the array itself, not a copy, so writing to one of its slots changes this codec.
		return formatParameters;
	}

	/**
	 * @return the other codec when both have the same encoding (compared without regard to
	 *         case) and clock rate, else null
	 */
	public final MediaCodec match(MediaCodec other) {
		// Payload type and parameters are not compared: AMR/8000 with payload 96 and "amr"/8000
		// with payload 97 match, and the result is the other codec with its own payload type.
		if (other != null && encoding.equalsIgnoreCase(other.encoding) && clockRate == other.clockRate) {
			return other;
		}
		return null;
	}

	@Override
	public String toString() {
		// Gives e.g. "96 AMR/8000"; encoding parameters and format parameters are left out.
		return payload + " " + encoding + "/" + clockRate;
	}
}
