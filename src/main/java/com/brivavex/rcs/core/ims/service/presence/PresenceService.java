/*
 * Subscribes, when presence is enabled in the settings, to the user's own public URI with the
 * presence list "rcs", and turns each NOTIFY body into listener callbacks. A NOTIFY may carry
 * PIDF, RLMI or a multipart/related mix. The shared subscriptionListener splits it into parts,
 * reports each RLMI resource's instance state through onResourceStateUpdate, and reports each PIDF
 * document through onPresenceUpdate. The subscription field is shared by subscribe, unsubscribe
 * and the listener callbacks, which set it to null after a failure, error, abort or termination so
 * the next subscribe starts from scratch. Stopping unsubscribes unless the termination reason says
 * to skip it.
 */
package com.brivavex.rcs.core.ims.service.presence;

import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.xml.presence.pidf.PidfCodec;
import com.brivavex.rcs.core.ims.xml.rlmi.Instance;
import com.brivavex.rcs.core.ims.xml.rlmi.Resource;
import com.brivavex.rcs.core.ims.xml.rlmi.RlmiDocument;
import com.brivavex.rcs.core.ims.xml.rlmi.State;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.protocol.sip.BodyPart;
import com.brasavik.rcs.core.ims.service.EventSubscription;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceException;
import com.brasavik.rcs.core.ims.service.ServiceHandler;
import com.brasavik.rcs.core.ims.service.SubscriptionListener;
import com.brasavik.rcs.logging.Logger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PresenceService extends ImsService {

    private static final Logger log = Logger.forClass(PresenceService.class.getName());

    private PresenceSubscription subscription;
    /**
     * Copy-on-write, so each notify loop walks a snapshot and an addListener from another thread
     * during dispatch cannot break the iteration; nothing here removes listeners, and adding the
     * same listener twice gives it two callbacks.
     */
    private CopyOnWriteArrayList<PresenceServiceListener> listeners = new CopyOnWriteArrayList<PresenceServiceListener>();
    private ServiceHandler serviceHelper =
        new ServiceHandler() {};

    /**
     * Constructor.
     * 
     * @param parent
     *            the IMS module
     */
    public PresenceService(final ImsModule parent) {
        super(parent);
    }

    @Override
    protected final void start() {
        // The base start runs first and the settings check follows, so a disabled service is
        // started and then immediately stopped with reason UNKNOWN.
        super.start();

        if (!getImsModule().getSettings().isPresenceEnabled()) {
            log.debug();

            stop(TerminationReason.UNKNOWN);
        }
    }

    @Override
    protected final void onReady() {
        // Unlike the notify helpers below, there is no per-listener catch here: an exception from
        // one listener propagates to the caller, and the listeners after it are not called.
        for (PresenceServiceListener listener : listeners) {
            listener.onServiceReady();
        }
    }

    @Override
    protected final void onStop(final TerminationReason reason) {
        // Some termination reasons say unsubscribing must be skipped; otherwise an unsubscribe
        // failure is only logged, so super.onStop still runs in both branches.
        if (reason.skipsUnsubscribe()) {
            final String message = "Skipping call to unsubscribe due to " + reason;
            log.debug();
        } else {
            try {
                unsubscribe();
            } catch (final PresenceServiceException e) {
                log.logError("Error while unsubscribing: " + e.getMessage(), e);
            }
        }

        super.onStop(reason);
    }

    /**
     * add a listener for Presence service.
     */
    public final void addListener(final PresenceServiceListener listener) {
        listeners.add(listener);
    }

    /**
     * start presence subscription. <br/>
     * Subsequent calls will re-initiate the subscription.
     * @throws PresenceServiceException
     *             if the subscription could not be sent.
     */
    public final void subscribe() throws PresenceServiceException {
        try {
            // The old subscription is only detached, not unsubscribed; removing the listener keeps
            // its late callbacks from reaching subscriptionListener, which would otherwise null
            // out the field that now holds the new subscription.
            if (subscription != null) {
                subscription.removeListener(subscriptionListener);
            }

            final String userUri = getImsModule().getUserProfile().getPublicUri();

            // PresenceSubscription strips any ';' parameters from this URI and appends
            // ';pres-list=rcs' to build the request URI.
            subscription = new PresenceSubscription(this, userUri, "rcs");
            // The three types let the server answer with a single PIDF document, a single RLMI
            // list, or a multipart/related bundle that onNotify splits into parts.
            subscription.setAcceptType("application/pidf+xml, application/rlmi+xml, multipart/related");
            subscription.addListener(subscriptionListener);
            subscription.subscribe();
        } catch (final Exception e) {
            // Any exception, checked or runtime, is wrapped; if subscription.subscribe() itself
            // threw, the field already holds the new subscription object.
            throw new PresenceServiceException("Error while sending presence subscription ", e);
        }

    }

    /**
     * stop Presence subscription. <br/>
     * 
     * Subsequent {@link #subscribe()} calls will start again the subscription.
     * 
     * @throws PresenceServiceException
     *             if the un-subscription could not be sent.
     */
    private void unsubscribe() throws PresenceServiceException {
        try {
            // The field is null when subscribe was never called or when a failure callback cleared
            // it, in which case stopping sends nothing; a successful unsubscribe does not clear
            // it.
            if (subscription != null) {
                subscription.unsubscribe();
            }
        } catch (final Exception e) {
            throw new PresenceServiceException("Error while sending presence un-subscription ", e);
        }
    }

    /**
     * Each listener call is wrapped separately, so a throwing listener is logged and the rest
     * still receive the update.
     */
    private void notifyPresenceListeners(final PresenceServiceListener.NotificationType type, final PidfCodec pidf) {
        for (final PresenceServiceListener listener : listeners) {
            try {
                listener.onPresenceUpdate(type, pidf);
            } catch (final Exception e) {
                log.logError("Error while invoking listener: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Same per-listener isolation as notifyPresenceListeners, used for RLMI resource states.
     */
    private void notifyResourceListeners(final String resourceRef, final State state) {
        for (final PresenceServiceListener listener : listeners) {
            try {
                listener.onResourceStateUpdate(resourceRef, state);
            } catch (final Exception e) {
                log.logError("Error while invoking listener: " + e.getMessage(), e);
            }
        }
    }

    /*
     * Customized listener for Presence subscription notifications events
     */
    public SubscriptionListener subscriptionListener = new SubscriptionListener() {

        // This value lives in the listener object, which every subscribe() reuses. Once the first
        // PIDF has been reported, all later ones are UPDATE, including those on a re-created
        // subscription; this class never sends FINAL.
        private PresenceServiceListener.NotificationType notificationType = PresenceServiceListener.NotificationType.INITIAL;

        @Override
        public final void onSubscriptionFailed(final int statusCode, final String reason) {
            // Clearing the field makes a later unsubscribe a no-op and lets subscribe skip
            // detaching from a dead subscription.
            subscription = null;
        }

        @Override
        public final void onError(final ImsServiceException exception) {
            // only keep track of the terminated subscription so that {@link #subscribe()} can be sent again
            subscription = null;
        }

        /**
         * Invoked when presence subscription is aborted.
         */
        @Override
        public final void onAborted() {
            subscription = null;
        }

        /**
         * Invoked when the presence subscription is terminated because of an error.
         */
        @Override
        public final void onTerminated(final ImsServiceException exception) {
            log.error("Subscription terminated because of exception: " + exception.getMessage());
            subscription = null;
        }

        /**
         * Handle incoming notifications RLMI and/or PIDF document.
         */
        @Override
        public final void onNotify(final EventSubscription subscription, final String contentType, final byte[] content) {
            final String message = "Got notify for subscription: " + subscription.getId() + " content-type={" + contentType + "}";
            log.debug();

            // PresenceSubscription passes null content when the NOTIFY has no content type, so
            // nothing is parsed then.
            if (content != null) {
                try {

                    // Parts are dispatched by their own content type, compared case-insensitively;
                    // parts of any other type are skipped silently.
                    final BodyPart[] parts = BodyPart.parse(content, contentType);
                    for (int i = 0; i < parts.length; i++) {

                        final String partType = parts[i].getContentType();

                        if ("application/rlmi+xml".equalsIgnoreCase(partType)) {
                            handleRlmi(parts[i].getContent());

                        } else if ("application/pidf+xml".equalsIgnoreCase(partType)) {
                            handlePidf(parts[i].getContent());
                        }
                    }
                } catch (final Exception e) {
                    // A parse failure in one part ends processing of the remaining parts of this
                    // NOTIFY; it is only logged and not passed back, so PresenceSubscription still
                    // answers the NOTIFY.
                    log.logError(e.getMessage(), e);
                }
            }

        }

        private void handleRlmi(final byte[] content) throws IOException {
            log.debug();

            // For each top-level Resource, only the state of its first Instance is reported, keyed
            // by the resource URI. A resource with no Instance gives no callback, and top-level
            // elements of other types are logged and skipped.
            final RlmiDocument document = RlmiDocument.parse(content);
            final List<Object> anyes = document.getAny();
            for (final Object any : anyes) {

                // look for resource elements.
                if (any instanceof Resource) {
                    final Resource resourceList = (Resource) any;

                    // get reference uri and state.
                    final String reference = resourceList.getUri();
                    final List<Object> lists = resourceList.getAny();

                    for (final Object list : lists) {
                        if (list instanceof Instance) {
                            final Instance instance = (Instance) list;

                            final State state = instance.getState();
                            notifyResourceListeners(reference, state);
                            // Stops after the first Instance, so further instances of the same
                            // resource are not reported.
                            break;
                        }
                    }
                } else {
                    log.warn("Ignoring: " + any + " for evaluation");
                }
            }
        }

        private void handlePidf(final byte[] content) throws IOException {
            log.debug();

            final PidfCodec pidf = PidfCodec.decode(content);

            pidf.getStatusList();

            // Listeners see the current type before it flips, so the first PIDF this listener
            // object handles is reported as INITIAL.
            notifyPresenceListeners(notificationType, pidf);

            // only the first notification is of type "INITIAL", any others are of type
            // "UPDATE".
            if (notificationType == PresenceServiceListener.NotificationType.INITIAL) {
                notificationType = PresenceServiceListener.NotificationType.UPDATE;
            }

        }
    };
}
