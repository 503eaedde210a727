package com.brivavex.rcs.core.ims.service.presence;

import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.EventSubscription;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.logging.Logger;

/**
 * Watcher info subscription
 */
public final class WatcherInfoSubscription extends EventSubscription {

    /**
     * Logger.
     */
    private static final Logger log = Logger.forClass(PresenceSubscription.class.getCanonicalName());

    /**
     * @param service
     *            the service
     * @param targetUri
     *            the target URI
     */
    public WatcherInfoSubscription(final ImsService service, final String targetUri) {
        // Subscribes to the "presence.winfo" event, the watchers of the user's own presence.
        super(service, targetUri, "presence.winfo");

        // Unlike PresenceSubscription, no pres-list parameter is added.
        String contact = getTargetUri();

        /*
         * cleanup default value to be used as target URI
         */
        final int offset = contact.indexOf(';');
        if (offset > 0) {
            contact = contact.substring(0, offset);
        }

        this.requestUri = contact;
        // Must follow the requestUri assignment, since buildToUri may depend on it.
        this.toUri = buildToUri();

        // force accepted content type to watcher info XML
        setAcceptType("application/watcherinfo+xml");

    }

    @Override
    public final void processNotify(final SipRequest notify) {
        try {
            // retrieve subscription state.
            updateSubscriptionState(notify);

            // check mandatory headers
            final String notifyId = checkNotifyHeaders(notify);
            final String contentType = notify.getContentType();

            if (contentType == null) {
                notifyListeners(null, null);
            } else {
                notifyListeners(contentType, notify.getStackMessage().getRawContent());
            }

            sendNotifyResponse(notifyId);
        } catch (final Exception e) {
            log.logError("Error while processing notify: " + e.getMessage(), e);
        }
    }
}
