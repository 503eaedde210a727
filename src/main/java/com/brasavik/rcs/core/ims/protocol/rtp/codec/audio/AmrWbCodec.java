/*
 * Is AMR at 16000 Hz under the name AMR-WB, with the mode parsing inherited from AmrCodec.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.audio;

/**
 * AMR-WB (RFC 4867), 16 kHz.
 */
public class AmrWbCodec extends AmrCodec {

	public AmrWbCodec(int payload, String settings) {
		super("AMR-WB", payload, 16000, settings);
	}
}
