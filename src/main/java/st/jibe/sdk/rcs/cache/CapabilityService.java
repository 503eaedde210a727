/*
 * Answers capability queries for user IDs from a time-limited cache or by sending a request
 * through the IMS module, and posts every result as a CapabilitiesUpdateEvent. requestCapabilities
 * normalizes the ID and then either returns the ID of a request already in flight, serves a fresh
 * cached entry immediately, or runs connectivity and registration checks before recording a
 * pending request and queuing the query on a single-thread executor. Replies come back through
 * publishCapabilities, which caches them and clears the pending entry. setImsModule must be called
 * before any network query, because both the cache lifetime and the request path come from the
 * module.
 */
package st.jibe.sdk.rcs.cache;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.util.PhoneUtils;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.network.ConnectivityMonitor;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.service.capability.CapabilityConfiguration;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.jibe.sdk.client.contacts.CapabilitiesUpdateEvent;
import st.jibe.sdk.client.contacts.ContactsServiceResult;
import st.jibe.sdk.client.contacts.ImsCapabilities;
import st.jibe.sdk.rcs.database.ContactDatabase.ContactRecord;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.state.SdkState;

public class CapabilityService {

    private static final String TAG = CapabilityService.class.getCanonicalName();
    private static final String NO_ID = null;

    private ExecutorService executor;
    private ContactDatabase contactsDatabase;

    private ImsModule imsModule;
    /**
     * Maps a normalized user ID to its request in flight, so repeated queries within 60 seconds
     * share one request ID instead of sending again. The synchronized wrapper makes each get, put
     * and remove atomic.
     */
    private Map<String, PendingRequest> pendingRequests;

    private CapabilityCache cache;

    public CapabilityService(ContactDatabase contactsDatabase) {
        executor = Executors.newSingleThreadExecutor();
        if (contactsDatabase != null) {
            this.contactsDatabase = contactsDatabase;
        } else {
            throw new IllegalArgumentException("ImsContactsDatabase must not be null!");
        }
        pendingRequests = Collections.synchronizedMap(new HashMap<String, PendingRequest>());
        cache = new CapabilityCache();
    }

    public final void shutdown() {
        executor.shutdown();
    }

    /**
     * Must be called before queries can be sent. It also sets the cache validity time from the
     * module's capability configuration.
     */
    public final void setImsModule(ImsModule imsModule) {
        this.imsModule = imsModule;
        CapabilityConfiguration conf = imsModule.getConfig().t();
        cache.setValidityTime(conf.c());
    }

    public final ContactsServiceResult requestCapabilities(String userId) {
        return requestCapabilities(userId, -1);
    }

