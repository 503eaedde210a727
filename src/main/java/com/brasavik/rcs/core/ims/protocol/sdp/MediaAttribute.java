/*
 * Holds one a= line as a name and an optional value; parse splits it at the first colon and toSdp
 * writes the same form back.
 */
package com.brasavik.rcs.core.ims.protocol.sdp;

/**
 * An attribute: a=&lt;name&gt; or a=&lt;name&gt;:&lt;value&gt;.
 */
public class MediaAttribute {

	private final String name;

	private final String value;

	/**
	 * @param value null for a property attribute such as "sendonly"
	 */
	public MediaAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}

	static MediaAttribute parse(String text) {
		int colon = text.indexOf(':');
		// Splitting at the first colon keeps any later colons in the value: "rtpmap:96
		// AMR-WB/16000" gives name "rtpmap" and value "96 AMR-WB/16000", while "sendonly" gives a
		// null value.
		return colon < 0 ? new MediaAttribute(text, null) : new MediaAttribute(text.substring(0, colon), text.substring(colon + 1));
	}

	final String toSdp() {
		return "a=" + name + (value == null ? "" : ":" + value) + "\r\n";
	}
}
