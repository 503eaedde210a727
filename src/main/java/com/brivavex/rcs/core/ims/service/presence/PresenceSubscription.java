package com.brivavex.rcs.core.ims.service.presence;

import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.service.EventSubscription;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.logging.Logger;

/**
 * Presence event subscription
 */
public class PresenceSubscription extends EventSubscription {

    /**
     * Logger.
     */
    private static final Logger log = Logger.forClass(PresenceSubscription.class.getCanonicalName());

    /**
     * @param service
     *            the service
     * @param targetUri
     *            the target URI
     * @param resource
     *            the presence list name
     */
    public PresenceSubscription(final ImsService service, final String targetUri, final String resource) {
        // "presence" is the SIP event package name.
        super(service, targetUri, "presence");

        String contact = getTargetUri();

        /*
         * cleanup default value to be used as target URI and add resource
         */
        final int offset = contact.indexOf(';');
        // Drops any URI parameters. An offset of 0 would mean an empty URI, so that case is left
        // alone.
        if (offset > 0) {
            contact = contact.substring(0, offset);
        }

        if (resource != null) {
            // Example: "sip:a@x;user=phone" with "rcs" becomes "sip:a@x;pres-list=rcs".
            contact += ";pres-list=" + resource;
        }
        this.requestUri = contact;
        // Must come after requestUri is set, so the To header uses the rewritten URI.
        this.toUri = buildToUri();

    }

    @Override
    public final void processNotify(final SipRequest notify) {
        try {

            // retrieve subscription state.
            updateSubscriptionState(notify);

            // check mandatory headers
            final String notifyId = checkNotifyHeaders(notify);

            final String contentType = notify.getContentType();

            // In case of multipart content, the parts are split / parsed by the listener.
            if (contentType == null) {
                // With no content type, the body is passed on as null so listeners can skip it.
                notifyListeners(null, null);
            } else {
                notifyListeners(contentType, notify.getStackMessage().getRawContent());
            }

            // The response is sent only after the listeners return; if any step throws, no
            // response is sent.
            sendNotifyResponse(notifyId);
        } catch (final Exception e) {
            log.logError("Error while processing notify: " + e.getMessage(), e);
        }
    }
}
