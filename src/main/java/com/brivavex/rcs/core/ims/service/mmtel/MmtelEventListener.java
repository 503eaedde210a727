package com.brivavex.rcs.core.ims.service.mmtel;

import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.ImsSessionListener;

/**
 * Told of the events of one MMTEL session (set with MmtelSession.setListener).
 */
public interface MmtelEventListener extends ImsSessionListener {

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
