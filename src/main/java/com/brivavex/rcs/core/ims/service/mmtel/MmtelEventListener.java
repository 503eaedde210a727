package com.brivavex.rcs.core.ims.service.mmtel;

import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.ImsSessionListener;

/**
 * Told of the events of one MMTEL session (set with MmtelSession.setListener).
 */
public interface MmtelEventListener extends ImsSessionListener {

	/**
	 * A session listener is set on one session; it is not told of sessions added to the service.
	 */
	@Override
	default void onSessionAdded(ImsService service, ImsServiceSession session) {
	}

	void onSessionAccepted();

	void onSessionStarted();

	/**
	 * @param error the SIP status code that refused the INVITE (408 when none came)
	 */
	void onSessionStartFailed(int error, String reason);

	void onSessionStartError(ImsServiceSessionException exception);

	void onSessionAborted();

	void onSessionAbortedByRemote();

	void onSessionTerminated();

	void onSessionTerminatedWithError(ImsServiceSessionException exception);

	void onSessionTerminatedByRemote();

	void onUpdateReceived();

	void onSessionUpdating();

	void onSessionUpdated();

	void onSessionUpdateFailed(int error, String reason);
}
