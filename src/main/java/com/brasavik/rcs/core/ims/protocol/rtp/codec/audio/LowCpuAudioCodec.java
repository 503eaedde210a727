/*
 * Fixes PCMU at payload type 0 and 8000 Hz, with no format parameters.
 */
package com.brasavik.rcs.core.ims.protocol.rtp.codec.audio;

/**
 * The codec that costs least to run: G.711 mu-law (PCMU, static payload type 0).
 */
public class LowCpuAudioCodec extends AudioCodec {

	public LowCpuAudioCodec() {
		super("PCMU", 0);
	}
}