    /**
     * validityInMillis is passed to the cache, and the single-argument form passes -1. Result
     * codes are 10 for an ID that doesn't normalize, 3 when not connected, 4 when the engine, IMS
     * registration or IMS module is missing, and 0 with a request ID otherwise. A cache hit posts
     * its update before this method returns.
     */
    public final ContactsServiceResult requestCapabilities(String userId,
        long validityInMillis) {
        String normalizedUserId = PhoneUtils.normalizeNumber(userId);

        if (TextUtils.isEmpty(normalizedUserId)) {
            return new ContactsServiceResult(10,
                "User ID " + userId + " is not valid");
        } else {
            // Any value above 0 is a live pending request, whose reply will still be posted under
            // that same ID.
            long pendingRequestId = getPendingRequestId(normalizedUserId);
            if (pendingRequestId > 0) {
                return new ContactsServiceResult(pendingRequestId,
                    0, null);
            } else {
                ImsCapabilities capabilities = cache.getCapabilities(normalizedUserId,
                    validityInMillis);
                long requestId = SdkState.getInstance().nextRequestId();

                if (capabilities != null) {
                    notifyUpdate(requestId, normalizedUserId, capabilities);
                    return new ContactsServiceResult(requestId, 0,
                        null);
                } else {
                    ConnectivityMonitor.getInstance();
                    ConnectivityMonitor.ConnectivityState currentState = ConnectivityMonitor
                        .getConnectivityState();
                    if (currentState != ConnectivityMonitor.ConnectivityState.CONNECTED) {
                        return new ContactsServiceResult(
                            3,
                            "Cannot refresh subscriber status because no network connection is available.");
                    } else {
                        ServiceEngines engines = ServiceEngines.getInstance();
                        if (engines == null) {
                            return new ContactsServiceResult(
                                4,
                                "Engine Manager is null, not registered to IMS");
                        } else {
                            RcsEngine rcsEngine = engines.getRcsEngine();
                            if (rcsEngine == null) {
                                return new ContactsServiceResult(
                                    4,
                                    "RCS Engine is null, not registered to IMS");
                            } else if (!rcsEngine.isImsRegistered()) {
                                return new ContactsServiceResult(
                                    4,
                                    "Currently not registered to IMS");
                            } else {
                                if (imsModule == null) {
                                    return new ContactsServiceResult(
                                        4,
                                        "IMS module is null, not registered to IMS");
                                } else {
                                    // Recorded before the task is submitted, so a second query for
                                    // the same ID that arrives before the reply joins this
                                    // request.
                                    pendingRequests.put(normalizedUserId, new PendingRequest(requestId));
                                    CapabilityRequestTask task = new CapabilityRequestTask(normalizedUserId, requestId);
                                    executor.submit(task);
                                    return new ContactsServiceResult(requestId,
                                        0, null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Expired entries are removed on lookup. For example, a request made 61 seconds ago returns -1
     * and lets a new query go out, even if its reply never came.
     */
    private long getPendingRequestId(String userId) {
        PendingRequest request = pendingRequests.get(userId);
        if (request == null) {
            return -1;
        } else if (request.isExpired()) {
            pendingRequests.remove(userId);
            return -1;
        } else {
            return request.getRequestId();
        }
    }

    /**
     * Never returns null: a cache miss yields a new ImsCapabilities, which is then filled from the
     * contacts database like any offline entry.
     */
    public final ImsCapabilities getCapabilities(String userId) {
        ImsCapabilities capabilities = cache.getCapabilities(userId, -1);
        if (capabilities == null) {
            capabilities = new ImsCapabilities();
        }

        if (!capabilities.isOnline()) {
            // For offline users, take the file transfer information from the contacts database
            ContactRecord capabilitiesResult = contactsDatabase.getContactRecord(userId);
            if (capabilitiesResult.state == 2) {
                capabilities.setHttpFileTransferSupported(capabilitiesResult.httpFileTransferSupported);
                capabilities.setLastActivityTimestamp(capabilitiesResult.lastActivityTimestamp);
            }
        }

        return capabilities;
    }

    /**
     * @param contact a number or a URI
     * @param timestamp when its capabilities were last refreshed; 0 makes them stale
     */
    public final void setLastRefresh(String contact, long timestamp) {
        // Reduces a URI to its username with SipUtils and then normalizes it the same way
        // requestCapabilities does, so the timestamp is stored under the same cache key.
        cache.setTimestamp(PhoneUtils.normalizeNumber(SipUtils.extractUsername(contact)), timestamp);
    }

    public final void publishCapabilities(long requestId, String userId,
        ImsCapabilities capabilities) {
        storeAndNotify(requestId, userId, capabilities);
    }

    /**
     * Only replies with a positive request ID are cached and clear the pending entry. Others, such
     * as request ID 0, are only posted.
     */
    private void storeAndNotify(long requestId, String userId,
        ImsCapabilities capabilities) {
        if (requestId > 0) {
            pendingRequests.remove(userId);
            cache.cacheCapabilities(userId, capabilities);
        }
        notifyUpdate(requestId, userId, capabilities);
    }

    /**
     * Posts one event per matching Subscribers row, carrying that row's raw contact and phone IDs,
     * or one event without contact IDs when no row matches. For offline results, stickers and HTTP
     * file transfer are overwritten with the values getCapabilities derives, which changes the
     * passed object itself.
     */
    private void notifyUpdate(long requestId, String userId,
        ImsCapabilities capabilities) {
        EventBus eventBus = EventBus.getInstance();
        Cursor cursor = queryContactRows(contactsDatabase, userId);

        if (!capabilities.isOnline()) {
            ImsCapabilities dbCapabilities = getCapabilities(userId);
            capabilities.setStickersSupported(dbCapabilities.areStickersSupported());
            capabilities.setHttpFileTransferSupported(dbCapabilities.isHttpFileTransferSupported());
        }

        if (cursor.getCount() > 0) {
            final int colIdxRawContactId = cursor.getColumnIndex("rawContactId");
            final int colIdxPhoneId = cursor.getColumnIndex("phoneId");
            while (cursor.moveToNext()) {
                long rawContactId = cursor.getLong(colIdxRawContactId);
                long phoneId = cursor.getLong(colIdxPhoneId);
                eventBus.post(new CapabilitiesUpdateEvent(requestId, rawContactId,
                    phoneId, userId, capabilities));
            }
        } else {
            eventBus.post(new CapabilitiesUpdateEvent(requestId, userId, capabilities));
        }
        cursor.close();
    }

    private static Cursor queryContactRows(ContactDatabase database, String userId) {
        final String[] projection = {
            "rawContactId",
            "phoneId"
        };
        final String[] parameters = { userId };
        return database.getReadableDatabase().query("Subscribers", projection, "number=?",
            parameters, null, null, null);
    }

    /**
     * Runs on the executor. A SipException is only logged, so no update is posted and the pending
     * entry stays until it expires after 60 seconds.
     */
    private final class CapabilityRequestTask implements Runnable {

        private String userId;
        private long requestId;

        public CapabilityRequestTask(String userId, long requestId) {
            this.userId = userId;
            this.requestId = requestId;
        }

        @Override
        public final void run() {
            if (imsModule != null) {
                try {
                    imsModule.getCapabilityService().requestCapabilities(NO_ID, requestId, userId);
                } catch (SipException e) {
                    Log.w(TAG, "Unable to send capabilities request to " + userId + ": " + e.getMessage());
                }
            }
        }
    }

    private final class PendingRequest {
        private long requestId;
        private long createdAt;

        public PendingRequest(long requestId) {
            this.requestId = requestId;
            this.createdAt = System.currentTimeMillis();
        }

        public final long getRequestId() {
            return requestId;
        }

        /**
         * The entry expires 60000 ms (60 seconds) after creation, measured by the system clock.
         */
        public final boolean isExpired() {
            return System.currentTimeMillis() > createdAt + 60000;
        }
    }
}
