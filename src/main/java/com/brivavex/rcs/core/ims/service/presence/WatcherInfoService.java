/*
 * Subscribes to watcher information for the user's public URI and tells listeners when someone
 * watching the user's presence becomes pending or terminated. Each non-empty NOTIFY is parsed, and
 * its presence watcher list is merged into a stored one. watcherInfo keeps the first document
 * received and mergedList the running merge, so listeners hear only about watchers that are new or
 * whose status changed, and never about the user itself. subscribe creates the subscription and
 * attaches the shared listener. Stopping unsubscribes unless the reason says to skip, and a
 * service with presence disabled stops itself at start.
 */
package com.brivavex.rcs.core.ims.service.presence;

import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.xml.watcherinfo.Event;
import com.brivavex.rcs.core.ims.xml.watcherinfo.Status;
import com.brivavex.rcs.core.ims.xml.watcherinfo.Watcher;
import com.brivavex.rcs.core.ims.xml.watcherinfo.WatcherInfoDocument;
import com.brivavex.rcs.core.ims.xml.watcherinfo.WatcherList;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.EventSubscription;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceException;
import com.brasavik.rcs.core.ims.service.SubscriptionListener;
import com.brasavik.rcs.logging.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

public class WatcherInfoService extends ImsService {

    /**
     * Logger.
     */
    private static final Logger log = Logger.forClass(WatcherInfoService.class.getName());

    /**
     * Holds a WatcherInfoSubscription; the wider EventSubscription type is used for its listener
     * and subscribe calls.
     */
    private EventSubscription subscription;

    // the latest state of watcher-info document received
    private WatcherInfoDocument watcherInfo;

    // the latest state of the "presence" watcherlist received.
    private WatcherList mergedList;

    /**
     * Copy-on-write, so the notify loops iterate a snapshot; this class has no method that removes
     * listeners.
     */
    private CopyOnWriteArrayList<WatcherInfoListener> listeners = new CopyOnWriteArrayList<WatcherInfoListener>();

    public WatcherInfoService(final ImsModule parent) {
        super(parent);
    }

    /**
     * add a listener to the WatcherInfo event.
     * 
     * @param listener
     *            the listener to add
     */
    public final void addListener(final WatcherInfoListener listener) {
        listeners.add(listener);
    }

    @Override
    protected final void start() {
        super.start();
        // Same check as in PresenceService: the base start runs, then a disabled service stops
        // itself with reason UNKNOWN.
        if (!getImsModule().getSettings().isPresenceEnabled()) {
            log.debug();
            stop(TerminationReason.UNKNOWN);
        }
    }

    @Override
    protected final void onStop(final TerminationReason reason) {
        if (reason.skipsUnsubscribe()) {
            final String message = "Skipping call to unsubscribe due to " + reason;
            log.debug();
        } else {
            // This unsubscribe declares no checked exception, so nothing is caught here before
            // super.onStop runs.
            unsubscribe();
        }
        super.onStop(reason);
    }

    /**
     * send a subscription to watcher info. <br/>
     * Subsequent calls will re-initiate the subscription.
     */
    public final synchronized void subscribe() {
        // Synchronized on this service, as unsubscribe is, so the two never interleave their use
        // of the subscription field; the notify callbacks do not take this lock.
        log.debug();

        if (subscription != null) {
            // Detaches the listener from the previous subscription without unsubscribing it, so
            // that subscription's later notifications no longer reach handleWatcherInfo.
            subscription.removeListener(subscriptionListener);
        }

        final String userUri = getImsModule().getUserProfile().getPublicUri();

        // WatcherInfoSubscription uses the presence.winfo event package, strips ';' parameters
        // from the URI and fixes the accept type to watcher-info XML.
        subscription = new WatcherInfoSubscription(this, userUri);
        subscription.addListener(subscriptionListener);
        subscription.subscribe();
    }

    /**
     * Stop Watcher Info subscription.
     * 
     * Subsequent calls to {@link #subscribe()} will re-initiate the subscription.
     */
    private synchronized void unsubscribe() {
        if (subscription != null) {
            subscription.unsubscribe();
            // Clearing makes a second unsubscribe a no-op and lets the next subscribe skip
            // detaching.
            subscription = null;
        }

    }

    /*
     * Customized listener for watcher info subscription notifications events
     */
    private SubscriptionListener subscriptionListener = new SubscriptionListener() {

        // None of the failure callbacks change state: the field keeps the failed subscription
        // until the next subscribe or unsubscribe.
        @Override
        public final void onSubscriptionFailed(final int statusCode, final String reason) {
        }

        @Override
        public final void onError(final ImsServiceException exception) {
        }

        @Override
        public final void onTerminated(final ImsServiceException exception) {
        }

        @Override
        public final void onAborted() {
        }

        @Override
        public final void onNotify(final EventSubscription subscription, final String contentType, final byte[] content) {
            // A null or empty body is ignored and leaves the stored watcher state unchanged.
            if (content != null && content.length > 0) {
                try {
                    final WatcherInfoDocument document = WatcherInfoDocument.parse(content);

                    handleWatcherInfo(document);

                } catch (final Exception e) {
                    // Parse and merge errors, including ones thrown by listeners, end up here and
                    // are only logged.
                    log.logError("Error while processing watcher info: " + e.getMessage(), e);
                }
            }
        }
    };

