/*
 * Builds the SDP offer for an outgoing MMTEL audio call and starts the audio once the call is
 * answered. buildSessionContent picks a local RTP port, creates a local key when the configuration
 * asks for SecureRTP, and offers every supported codec. completeSession then hands the answered
 * media's address, port and selected codec to startAudio.
 */
package com.brivavex.rcs.core.ims.service.mmtel;

import android.annotation.SuppressLint;

import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AudioCodec;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaAttribute;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sip.SipContent;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.SessionCompletionException;
import com.brasavik.rcs.core.ims.service.SessionPreparationException;
import com.brasavik.rcs.util.Base64Coder;
import com.brasavik.rcs.util.NetworkUtils;
import com.brasavik.rcs.logging.Logger;

import java.security.SecureRandom;
import java.util.List;

public class OriginatingMmtelSession extends MmtelAudioSession {
	/**
	 * Logger
	 */
	private final static Logger log = Logger.forClass(OriginatingMmtelSession.class.getCanonicalName());

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            IMS service
	 * @param callId
	 *            Call ID
	 */
	public OriginatingMmtelSession(ImsService parent, String callId) {
		super(parent, callId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final SipContent[] buildSessionContent() throws SessionPreparationException {
		try {
			// Build SDP proposal
			List<AudioCodec> sup = getSupportedCodecs();

			// The port comes from NetworkUtils.getFreePort, based on the configured RTP port, and
			// is stored and used to set up the audio engine before the SDP names it.
			int localRtpPort = NetworkUtils.getFreePort(getImsService().getImsModule().getRtpSettings().getPort());

			// The key stays null unless the configuration selects SecureRTP; buildAudioSdp reads
			// it only when isSecure() is true.
			byte[] staleDetectionKey = null;
			if (getConfiguration().getTransportRtp() == ImsConfiguration.TransportRtp.SecureRTP) {
				staleDetectionKey = startStaleCheck();
			}
			setLocalRtpPort(localRtpPort);
			initDreamAudio(localRtpPort);

			StringBuilder sdp = new StringBuilder();
			sdp.append("v=0\r\n");
			sdp.append("s=-\r\n");
			sdp.append("t=0 0\r\n");

			// All supported codecs go into one m= line in list order.
			sdp.append(buildAudioSdp(localRtpPort, sup, staleDetectionKey));

			String extra = getAudioSdp();
			if (extra != null) {
				sdp.append(extra);
			}

			return SipContent.createSdpContent(sdp.toString());
		} catch (Exception e) {
			log.logError("Error while preparing session: " + e.getMessage(), e);
			throw new SessionPreparationException("Error while.preparing MMTtelSession: " + e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void completeSession() throws SessionCompletionException {
		// The parent completion runs first; MmtelSession.completeSession applies the remote SDP
		// for the initiator, taking the first codec the answer lists.
		super.completeSession();
		try {
			final MediaDescription description = getRemoteMedia();
			final String remoteHost = description.getConnection().getAddress();
			final int remoteRtpPort = description.getPort();
			if(isSecure()) {
				// Secure calls take the remote key from the answered audio media before audio
				// starts.
				setRemoteKey(parseCryptoKey(getRemoteMedia()));
			}
			startAudio(remoteHost, remoteRtpPort, getSelectedCodec());
		} catch (Exception e) {
			log.logError("Error while completing session: " + e.getMessage(), e);
			throw new SessionCompletionException("Error while completing session: " + e.getMessage(), e);
		}
	}

	private String buildAudioSdp(int localRtpPort, List<?> sup, byte[] staleDetectionKey) {
		MediaDescription audio;
		if (isSecure()) {
			// Secure offers use RTP/SAVP with one crypto attribute whose inline value is the
			// Base64 form of the local key; plain offers use RTP/AVP.
			audio = new MediaDescription(MediaDescription.MediaType.AUDIO, localRtpPort, "RTP/SAVP", (List) sup);
			String k = new String(Base64Coder.encode(staleDetectionKey));
			audio.addAttribute(new MediaAttribute("crypto", "1 AES_CM_128_HMAC_SHA1_80" + " " + "inline:" + k));
		} else {
			audio = new MediaDescription(MediaDescription.MediaType.AUDIO, localRtpPort, "RTP/AVP", (List) sup);
		}
		return audio.toSdp();
	}

	@SuppressLint("TrulyRandom")
	private byte[] startStaleCheck() {
		// Thirty random bytes are kept as the local key through setLocalKey and returned for the
		// offer.
		byte[] random = new byte[30];
		new SecureRandom().nextBytes(random);
		setLocalKey(random);
		return random;
	}

}
