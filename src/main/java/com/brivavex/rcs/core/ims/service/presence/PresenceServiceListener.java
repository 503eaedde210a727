package com.brivavex.rcs.core.ims.service.presence;

import com.brivavex.rcs.core.ims.xml.presence.pidf.PidfCodec;
import com.brivavex.rcs.core.ims.xml.rlmi.State;

/**
 * Callbacks for presence events, called in order of registration; an exception thrown here is
 * logged and does not stop the other listeners.
 */
public interface PresenceServiceListener {

    /**
     * Only the first PIDF seen is INITIAL and later ones are UPDATE; FINAL is never sent by the
     * service shown.
     */
    enum NotificationType {INITIAL, UPDATE, FINAL}

    /**
     * notify about service availability update.
     */
    void onServiceReady();
    /**
     * @param type
     *            type of notification
     * @param pidf
     *            the received PIDF document
     */
    void onPresenceUpdate(final NotificationType type, final PidfCodec pidf);

    /**
     * @param uri
     *            the resource URI
     * @param state
     *            the state of the resource instance
     */
    void onResourceStateUpdate(final String uri, final State state);
}