    private void handleWatcherInfo(final WatcherInfoDocument document) {
        // Only the watcher list for the presence package is tracked; a document without it is
        // skipped entirely.
        final WatcherList watcherList = document.getWatcherList("presence");
        if (watcherList == null) {
            log.warn("no presence list found - ignoring watcher info.");
        } else {
            // check if we got something before (initial publish after subscription)
            if (watcherInfo == null) {
                // The first document becomes the stored baseline, and every watcher in it other
                // than the user is reported once.
                watcherInfo = document;
                mergedList = mergeLists(null, watcherList);
            } else {
                // Later lists are merged against the one stored from earlier notifications, and
                // the result is written back into the stored document.
                mergedList = mergeLists(watcherInfo.getWatcherList("presence"), watcherList);
            }
            // update the merged list in the local document
            watcherInfo.setWatcherList(mergedList);
        }
    }

    /**
     * Watchers are matched by id, but the user is filtered out by URI. Example: previous holds A
     * active and B pending, and current holds B active and C pending. The result copies A and B,
     * replaces B with its current entry, and appends C. It then calls handleStatusChange for B
     * (status changed) and C (new), which gives onPending for C only. An unchanged status gives no
     * callback, even if the event differs.
     */
    private WatcherList mergeLists(final WatcherList previous, final WatcherList current) {
        final WatcherList result;

        final String userUri = getImsModule().getUserProfile().getPublicUri();

        if (previous == null) {

            // Resource and package come from the current list on the first document and from the
            // previous list afterwards.
            result = new WatcherList(current.getResource(), current.getPackage());

            for (Watcher watcher : current.getWatchers()) {
                // bypass the user itself
                if (!watcher.getUri().equals(userUri)) {
                    result.getWatchers().add(watcher);
                    handleStatusChange(watcher.getUri(), watcher.getStatus(), watcher.getEvent());
                }
            }
        } else {
            result = new WatcherList(previous.getResource(), previous.getPackage());
            result.getWatchers().addAll(previous.getWatchers());
            for (int i = 0; i < current.getWatchers().size(); i++) {
                Watcher currentWatcher = current.getWatchers().get(i);
                // bypass the user itself
                if (!currentWatcher.getUri().equals(userUri)) {
                    Watcher previousWatcher = previous.findWatcher(currentWatcher.getId());
                    if (previousWatcher != null) {
                        // The previous entry is removed by object and the updated watcher is
                        // appended, so the merged list's order follows the order of updates.
                        result.getWatchers().remove(previousWatcher);
                    }
                    result.getWatchers().add(currentWatcher);

                    // Only a new watcher or a status change triggers a callback; a repeated entry
                    // with the same status does not.
                    if (previousWatcher == null || previousWatcher.getStatus() != currentWatcher.getStatus()) {
                        handleStatusChange(currentWatcher.getUri(), currentWatcher.getStatus(), currentWatcher.getEvent());
                    }
                }
            }
        }

        // Watchers missing from the current list are kept from the previous list, with no
        // termination callback.
        return result;
    }

    /**
     * TERMINATED and WAITING both map to onTerminated, with an empty reason when no event is
     * given. PENDING maps to onPending, ACTIVE reaches notifyActive, and any other status is
     * ignored.
     */
    private void handleStatusChange(final String userUri, final Status status, final Event event) {
        final String message = "new status for user: " + userUri + " - " + status + " - " + event;
        log.debug();
        if (status == Status.TERMINATED || status == Status.WAITING) {
            notifyTerminated(userUri, event == null ? "" : event.getReason());
        } else if (status == Status.ACTIVE) {
            notifyActive();
        } else if (status == Status.PENDING) {
            notifyPending(userUri);
        }
    }

    private void notifyActive() {
        // listeners have no callback for the active state
        for (@SuppressWarnings("unused")
        WatcherInfoListener listener : listeners) {
        }
    }

    private void notifyPending(final String userUri) {
        // There is no per-listener catch: a throwing listener stops the loop, and the exception
        // unwinds through mergeLists to onNotify, which logs it. mergedList and the stored
        // document stay as they were.
        for (WatcherInfoListener listener : listeners) {
            listener.onPending(userUri);
        }
    }

    private void notifyTerminated(final String userUri, final String reason) {
        for (WatcherInfoListener listener : listeners) {
            listener.onTerminated(userUri, reason);
        }
    }
}
