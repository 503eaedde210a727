/*
 * Holds one b= line, which parse reads and toSdp writes back in the same type:value form.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * A bandwidth line: b=&lt;type&gt;:&lt;kilobits per second&gt;, e.g. b=AS:64.
 */
public class Bandwidth {

	private final String type;

	private final int value;

	public Bandwidth(String type, int value) {
		this.type = type;
		this.value = value;
	}

	public final String getType() {
		return type;
	}

	public final int getValue() {
		return value;
	}

	/**
	 * Every bad input ends as SdpFormatException: without a colon, substring(0, -1) throws, and
	 * "AS:x" fails parseInt. "AS: 64" still passes because the number is trimmed.
	 */
	static Bandwidth parse(String value) throws SdpFormatException {
		int colon = value.indexOf(':');
		try {
			return new Bandwidth(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1).trim()));
		} catch (RuntimeException e) {
			throw new SdpFormatException("Bad bandwidth: " + value);
		}
	}

	final String toSdp() {
		return "b=" + type + ":" + value + "\r\n";
	}
}
