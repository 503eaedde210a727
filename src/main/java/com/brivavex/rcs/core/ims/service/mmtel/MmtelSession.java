package com.brivavex.rcs.core.ims.service.mmtel;

import com.brasavik.rcs.core.ims.protocol.rtp.CodecManager;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.MediaCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AudioCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.video.VideoCodec;
import com.brasavik.rcs.core.ims.protocol.sdp.ConnectionInfo;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaAttribute;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.SdpFormatException;
import com.brasavik.rcs.core.ims.protocol.sdp.SdpParser;
import com.brasavik.rcs.core.ims.protocol.sdp.SessionDescription;
import com.brasavik.rcs.core.ims.protocol.sip.SipContent;
import com.brasavik.rcs.core.ims.protocol.sip.SipMessage;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.ImsSessionListener;
import com.brasavik.rcs.core.ims.service.SessionState;
import com.brasavik.rcs.core.ims.service.SessionCompletionException;
import com.brasavik.rcs.core.ims.service.SessionPreparationException;
import com.brasavik.rcs.logging.Logger;

import de.norraren.dreamstream.DreamStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract IMS MMTEL session
 * 
 */
public abstract class MmtelSession extends ImsServiceSession {

	/**
	 * Logger
	 */
	private final static Logger log = Logger.forClass(MmtelSession.class.getCanonicalName());

	/**
	 * Audio media
	 */
	private MediaDescription audioMedia;

	/**
	 * Audio media
	 */
	private MediaDescription remoteAudioMedia;

	/**
	 * Audio media
	 */
	private MediaDescription localAudioMedia;

	/**
	 * Proposed video media from a received update; set by storeMedia when pending, and consumed by
	 * prepareSessionContent.
	 */
	private MediaDescription pendingAudioMedia;

	/**
	 * Selected audio codec
	 */
	private AudioCodec selectedCodec;

	/**
	 * Offered audio codecs
	 */
	private List<AudioCodec> offeredCodecs;

	/**
	 * Local media
	 */
	private MediaDescription localMedia;

	/**
	 * Local media
	 */
	private MediaDescription localMediaCopy;

	/**
	 * Remote media
	 */
	private MediaDescription remoteMedia;

	/**
	 * Supported codecs
	 */
	private List<AudioCodec> supportedCodecs = CodecManager.getSupportedAudioCodecs();

	/**
	 * Hold state
	 */
	private int holdState = 0;

	/**
	 * Additional parameters
	 */
	private ConcurrentHashMap<String, String> parameters = new ConcurrentHashMap<String, String>();

	/**
	 * Proposed audio media from a received update; set by storeMedia when pending, and merged into
	 * localMediaCopy when answering.
	 */
	private MediaDescription pendingMedia;

	/**
	 * The session ran (onSessionStarted was told)
	 */
	private volatile boolean established;

	/**
	 * The listeners were told how the session ended
	 */
	private volatile boolean endNotified;

	/**
	 * Created object with incoming session
	 * 
	 * @param parent
	 *            IMS service
	 * @param incomingSession
	 *            Incoming INVITE
	 */
	public MmtelSession(ImsService parent, SipRequest incomingSession) {
		super(parent, incomingSession);

		// Parse media
		applySdp(getRemoteSdp(), false);
		// The WebRTC flag is read from the INVITE's Contact feature tags, and is refreshed on
		// every SIP response.
		updateWebRtcFlag((SipMessage) incomingSession);
	}

	/**
	 * Created object with outgoing session
	 * 
	 * @param parent
	 *            IMS service
	 * @param callId
	 *            Call ID
	 */
	public MmtelSession(ImsService parent, String callId) {
		super(parent, callId);
	}

	public final void setListener(MmtelEventListener listener) {
		super.addListener(listener);
	}

	/**
	 * @return the SDP the other side offers in the update being received
	 */
	public final String getOfferedSdp() {
		return getProposalSdp();
	}

	/**
	 * @return SDP of the audio media
	 */
	public final String getAudioSdp() {
		return audioMedia == null ? null : audioMedia.toSdp();
	}

	/**
	 * @param sdp
	 *            SDP of the audio media
	 */
	public final void setAudioSdp(String sdp) {
		if (sdp == null) {
			audioMedia = null;
		} else {
			audioMedia = SdpParser.parseMedia(sdp);
		}
	}

