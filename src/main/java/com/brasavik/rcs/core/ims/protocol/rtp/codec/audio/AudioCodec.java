/*
 * Gives audio formats a default 8000 Hz clock and no format parameters through the public
 * constructor; subclasses pass their own rate and settings through the protected one.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.audio;

import com.brasavik.rcs.core.ims.protocol.rtp.codec.MediaCodec;

/**
 * An audio payload format; the clock rate is 8000 until set.
 */
public class AudioCodec extends MediaCodec {

	public AudioCodec(String encoding, int payload) {
		this(encoding, payload, 8000, null);
	}

	protected AudioCodec(String encoding, int payload, int clockRate, String settings) {
		super(encoding, payload, clockRate, settings);
	}
}
