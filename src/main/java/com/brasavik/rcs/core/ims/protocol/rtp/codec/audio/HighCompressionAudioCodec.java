/*
 * Fixes AMR at dynamic payload type 96 with no fmtp, so its modes are null.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.audio;

/**
 * The codec for the smallest bit rate: AMR.
 */
public class HighCompressionAudioCodec extends AmrCodec {

	public HighCompressionAudioCodec() {
		super(96, null);
	}
}
