/*
 * Callbacks through which a video sharing session reports each step of its life: ringing, start,
 * updates the other side proposes or that are agreed, and the ways it ends. It can be aborted
 * here, terminated or cancelled by the other side, rejected, or fail. The error callbacks carry
 * the ImsServiceSessionException behind them, and onSessionRejected carries the code and reason of
 * the refusal.
 */
package com.brasavik.rcs.core.ims.service.sharing.video;

import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;

/**
 * Told how a video sharing session goes.
 */
public interface VideoSharingSessionListener {

	/**
	 * Offer and answer are agreed: the video may flow
	 */
	void onSessionStarted();

	/**
	 * The offer of an outgoing session could not be built
	 */
	void onSessionStartFailed();

	/**
	 * The session could not be set up or sent
	 */
	void onSessionError(ImsServiceSessionException error);

	/**
	 * This side ended the session
	 */
	void onSessionAborted();

	/**
	 * The other side ended the running session
	 */
	void onSessionTerminated();

	/**
	 * The running session ended because its media could not be set up
	 */
	void onSessionTerminatedWithError(ImsServiceSessionException error);

	/**
	 * The other side withdrew its invitation before it was answered
	 */
	void onSessionCanceled();

	/**
	 * Unlike the other failure callbacks, this one carries no exception, code or text.
	 */
	void onSessionFailedSilently();

	void onSessionWarning(int warning, String text);

	/**
	 * The other side proposes an update of the running session
	 */
	void onReinviteRequest();

	/**
	 * The other side rings
	 */
	void onSessionProgress();

	/**
	 * An update of the running session was agreed
	 */
	void onSessionUpdated();

	/**
	 * The other side refused the invitation
	 */
	void onSessionRejected(int code, String reason);
}
