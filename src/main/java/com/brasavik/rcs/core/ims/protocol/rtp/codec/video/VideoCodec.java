/*
 * Gives every video format the 90000 Hz clock; the two-argument constructor is the three-argument
 * one with no format parameters.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.video;

import com.brasavik.rcs.core.ims.protocol.rtp.codec.MediaCodec;

/**
 * A video payload format; the clock rate is 90000 until set.
 */
public class VideoCodec extends MediaCodec {

	public VideoCodec(String encoding, int payload) {
		this(encoding, payload, null);
	}

	public VideoCodec(String encoding, int payload, String settings) {
		super(encoding, payload, 90000, settings);
	}
}