	/**
	 * @return SDP of the audio media
	 */
	public final String getRemoteAudioSdp() {
		return remoteAudioMedia == null ? null : remoteAudioMedia.toSdp();
	}

	/**
	 * @param sdp
	 *            SDP of the local audio media
	 */
	public final void setLocalAudioSdp(String sdp) {
		if (sdp == null) {
			localAudioMedia = null;
		} else {
			localAudioMedia = SdpParser.parseMedia(sdp);
		}
	}

	/**
	 * Get the SDP of the pending audio media
	 * 
	 * @return SDP
	 */
	public final String getPendingAudioSdp() {
		return pendingAudioMedia == null ? null : pendingAudioMedia.toSdp();
	}

	/**
	 * @return the selectedCodec
	 */
	protected final AudioCodec getSelectedCodec() {
		return selectedCodec;
	}

	/**
	 * @param selectedCodec
	 *            the selected codec
	 */
	protected final void setSelectedCodec(AudioCodec selectedCodec) {
		this.selectedCodec = selectedCodec;
	}

	/**
	 * @return the offeredCodec
	 */
	protected final List<AudioCodec> getOfferedCodecs() {
		return offeredCodecs;
	}

	/**
	 * Get the ordered list of supported audio codecs
	 * 
	 * @return List
	 */
	public final List<AudioCodec> getSupportedCodecs() {
		return supportedCodecs;
	}

	/**
	 * Set the supported media codecs
	 * 
	 * @param codecs
	 *            List of codecs
	 */
	public final void setSupportedCodecs(AudioCodec... codecs) {
		this.supportedCodecs = Arrays.asList(codecs);
	}

	/**
	 * @return the local media
	 */
	public final MediaDescription getLocalMedia() {
		return localMedia;
	}

	/**
	 * @return the remote media
	 */
	public final MediaDescription getRemoteMedia() {
		return remoteMedia;
	}

	/**
	 * Set additional parameter
	 * 
	 * @param name
	 *            Parameter name
	 * @param value
	 *            Parameter value
	 */
	public final void putParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * Get additional parameter
	 * 
	 * @param name
	 *            Parameter name
	 * @return Parameter value
	 */
	public final String getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * The call is established
	 */
	public abstract boolean isConnected();

	/**
	 * @return the hold state: 0 unknown, 1 hold requested, 2 on hold, 3 resume requested, 4 connected
	 */
	public final int getHoldState() {
		return holdState;
	}

	/**
	 * Enable or disable the media
	 * 
	 */
	public abstract void setMediaEnabled(boolean sendMedia);

	/**
	 * @return the value last given to setMediaEnabled
	 */
	public abstract boolean isMuted();

	/**
	 * This method checks if holding a call is allowed
	 * 
	 * @return true if allowed
	 */
	public abstract boolean isHoldAllowed();

	/**
	 * Put the call on hold
	 */
	public final void holdCall() {
		// Only a connected (4) or unknown (0) call may be put on hold; this throws for 1, 2 and 3.
		if (holdState != 4 && holdState != 0)
			throw new IllegalStateException("Call hold state needs to be CALL_CONNECTED or CALL_UNKNOWN ");

		// State 1 becomes 2 once the remote side completes the update, or falls back to 4 through
		// updateHoldState(false).
		holdState = 1;
		SessionDescription sdp = new SessionDescription();
		if (localMedia != null) {
			sdp.addMedia(new MediaDescription(localMedia));
		}

		if (audioMedia != null) {
			sdp.addMedia(new MediaDescription(audioMedia));
		}
		// The SDP holds both the audio (localMedia) and the video (audioMedia) stream, so both are
		// marked held.
		sdp.hold();

		// Re-INVITE the remote party
		setUpdateSdp(sdp.toSdp());

		sendUpdate();
	}

