/*
 * Answers an incoming MMTEL audio INVITE. buildSessionContent picks one codec shared by the local
 * supported list and the offer, then writes an answer SDP naming only that codec. completeSession
 * starts audio toward the offered address and port. When no codec is shared, the INVITE is
 * rejected and no content is returned.
 */
package com.brivavex.rcs.core.ims.service.mmtel;

import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AudioCodec;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sip.SipContent;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.SessionCompletionException;
import com.brasavik.rcs.core.ims.service.SessionPreparationException;
import com.brasavik.rcs.util.Base64Coder;
import com.brasavik.rcs.util.NetworkUtils;
import com.brasavik.rcs.logging.Logger;

import java.security.SecureRandom;
import java.util.List;

public class TerminatingMmtelSession extends MmtelAudioSession {
	/**
	 * Logger
	 */
	private final static Logger log = Logger.forClass(TerminatingMmtelSession.class.getCanonicalName());

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            IMS service
	 * @param invite
	 *            Initial INVITE request
	 */
	public TerminatingMmtelSession(ImsService parent, SipRequest invite) {
		super(parent, invite);
	}

	@Override
	protected final SipContent[] buildSessionContent() throws SessionPreparationException {
		try {
			if (isSecure()) {
				// For secure sessions the remote key is read from the offered audio media here,
				// before the answer is built, and completeSession relies on it already being set.
				setRemoteKey(parseCryptoKey(getRemoteMedia()));
			}
			List<AudioCodec> offer = getOfferedCodecs();
			// Find a common codec
			AudioCodec codec = selectCommonCodec(getSupportedCodecs(), offer);
			if (codec == null) {
				log.debug();
				// No common codec found
				rejectSession(getDialogPath().getInvite());
				// After rejecting, the error goes through handleError and null is returned instead
				// of SDP content.
				handleError(new MMTelException());
				return null;
			} else {
				// Set the selected codec
				setSelectedCodec(codec);
			}

			int localRtpPort = NetworkUtils.getFreePort(getImsService().getImsModule().getRtpSettings().getPort());
			setLocalRtpPort(localRtpPort);
			initDreamAudio(localRtpPort);

			StringBuilder sdp = new StringBuilder();
			sdp.append("v=0\r\n");
			sdp.append("s=-\r\n");
			sdp.append("t=0 0\r\n");

			if (isSecure()) {
				// The m= line carries only the chosen payload type, with RTP/SAVP and a crypto
				// line holding a new Base64 local key when secure, RTP/AVP otherwise.
				sdp.append("m=audio ").append(localRtpPort).append(" RTP/SAVP ").append(codec.getPayload()).append("\r\n");
				final byte[] staleDetectionKey = startStaleCheck();
				sdp.append("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + new String(Base64Coder.encode(staleDetectionKey))).append("\r\n");
			} else {
				sdp.append("m=audio ").append(localRtpPort).append(" RTP/AVP ").append(codec.getPayload()).append("\r\n");
			}

			// The rtpmap value is payload, encoding and clock rate, plus encoding parameters when
			// present; for payload 0, PCMU and 8000 with none, it reads a=rtpmap:0 PCMU/8000.
			String s = codec.getEncodingParameters() == null ? "" : "/" + codec.getEncodingParameters();
			sdp.append("a=rtpmap:").append(codec.getPayload()).append(" ").append(codec.getEncoding()).append('/').append(codec.getClockRate()).append(s)
					.append("\r\n");

			// Only the first format parameter of the codec is written as fmtp.
			if ((codec.getFormatParameters()).length != 0) {
				sdp.append("a=fmtp:").append(codec.getPayload()).append(" ").append(codec.getFormatParameters()[0]).append("\r\n");
			}

			String ex = getAudioSdp();
			if (ex != null) {
				sdp.append(ex);
			}

			return SipContent.createSdpContent(sdp.toString());
		} catch (Exception e) {
			log.logError("Error while preparing media: " + e.getMessage(), e);
			throw new SessionPreparationException("Error while preparing session: " + e.getMessage(), e);
		}
	}

	@Override
	protected final void completeSession() throws SessionCompletionException {
		super.completeSession();
		try {
			final MediaDescription description = getRemoteMedia();
			startAudio(description.getConnection().getAddress(), description.getPort(), getSelectedCodec());
		} catch (Exception e) {
			log.logError("Error while completing session: " + e.getMessage(), e);
			throw new SessionCompletionException("Error while completing session: " + e.getMessage(), e);
		}
	}

	/**
	 * Find a codec which matches the supported list
	 * 
	 * @param supported
	 *            List of supported codecs
	 * @param offered
	 *            List of offered codecs
	 * @return Selected codec
	 */
	private static AudioCodec selectCommonCodec(List<AudioCodec> supported,
			List<AudioCodec> offered) {
		// Compare the list of codecs
		for (AudioCodec sup : supported) {
			for (AudioCodec off : offered) {

				// Supported codecs lead the search, so local order wins: with supported A then B
				// and offered B then A, A is tried against B, then against A, and the first
				// non-null match result is returned.
				AudioCodec c = (AudioCodec) sup.match(off);
				if (c != null) {
					// Common codec found
					return c;
				}
			}
		}
		return null;
	}

	private byte[] startStaleCheck() {
		// Thirty random bytes become the local key via setLocalKey and are returned for the crypto
		// line.
		byte[] random = new byte[30];
		new SecureRandom().nextBytes(random);
		setLocalKey(random);
		return random;
	}

}
