package com.brivavex.rcs.core.ims.service.presence;

/**
 * Listener calls are not guarded, so an exception stops the other listeners and is logged upstream
 * as a processing error.
 */
public interface WatcherInfoListener {

    /**
     * watcher subscription state changed to terminated.
     * 
     * @param userUri
     *            the user associated with terminated subscription.
     * @param reason
     *            the reason for termination
     */
    void onTerminated(final String userUri, final String reason);

    /**
     * watcher subscription state changed to PENDING.
     * 
     * @param userUri
     *            the user that has pending subscription.
     */
    void onPending(final String userUri);
}
