/*
 * Supplies the codec lists the engine offers and turns an encoding name into the matching codec
 * object. getSupportedAudioCodecs and getSupportedVideoCodecs build a fresh mutable list on every
 * call, so a caller may reorder or trim its copy. createCodec maps an encoding name from an
 * rtpmap, with its payload type and fmtp value, to a MediaCodec subclass. getCodec does the same
 * with no payload type and no parameters.
 */
package com.brasavik.rcs.core.ims.protocol.rtp;

import com.brasavik.rcs.core.ims.protocol.rtp.codec.MediaCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AmrCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AmrWbCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AudioCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.HighCompressionAudioCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.HighQualityAudioCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.LowCpuAudioCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.video.VideoCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The codecs the media engine plays: AMR-WB, AMR, G.711 (PCMU, PCMA) and Opus for audio, H.264
 * and VP8 for video.
 */
public final class CodecManager {

	private CodecManager() {
	}

	/**
	 * @return the audio codecs offered by default, best first
	 */
	public static List<AudioCodec> getSupportedAudioCodecs() {
		// Audio order is AMR-WB (payload 97, 16000 Hz), AMR (96, 8000 Hz), then PCMU (0, 8000 Hz);
		// both AMR entries carry no format parameters, so their modes stay null.
		return new ArrayList<AudioCodec>(Arrays.<AudioCodec> asList(new HighQualityAudioCodec(),
				new HighCompressionAudioCodec(), new LowCpuAudioCodec()));
	}

	/**
	 * @return the video codecs offered by default, best first
	 */
	public static List<VideoCodec> getSupportedVideoCodecs() {
		// H264 takes payload type 96 with its fmtp value and VP8 takes 97 with none; both get the
		// 90000 Hz video clock from VideoCodec.
		return new ArrayList<VideoCodec>(Arrays.asList(
				new VideoCodec("H264", 96, "profile-level-id=42e01f;packetization-mode=1"),
				new VideoCodec("VP8", 97)));
	}

	/**
	 * @return a codec of that encoding with no payload type or format parameters yet, or null
	 *         when the engine does not play it
	 */
	public static MediaCodec getCodec(String encoding) {
		// The -1 payload type stays until setPayload is called; a description built from the codec
		// as it is would write -1 in its m= line and rtpmap.
		return createCodec(encoding, -1, null);
	}

	/**
	 * @param settings the format parameters (the fmtp value without its payload type), or null
	 * @return the codec, or null when the engine does not play that encoding
	 */
	public static MediaCodec createCodec(String encoding, int payload, String settings) {
		// Names compare without regard to case, and a null encoding matches no branch, so it falls
		// through to null. AMR and AMR-WB store their fixed upper-case name, while the other
		// branches keep the caller's spelling: "opus" with payload 111 gives the rtpmap "111
		// opus/48000".
		if ("AMR".equalsIgnoreCase(encoding)) {
			return new AmrCodec(payload, settings);
		} else if ("AMR-WB".equalsIgnoreCase(encoding)) {
			return new AmrWbCodec(payload, settings);
		} else if ("PCMU".equalsIgnoreCase(encoding) || "PCMA".equalsIgnoreCase(encoding)) {
			return new AudioCodec(encoding, payload);
		} else if ("OPUS".equalsIgnoreCase(encoding)) {
			// The 8000 Hz default of AudioCodec is replaced right after construction; settings are
			// dropped for Opus, as they are for PCMU and PCMA.
			AudioCodec opus = new AudioCodec(encoding, payload);
			opus.setClockRate(48000);
			return opus;
		} else if ("H264".equalsIgnoreCase(encoding) || "VP8".equalsIgnoreCase(encoding)) {
			return new VideoCodec(encoding, payload, settings);
		}
		return null;
	}
}
