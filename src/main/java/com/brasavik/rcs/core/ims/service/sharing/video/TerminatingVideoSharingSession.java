/*
 * A received video share whose answer SDP is filled in by setLocalSdp before acceptance; the
 * static helpers give the receiving side a codec and the QCIF size without needing a session.
 */
package com.brasavik.rcs.core.ims.service.sharing.video;

import com.brasavik.rcs.core.ims.protocol.rtp.CodecManager;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.video.VideoCodec;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.sharing.SharingService;

import java.util.List;

/**
 * A video sharing session the other side offers; it is answered with the SDP the media side
 * builds (setLocalSdp) once the user accepts.
 */
public class TerminatingVideoSharingSession extends VideoSharingSession {

	/**
	 * Size of the video received, QCIF as video share plays it
	 */
	private static final int VIDEO_WIDTH = 176;

	private static final int VIDEO_HEIGHT = 144;

	public TerminatingVideoSharingSession(SharingService parent, SipRequest invite) {
		super(parent, invite);
	}

	/**
	 * @param sdp the answer: the video this side receives
	 */
	public final void setLocalSdp(String sdp) {
		// Must run before accepting, or buildSessionContent throws for lack of media.
		setMediaSdp(sdp);
	}

	/**
	 * @return the encoding of the video codec received first
	 */
	public static String getCodec() {
		List<VideoCodec> codecs = CodecManager.getSupportedVideoCodecs();
		// Takes the first entry of CodecManager's supported list, or null when that list is empty.
		return codecs.isEmpty() ? null : codecs.get(0).getEncoding();
	}

	public static int getVideoWidth() {
		return VIDEO_WIDTH;
	}

	public static int getVideoHeight() {
		return VIDEO_HEIGHT;
	}
}