	/**
	 * Resume a call on hold
	 */
	public final void resumeCall() {
		// Only a held call (state 2) can be resumed; state 3 then becomes 4 once the update
		// completes.
		if (holdState != 2)
			throw new IllegalStateException("Call hold state needs to be CALL_HOLD");

		holdState = 3;

		SessionDescription sdp = new SessionDescription();
		if (localMedia != null) {
			sdp.addMedia(new MediaDescription(localMedia));
		}
		if (audioMedia != null) {
			sdp.addMedia(new MediaDescription(audioMedia));
		}
		sdp.resume();

		// Re-INVITE the remote party
		setUpdateSdp(sdp.toSdp());

		sendUpdate();
	}

	@Override
	protected final void onStart() {
		log.debug();
		onStarted();
		// Unless the other side or an error ended it, this side did
		if (!endNotified) {
			endNotified = true;
			if (established) {
				notifyListeners(new Notice() {
					@Override
					public void tell(MmtelEventListener listener) {
						listener.onSessionTerminated();
					}
				});
			} else {
				notifyListeners(new Notice() {
					@Override
					public void tell(MmtelEventListener listener) {
						listener.onSessionAborted();
					}
				});
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void applyProposal() {
		applySdp(getProposalSdp(), true);
		notifyListeners(new Notice() {
			@Override
			public void tell(MmtelEventListener listener) {
				listener.onUpdateReceived();
			}
		});
	}

	@Override
	protected final void onAccepted() {
		notifyListeners(new Notice() {
			@Override
			public void tell(MmtelEventListener listener) {
				listener.onSessionAccepted();
			}
		});
	}

	@Override
	protected final void onEstablished() {
		established = true;
		notifyListeners(new Notice() {
			@Override
			public void tell(MmtelEventListener listener) {
				listener.onSessionStarted();
			}
		});
	}

	@Override
	protected final void onUpdating() {
		notifyListeners(new Notice() {
			@Override
			public void tell(MmtelEventListener listener) {
				listener.onSessionUpdating();
			}
		});
	}

	@Override
	protected final void onUpdateFailed(final int code, final String reason) {
		// A failed update returns the hold state to its previous stable value: 1 to 4, 3 to 2.
		updateHoldState(false);
		notifyListeners(new Notice() {
			@Override
			public void tell(MmtelEventListener listener) {
				listener.onSessionUpdateFailed(code, reason);
			}
		});
	}

	/**
	 * A SIP status code refusing the INVITE is a start failure; any other error before the
	 * session runs is a start error.
	 */
	@Override
	protected final void onError(final ImsServiceSessionException error) {
		if (endNotified) {
			return;
		}
		endNotified = true;
		final int code = error.getErrorCode();
		if (getSessionState() == SessionState.RUNNING) {
			notifyListeners(new Notice() {
				@Override
				public void tell(MmtelEventListener listener) {
					listener.onSessionTerminatedWithError(error);
				}
			});
		} else if (code >= 100) {
			notifyListeners(new Notice() {
				@Override
				public void tell(MmtelEventListener listener) {
					listener.onSessionStartFailed(code, error.getMessage());
				}
			});
		} else {
			notifyListeners(new Notice() {
				@Override
				public void tell(MmtelEventListener listener) {
					listener.onSessionStartError(error);
				}
			});
		}
	}

	@Override
	protected final void onTerminatedByRemote() {
		if (endNotified) {
			return;
		}
		endNotified = true;
		if (getSessionState() == SessionState.RUNNING) {
			notifyListeners(new Notice() {
				@Override
				public void tell(MmtelEventListener listener) {
					listener.onSessionTerminatedByRemote();
				}
			});
		} else {
			notifyListeners(new Notice() {
				@Override
				public void tell(MmtelEventListener listener) {
					listener.onSessionAbortedByRemote();
				}
			});
		}
	}

	/**
	 * An event of the session, told to each of its MMTEL listeners
	 */
	private interface Notice {
		void tell(MmtelEventListener listener);
	}

	private void notifyListeners(Notice notice) {
		for (ImsSessionListener listener : getListeners()) {
			if (listener instanceof MmtelEventListener) {
				try {
					notice.tell((MmtelEventListener) listener);
				} catch (Exception e) {
					log.logError("Error while notifying a session listener", e);
				}
			}
		}
	}

	protected abstract void onStarted();

	/**
	 * Prepare the content of a session update
	 */
	@Override
	protected final SipContent[] prepareSessionContent() throws SessionPreparationException {
		// When this side sent the update, the content prepared in holdCall or resumeCall is reused
		// unchanged.
		if(isUpdateInitiator()) return getUpdateContent();

		try {
			final SessionDescription remoteSdp = SdpParser.parse(getProposalSdp());
			final SessionDescription sdp = new SessionDescription();
			// The answer copies the proposal's origin line.
			sdp.setOrigin(remoteSdp.getOrigin());
			if(pendingMedia != null) {
				// localMediaCopy is reset to null in updateLocalMedia, so each answer cycle starts
				// again from the current localMedia.
				if(localMediaCopy == null) {
					localMediaCopy = new MediaDescription(localMedia);
				}
				localMediaCopy.update(pendingMedia);
				sdp.addMedia(localMediaCopy);
			}

			// Video is answered only when the proposal carried video; the first time, the local
			// video is copied from audioMedia. Without any local video the offered stream is
			// declined with port 0.
			if(pendingAudioMedia != null) {
				if(localAudioMedia == null && audioMedia == null) {
					List declined = parseCodecs(pendingAudioMedia);
					sdp.addMedia(new MediaDescription(pendingAudioMedia.getType(), 0, pendingAudioMedia.getProtocol(), declined, pendingAudioMedia.getAttributes()));
				} else {
					if(localAudioMedia == null) {
						localAudioMedia = new MediaDescription(audioMedia);
					}
					localAudioMedia.update(pendingAudioMedia);
					sdp.addMedia(localAudioMedia);
				}
			}
			setUpdateAnswerSdp(sdp.toSdp());
			return getUpdateAnswerContent();
		} catch (SdpFormatException e) {
			throw new SessionPreparationException("Invalid proposal SDP", e);
		}
	}

	@Override
	protected void completeSession() throws SessionCompletionException {
		super.completeSession();

		final String sdp = getLocalSdp();
		updateMediaFromSdp(sdp);
		if(isInitiator()) {
			// Only the initiator selects a codec from the remote SDP; for the callee the codec was
			// chosen when its answer was built.
			applySdp(getRemoteSdp(), false);
		}
		// This reduces localMedia to the one selected codec, so any later re-INVITE offers only
		// that codec.
		updateLocalMedia();
	}

	@Override
	protected void completeSessionUpdate() throws SessionCompletionException {
		super.completeSessionUpdate();

		final String sdp = getLocalSdp();
		updateMediaFromSdp(sdp);
		try {
			if(isUpdateInitiator()) {
				SessionDescription remote = SdpParser.parse(getRemoteSdp());
				// The remote answer replaces the stored remote media; an answer to our own hold or
				// resume moves the hold state forward.
				storeMedia(remote, false);

				updateHoldState(true);
			}
			updateLocalMedia();
		} catch(Exception e) {
			log.logError("Error while completing session update: " + e.getMessage(), e);
			throw new SessionCompletionException("Error while completing update: " + e.getMessage(), e);
		}
		notifyListeners(new Notice() {
			@Override
			public void tell(MmtelEventListener listener) {
				listener.onSessionUpdated();
			}
		});
	}

	@Override
	protected final void onUpdateSent() throws SessionPreparationException {
		// The hold state stays requested until the remote answer or a failure of the update
		// settles it.
	}

	@Override
	protected final void onSipMessage(SipResponse message) {
		updateWebRtcFlag((SipMessage) message);
	}

	private static List<?> parseCodecs(MediaDescription rtpLine) {
		List<?> codecs = null;
		String[] codecTypes = rtpLine.getFormats().split(" ");

		final MediaCodec[] audioCodecs;
		if (rtpLine.isAudio()) {
			// The array's runtime type decides which codec class a fallback entry gets; media that
			// is neither audio nor video yields null.
			audioCodecs = new AudioCodec[codecTypes.length];
		} else if (rtpLine.isVideo()) {
			audioCodecs = new VideoCodec[codecTypes.length];
		} else {
			return null;
		}

		for (int i = 0; i < codecTypes.length; i++) {
			// A format token that is not a number throws NumberFormatException out of this method.
			int id = Integer.parseInt(codecTypes[i]);
			final int sampleRate;
			final String encoding;
			final String bitrate;
			// Payload types below 96 are static RTP/AVP types, taken from the tables below;
			// dynamic types need an rtpmap attribute.
			if (id < 96) {
				encoding = getEncodingName(id);
				sampleRate = getClockRate(id);
				bitrate = null;
			} else {
				String rtpMap = rtpLine.getFormatAttribute("rtpmap", codecTypes[i]).getValue();

				// This skips "<pt> ". For example, "96 AMR-WB/16000/1" gives encoding AMR-WB, rate
				// 16000 and parameters "1".
				String codec = rtpMap.substring(codecTypes[i].length() + 1);
				int p = codec.indexOf('/');
				encoding = codec.substring(0, p);

				int p2 = codec.indexOf('/', p + 1);
				if (p2 >= 0) {
					sampleRate = Integer.parseInt(codec.substring(p + 1, p2));
					bitrate = codec.substring(p2 + 1);
				} else {
					sampleRate = Integer.parseInt(codec.substring(p + 1));
					bitrate = null;
				}
			}

			// Get settings
			MediaAttribute fmtpAttr = rtpLine.getFormatAttribute("fmtp", codecTypes[i]);
			if (fmtpAttr == null) {
				audioCodecs[i] = (MediaCodec) CodecManager.getCodec(encoding);
			} else {
				// This drops the "<pt> " prefix of the fmtp value and keeps only its parameters.
				String settings = fmtpAttr.getValue().substring(fmtpAttr.getValue().indexOf(' ') + 1);
				audioCodecs[i] = (MediaCodec) CodecManager.createCodec(encoding, id, settings);
			}

			// When CodecManager knows no codec for the encoding, a plain codec is built so the
			// list stays complete and in offer order.
			if (audioCodecs[i] == null) {
				if (rtpLine.isAudio()) {
					audioCodecs[i] = new AudioCodec(encoding, id);
				} else {
					audioCodecs[i] = new VideoCodec(encoding, id);
				}
			}

			// The values from the SDP overwrite whatever the codec manager set.
			audioCodecs[i].setPayload(id);
			audioCodecs[i].setClockRate(sampleRate);
			audioCodecs[i].setEncodingParameters(bitrate);
		}

		codecs = Arrays.asList(audioCodecs);

		return codecs;
	}

	/**
	 * Store whether the remote party is a WebRTC client
	 */
	private void updateWebRtcFlag(SipMessage message) {
		putParameter("isWebRTCClient", Boolean.toString(message.getStackMessage().getContact().getFeatureTags().hasTag("+g.jibe.webrtc")));
	}

	private void updateMediaFromSdp(final String sdp) {
		try {
			SessionDescription remote = SdpParser.parse(sdp);
			for (MediaDescription media : remote.getMediaDescriptions()) {
				if (media.isAudio()) {
					// Despite the field names, audio goes to localMedia and video to audioMedia;
					// storeMedia follows the same mapping.
					localMedia = media;
				} else if (media.isVideo()) {
					audioMedia = media;
				}
			}
		} catch (SdpFormatException e) {
			log.logError("Unable to parse SDP", e);
		}
	}

	/**
	 * Parse the SDP, select the codec and store the media
	 */
	private void applySdp(String parent, boolean b) {
		try {
			final SessionDescription sdp = SdpParser.parse(parent);

			selectCodec(sdp);

			storeMedia(sdp, b);
		} catch (SdpFormatException e) {
			log.logError("Unable to parse SDP", e);
		}
	}

	private void updateLocalMedia() {
		if (selectedCodec == null) {
			log.warn("Trying to update local media, but no audio format selected!");
		} else if (localMedia == null) {
			log.warn("Trying to update local media, but no local audio media available! Stopping session!");
			// Without local audio media no call can be set up, so the session is ended.
			terminateSession();
		} else {
			List list = new ArrayList<>();
			list.add(selectedCodec);
			// The rebuilt description keeps the type, port, protocol and attributes, but only the
			// selected codec.
			localMedia = new MediaDescription(localMedia.getType(), localMedia.getPort(), localMedia.getProtocol(), list, localMedia.getAttributes());
			localMediaCopy = null;
		}
	}

	/**
	 * @param remote
	 * @param pending
	 */
	private void storeMedia(SessionDescription remote, boolean pending) {
		if (pending) {
			pendingMedia = null;
			pendingAudioMedia = null;
		} else {
			remoteAudioMedia = null;
			remoteMedia = null;
		}
		for (MediaDescription media : remote.getMediaDescriptions()) {
			ConnectionInfo mediaConnection = media.getConnection();
			// Media without its own c= line inherits the session-level connection.
			if (mediaConnection == null) {
				mediaConnection = remote.getConnection();
			}
			media.setConnection(mediaConnection);

			if (media.isVideo()) {
				if (pending) {
					pendingAudioMedia = media;
				} else {
					remoteAudioMedia = media;
				}
			} else if (media.isAudio()) {
				if (pending) {
					pendingMedia = media;
				} else {
					remoteMedia = media;
				}
			}
		}
	}

	/**
	 * remote is true when the peer has answered our update and false when our update failed.
	 * States 2 and 4 are the results in each case.
	 */
	private void updateHoldState(boolean remote) {
		if (remote) {
			switch (holdState) {
			case 1:
				holdState = 2;
				break;
			case 3:
				holdState = 4;
				break;
			}
		} else {
			switch (holdState) {
			case 1:
				holdState = 4;
				break;
			case 3:
				holdState = 2;
				break;
			}
		}
	}

	private void selectCodec(final SessionDescription sdp) {
		for (MediaDescription media : sdp.getMediaDescriptions()) {
			if (!media.isAudio()) {
				continue;
			}

			// The first audio line that has codecs wins; the initiator takes the peer's first,
			// preferred, codec.
			offeredCodecs = (List<AudioCodec>) parseCodecs(media);
			if (offeredCodecs != null && offeredCodecs.size() > 0) {
				if (isInitiator()) {
					selectedCodec = offeredCodecs.get(0);
				}
				break;
			}
		}

	}

	/**
	 * Returns the MIME codec type of an RTP AVP payload type
	 * 
	 * @param id
	 *            Payload type
	 * @return MIME type
	 */
	private static String getEncodingName(int id) {
		String encodingName = null;
		switch (id) {
		case 0:
			encodingName = "PCMU";
			break;
		case 3:
			encodingName = "GSM";
			break;
		case 4:
			encodingName = "G723";
			break;
		case 5:
			encodingName = "DVI4";
			break;
		case 6:
			encodingName = "DVI4";
			break;
		case 7:
			encodingName = "LPC";
			break;
		case 8:
			encodingName = "PCMA";
			break;
		case 9:
			encodingName = "G722";
			break;
		case 10:
			encodingName = "L16";
			break;
		case 11:
			encodingName = "L16";
			break;
		case 12:
			encodingName = "QCELP";
			break;
		case 13:
			encodingName = "CN";
			break;
		case 14:
			encodingName = "MPA";
			break;
		case 15:
			encodingName = "G728";
			break;
		case 16:
			encodingName = "DVI4";
			break;
		case 17:
			encodingName = "DVI4";
			break;
		case 18:
			encodingName = "G729";
			break;
		case 25:
			encodingName = "CelB";
			break;
		case 26:
			encodingName = "JPEG";
			break;
		case 28:
			encodingName = "nv";
			break;
		case 31:
			encodingName = "H261";
			break;
		case 32:
			encodingName = "MPV";
			break;
		case 33:
			encodingName = "MP2T";
			break;
		case 34:
			encodingName = "H263";
			break;
		}
		return encodingName;
	}

	/**
	 * Returns the clock rate of RTP AVP payload type
	 * 
	 * @param id
	 *            Payload type
	 * @return Clock rate
	 */
	private static int getClockRate(int id) {
		int result = 0;
		switch (id) {
		case 0:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
		case 12:
		case 13:
		case 15:
		case 18:
			result = 8000;
			break;
		case 6:
			result = 16000;
			break;
		case 10:
		case 11:
			result = 44100;
			break;
		case 14:
		case 25:
		case 26:
		case 28:
		case 31:
		case 32:
		case 33:
		case 34:
			result = 90000;
			break;
		case 16:
			result = 11025;
			break;
		case 17:
			// This value is returned exactly as written.
			result = 22020;
			break;
		}
		return result;
	}

	public abstract DreamStats getStats();

	public abstract int getStreamCount();
}
