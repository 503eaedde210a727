/*
 * Fixes AMR-WB at payload type 97 with no fmtp, so its modes are null.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.audio;

/**
 * The codec for the best sound: AMR-WB.
 */
public class HighQualityAudioCodec extends AmrWbCodec {

	public HighQualityAudioCodec() {
		super(97, null);
	}
}
