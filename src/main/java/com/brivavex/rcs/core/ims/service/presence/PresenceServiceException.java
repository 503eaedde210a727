/*
 * Checked exception thrown when PresenceService fails to send a subscribe or unsubscribe; it
 * prefixes the message and keeps the cause.
 */
package com.brivavex.rcs.core.ims.service.presence;

public class PresenceServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PresenceServiceException(final String reason, final Throwable e) {
        super("PresencerServiceException: " + reason, e);
    }
}
