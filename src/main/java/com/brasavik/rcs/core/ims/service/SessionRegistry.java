/*
 * Tracks live IMS service sessions in two views, by session ID and grouped by owning ImsService.
 * Both views change together under the lock on the ID map. Lookups scan them to find a session by
 * remote contact URI, either within one service or across all sessions. It also schedules one-shot
 * refresh tasks on a daemon Timer, keyed by session. Shortly before the interval ends, each task
 * either refreshes the session timer or checks its expiry, and callers can cancel a pending task.
 */
package com.brasavik.rcs.core.ims.service;

import com.brivavex.rcs.core.ims.protocol.sip.SipMarker;
import com.brivavex.rcs.core.utils.MapOfLists;
import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.logging.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class SessionRegistry {

    private static final Logger LOG = Logger.forClass(SessionRegistry.class.getCanonicalName());

    /**
     * Primary index; whether an ID is already present here decides whether addSession accepts a
     * session.
     */
    private ConcurrentHashMap<String, ImsServiceSession> sessionsById = new ConcurrentHashMap<>();

    private MapOfLists<ImsService, ImsServiceSession> sessionsByService = new MapOfLists<>();

    /**
     * Daemon timer, so pending refresh tasks do not keep the process alive; all tasks share its
     * single thread.
     */
    private Timer timer = new Timer(true);

    /**
     * Lets cancelRefresh reach a pending task; each task removes its own entry after it runs.
     */
    private ConcurrentHashMap<ImsServiceSession, TimerTask> refreshTasks = new ConcurrentHashMap<>();

    public final void addSession(ImsServiceSession session) {
        synchronized (sessionsById) {
            // A duplicate ID is ignored: the first session registered under that ID stays, and the
            // later object goes into neither map.
            if (sessionsById.containsKey(session.getSessionId())) {
                String message = "Session " + session.getSessionId() + " is already tracked.";
                LOG.debug();
            } else {
                String message = "Add new session " + session.getSessionId();
                LOG.debug();
                sessionsById.put(session.getSessionId(), session);
                sessionsByService.addValue(session.getImsService(), session);
            }
        }
    }


    public final void removeSession(ImsServiceSession session) {
        synchronized (sessionsById) {

            String message = "Remove session " + session.getSessionId();
            LOG.debug();
            // Removes by ID, so the object removed may differ from the argument if another session
            // was registered under the same ID.
            ImsServiceSession removed = sessionsById.remove(session.getSessionId());
            if (removed != session) {
                LOG.warn("Removed session is not the expected session. " +
                        "Removed: " + removed +
                        " \n ---- \n Expected: " + session);
                if (removed != null) {
                    // the session actually removed by id must leave the service map too
                    removeFromServiceMap(removed);
                }
            }

            // Runs in every case; if the argument was never added, removeValue fails and only a
            // warning is logged.
            removeFromServiceMap(session);
        }
    }

    private void removeFromServiceMap(ImsServiceSession session) {
        if (!sessionsByService.removeValue(session.getImsService(), session)) {
            LOG.warn("Unable to remove session: " + session);
        }
    }

    public final int getSessionCount(ImsService service) {
        return sessionsByService.countValues(service);
    }

    /**
     * Returns the first session of the service whose remote contact matches, or null. The empty
     * list from getSessions covers a service with no sessions.
     */
    public final ImsServiceSession findSession(ImsService service, String contactUri) {
        for (ImsServiceSession session : getSessions(service)) {
            if (SipUtils.compareUris(contactUri, session.getRemoteContact())) {
                return session;
            }
        }
        return null;
    }

    /**
     * Find session involving the provided contact Uri, excluding the specified "excludedSession"
     *
     * @param contactUri session Uri
     * @param excludedSession excluded session
     * @return session having the same remote Uri or null
     */
    public final ImsServiceSession findOtherSession(String contactUri, ImsServiceSession excludedSession) {
        // Scans sessions of every service; the excluded session is skipped by identity, not by
        // equality.
        for (ImsServiceSession session : sessionsById.values()) {
            if (session != excludedSession && SipUtils.compareUris(contactUri, session.getRemoteContact())) {
                return session;
            }
        }
        return null;
    }

    /**
     * Never returns null: an unknown service yields an immutable empty list.
     */
    public final List<ImsServiceSession> getSessions(SipMarker service) {
        List<ImsServiceSession> sessions = sessionsByService.get(service);
        if (sessions == null) {
            sessions = Collections.emptyList();
        }
        return sessions;
    }

    public final void scheduleRefresh(ImsServiceSession session, int interval, final boolean sendRefresh) {
        String message = "Starting task for session refresh: " + session.getRemoteContact() + " interval: " + interval;
        LOG.debug();

        TimerTask task = new TimerTask() {
            @Override
            public final void run() {
                // A session that has left RUNNING by the time the task fires is skipped, but the
                // task's map entry is still removed.
                if (session.getSessionState() == SessionState.RUNNING) {
                    if (sendRefresh) {
                        session.getSessionTimer().refresh();
                    } else {
                        session.getSessionTimer().checkExpiry();
                    }
                }
                refreshTasks.remove(session);
            }
        };
        refreshTasks.put(session, task);
        // Fires at 90% of the interval, converted from seconds to milliseconds. Example: interval
        // 1800 gives 1,800,000 ms minus 180,000, so the task runs after 1,620,000 ms.
        int expires = interval * 1000;
        int converge = expires / 10;
        expires = expires - converge;
        timer.schedule(task, expires);
    }

    /**
     * Cancelling a task that already ran, or was never scheduled, does nothing, since its map
     * entry is gone.
     */
    public final void cancelRefresh(ImsServiceSession session) {
        TimerTask task = refreshTasks.remove(session);
        if (task != null) {
            task.cancel();
        }
    }
}
