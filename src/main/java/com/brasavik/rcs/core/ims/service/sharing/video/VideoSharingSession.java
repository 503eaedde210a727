/*
 * Handles the SIP side of a one-way RTP video share: setMediaSdp stores the SDP the media side
 * built, and buildSessionContent sends it as the offer or the answer. Session events are passed on
 * to VideoSharingSessionListener objects. Provisional responses become progress notices, and a
 * remote re-INVITE is answered with the media already in force. The endNotified flag lets onStart
 * add an abort notice only when no error or remote end was reported first. Subclasses choose the
 * direction: the originating one sets the SDP at construction, the terminating one when the user
 * accepts.
 */
package com.brasavik.rcs.core.ims.service.sharing.video;

import com.brasavik.rcs.core.ims.protocol.sip.SipContent;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.SessionCompletionException;
import com.brasavik.rcs.core.ims.service.SessionPreparationException;
import com.brasavik.rcs.core.ims.service.SessionState;
import com.brasavik.rcs.core.ims.service.sharing.SharingService;
import com.brasavik.rcs.logging.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live video shared one way over RTP (RCS video share). The session carries the SDP that the
 * media side built (codec, port, RTP extensions); the media side streams once it has started.
 */
public abstract class VideoSharingSession extends ImsServiceSession {

	private static final Logger LOG = Logger.forClass(VideoSharingSession.class.getCanonicalName());

	/**
	 * Feature tag of a video share invitation
	 */
	public static final String FEATURE_TAG = "+g.3gpp.cs-voice";

	/**
	 * RTP header extension (RFC 5285) that carries the video orientation
	 */
	static final String ORIENTATION_EXTENSION = "urn:3gpp:video-orientation";

	/**
	 * Copy-on-write, so each notice loops over a snapshot while listeners come and go.
	 */
	private final CopyOnWriteArrayList<VideoSharingSessionListener> listeners = new CopyOnWriteArrayList<VideoSharingSessionListener>();

	/**
	 * The SDP this side offers or answers with
	 */
	private volatile String mediaSdp;

	/**
	 * Set once the listeners were told why the session ended
	 */
	private volatile boolean endNotified;

	protected VideoSharingSession(SharingService parent, String contact) {
		super(parent, contact);
	}

	protected VideoSharingSession(SharingService parent, SipRequest invite) {
		super(parent, invite);
	}

	public final void addListener(VideoSharingSessionListener listener) {
		listeners.addIfAbsent(listener);
	}

	public final void removeListener(VideoSharingSessionListener listener) {
		listeners.remove(listener);
	}

	protected final void setMediaSdp(String sdp) {
		this.mediaSdp = sdp;
	}

	/**
	 * @return the SIP URI of the other side
	 */
	public final String getRemoteUri() {
		return getDialogPath().getRemoteParty();
	}

	/**
	 * @return the value of the video orientation extension ("id uri") of the other side's SDP, or
	 *         null when it has none
	 */
	public final String getOrientation() {
		// Reads the other side's SDP, so the result is null until that SDP is known.
		String sdp = getRemoteSdp();
		if (sdp == null) {
			return null;
		}
		// Splits on LF with an optional CR, and the first extmap line naming the URN wins:
		// a=extmap:4 urn:3gpp:video-orientation returns "4 urn:3gpp:video-orientation".
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("a=extmap:") && line.contains(ORIENTATION_EXTENSION)) {
				return line.substring("a=extmap:".length()).trim();
			}
		}
		return null;
	}

	@Override
	protected String[] getFeatureTags() {
		// Returns a new array on each call, always holding just the video share tag.
		return new String[] { FEATURE_TAG };
	}

	@Override
	protected SipContent[] buildSessionContent() throws SessionPreparationException {
		// The session cannot be offered or answered without media: the originating session sets it
		// in its constructor, the terminating one in setLocalSdp before accepting.
		if (mediaSdp == null) {
			throw new SessionPreparationException("No local media for the video sharing session", null);
		}
		return SipContent.createSdpContent(mediaSdp);
	}

	@Override
	protected void completeSession() throws SessionCompletionException {
		for (VideoSharingSessionListener listener : listeners) {
			listener.onSessionStarted();
		}
	}

	/**
	 * The other side proposes an update: it is answered with the media in force
	 */
	@Override
	protected void applyProposal() {
		// The answer reuses getLocalSdp, so the media stays as it was, and the listeners hear of
		// the re-INVITE only after the answer is set.
		setUpdateAnswerSdp(getLocalSdp());
		for (VideoSharingSessionListener listener : listeners) {
			listener.onReinviteRequest();
		}
	}

	@Override
	protected void completeSessionUpdate() throws SessionCompletionException {
		for (VideoSharingSessionListener listener : listeners) {
			listener.onSessionUpdated();
		}
	}

	@Override
	protected void onSipMessage(SipResponse message) {
		int code = message.getStatusCode();
		// Only 101 to 199 count as progress, so 100 is skipped and 180 is reported.
		if (code > 100 && code < 200) {
			for (VideoSharingSessionListener listener : listeners) {
				listener.onSessionProgress();
			}
		}
	}

	@Override
	protected void onError(ImsServiceSessionException error) {
		// Set before notifying, so that onStart later adds no onSessionAborted.
		endNotified = true;
		int code = error.getErrorCode();
		for (VideoSharingSessionListener listener : listeners) {
			// Each listener is guarded, so one that throws does not stop the rest.
			try {
				// The branch order matters: a running session always gets
				// onSessionTerminatedWithError; before that, a preparation failure wins, then a
				// code of 300 or more (486 gives onSessionRejected(486, message)), then any other
				// error.
				if (getSessionState() == SessionState.RUNNING) {
					listener.onSessionTerminatedWithError(error);
				} else if (error instanceof SessionPreparationException) {
					listener.onSessionStartFailed();
				} else if (code >= 300) {
					listener.onSessionRejected(code, error.getMessage());
				} else {
					listener.onSessionError(error);
				}
			} catch (Exception e) {
				LOG.logError("Error while notifying the session error", e);
			}
		}
	}

	@Override
	protected void onTerminatedByRemote() {
		endNotified = true;
		// The state is read once so every listener hears the same notice: running means
		// terminated, otherwise the other side cancelled before the session ran.
		boolean running = getSessionState() == SessionState.RUNNING;
		for (VideoSharingSessionListener listener : listeners) {
			if (running) {
				listener.onSessionTerminated();
			} else {
				listener.onSessionCanceled();
			}
		}
	}

	/**
	 * The session has ended: unless the other side or an error ended it, this side did
	 */
	@Override
	protected void onStart() {
		// Returns when onError or onTerminatedByRemote already reported the end; otherwise this
		// side ended the session, and the listeners hear onSessionAborted once.
		if (endNotified) {
			return;
		}
		endNotified = true;
		for (VideoSharingSessionListener listener : listeners) {
			listener.onSessionAborted();
		}
	}
}
