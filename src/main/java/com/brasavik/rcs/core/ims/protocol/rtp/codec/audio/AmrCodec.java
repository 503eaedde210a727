/*
 * Derives the AMR payload packing from the fmtp parameters once, during construction, and exposes
 * it as a one-element array. AmrWbCodec reuses the same parsing through the protected constructor,
 * passing its own name and clock rate.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.audio;

/**
 * AMR (RFC 4867), whose payload is packed bandwidth-efficient unless octet-align=1 is set.
 */
public class AmrCodec extends AudioCodec {

	/**
	 * The packing of the payload.
	 */
	public enum Mode {
		BANDWIDTH_EFFICIENT, OCTET_ALIGNED;

		public boolean isBandwidthEfficient() {
			return this == BANDWIDTH_EFFICIENT;
		}
	}

	private final Mode[] modes;

	/**
	 * @param settings the fmtp parameters; null when the SDP gave none, which leaves the modes
	 *            unknown
	 */
	public AmrCodec(int payload, String settings) {
		this("AMR", payload, 8000, settings);
	}

	protected AmrCodec(String encoding, int payload, int clockRate, String settings) {
		super(encoding, payload, clockRate, settings);
		// Only a null settings value leaves the modes unknown; an empty string still yields
		// {BANDWIDTH_EFFICIENT}.
		if (settings == null) {
			modes = null;
		} else {
			boolean octetAligned = false;
			for (String param : getFormatParameters()) {
				// Spaces are removed and case is ignored, so "octet-align = 1" and "OCTET-ALIGN=1"
				// both count, while "octet-align=0" keeps bandwidth-efficient packing.
				if (param.replace(" ", "").equalsIgnoreCase("octet-align=1")) {
					octetAligned = true;
				}
			}
			modes = new Mode[] { octetAligned ? Mode.OCTET_ALIGNED : Mode.BANDWIDTH_EFFICIENT };
		}
	}

	/**
	 * @return the packing given by the format parameters, or null when there were none
	 */
	public final Mode[] getModes() {
		return modes;
	}
}
