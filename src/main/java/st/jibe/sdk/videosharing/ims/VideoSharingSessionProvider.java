/*
 * Implements video sharing on the IMS sharing service: outgoing shares create originating
 * sessions, incoming invitations are stored and announced by broadcast, and each live session sits
 * in a map keyed by the engine's session id. A SessionListener attached to every session turns IMS
 * callbacks into VideoSharingEvents, sent first to the engine's observer and then, unless the
 * observer returns false, to the EventBus. On end states the listener unregisters the id with the
 * engine, removes it from the map and may reset the contact's capability refresh time. Engine
 * calls must use ids still in the map, or getSession throws.
 */
package st.jibe.sdk.videosharing.ims;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.core.ims.protocol.sdp.SdpFormatException;
import com.brasavik.rcs.core.ims.protocol.sdp.SdpParser;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.SessionState;
import com.brasavik.rcs.core.ims.service.sharing.SharingService;
import com.brasavik.rcs.core.ims.service.sharing.video.OriginatingVideoSharingSession;
import com.brasavik.rcs.core.ims.service.sharing.video.TerminatingVideoSharingSession;
import com.brasavik.rcs.core.ims.service.sharing.video.VideoSharingSession;
import com.brasavik.rcs.core.ims.service.sharing.video.VideoSharingSessionListener;
import com.brasavik.rcs.util.PhoneUtils;
import com.brasavik.rcs.util.PortAllocator;

import de.norraren.dreamstream.DeviceHardwareConfiguration;
import de.norraren.dreamstream.DevicePerformanceProfile;

import java.util.Iterator;

import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.client.videosharing.VideoSharingEvent;
import st.jibe.sdk.client.videosharing.VideoSharingResult;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.rcs.cache.CapabilityService;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.session.ims.SessionUtil;
import st.jibe.sdk.util.Broadcasts;
import st.jibe.sdk.util.ContactUtils;
import st.jibe.sdk.videosharing.VideoSharingEngine;
import st.jibe.sdk.videosharing.VideoSharingProvider;

public class VideoSharingSessionProvider implements VideoSharingProvider {

    private static final String TAG = VideoSharingSessionProvider.class.getCanonicalName();

    /**
     * Its setLastRefresh is called with 0 for the remote contact when certain sessions end.
     */
    public CapabilityService sessionNotifier;

    private VideoSharingEngine engine;

    /**
     * Keyed by the engine-side session id; entries are added on share or incoming invitation and
     * removed by the listener when a session ends.
     */
    private LongSparseArray<ImsServiceSession> sessions;

    private SharingService sharingService;

    private Context context;

    // Listener for session events

    private final class SessionListener implements VideoSharingSessionListener {

        /**
         * The engine id this listener reports under, fixed when the listener is attached, so
         * events carry the same id the engine and UI use.
         */
        private long sessionId;

        private ImsServiceSession session;

        public SessionListener(long sessionId, ImsServiceSession session) {
            this.sessionId = sessionId;
            this.session = session;
        }

        /**
         * Session has been started
         */
        @Override
        public final void onSessionStarted() {
            // Event codes are passed through as they stand; the third argument is 0 here and
            // carries an error code or a fixed value in the failure paths below.
            notifyEvent(new VideoSharingEvent(30002, sessionId, 0L));
        }

        /**
         * Session start has failed
         */
        @Override
        public final void onSessionStartFailed() {
            notifyEvent(new VideoSharingEvent(30003, sessionId, 0L));
        }

        /**
         * Session has failed with error
         *
         * @param error Error
         */
        @Override
        public final void onSessionError(ImsServiceSessionException error) {
            // Teardown order is unregister, reset refresh time, drop the map entry, then notify,
            // so the id is already gone from the map when observers hear about it.
            engine.unregisterSession(sessionId);
            releaseSession();
            sessions.delete(sessionId);
            notifyEvent(new VideoSharingEvent(30003, sessionId, error.getErrorCode()));
        }

        /**
         * Session has been aborted
         */
        @Override
        public final void onSessionAborted() {
            engine.unregisterSession(sessionId);
            releaseSession();
            sessions.delete(sessionId);

            // Abort reports 5 for outgoing and 4 for incoming sessions; onSessionCanceled uses the
            // opposite mapping.
            if (session.isOutgoing()) {
                notifyEvent(new VideoSharingEvent(30003, sessionId, 5L));

            } else {
                notifyEvent(new VideoSharingEvent(30003, sessionId, 4L));

            }
        }

        /**
         * Session has been terminated
         */
        @Override
        public final void onSessionTerminated() {
            engine.unregisterSession(sessionId);
            releaseSession();
            sessions.delete(sessionId);
            // A normal end is event 30005 with 0, while onSessionTerminatedWithError sends the
            // same code with the error's code.
            notifyEvent(new VideoSharingEvent(30005, sessionId, 0L));
        }

        /**
         * Session has been terminated with error
         *
         * @param error Error
         */
        @Override
        public final void onSessionTerminatedWithError(ImsServiceSessionException error) {
            engine.unregisterSession(sessionId);
            releaseSession();
            sessions.delete(sessionId);
            notifyEvent(new VideoSharingEvent(30005, sessionId, error.getErrorCode()));
        }

        /**
         * Session has been canceled
         */
        @Override
        public final void onSessionCanceled() {
            engine.unregisterSession(sessionId);
            releaseSession();
            sessions.delete(sessionId);

            if (session.isOutgoing()) {
                notifyEvent(new VideoSharingEvent(30003, sessionId, 4L));

            } else {
                notifyEvent(new VideoSharingEvent(30003, sessionId, 5L));

            }
        }

        /**
         * Session has failed silently
         */
        @Override
        public final void onSessionFailedSilently() {
            engine.unregisterSession(sessionId);
            releaseSession();
            sessions.delete(sessionId);
            // Silent failure is reported as an end event 30005 with value 8 rather than as a start
            // failure.
            notifyEvent(new VideoSharingEvent(30005, sessionId, 8L));
        }

        /**
         * Session warning, ignored
         */
        @Override
        public final void onSessionWarning(int warning, String text) {}

        /**
         * Re-Invitation callback
         */
        @Override
        public final void onReinviteRequest() {
            // Accept if Reinvite arrives
            VideoSharingSessionProvider.this.getSession(sessionId).accept();
        }

        /**
         * Session progress received
         */
        @Override
        public final void onSessionProgress() {
            // Progress and update events only notify; they do not touch the map or the engine
            // registration.
            notifyEvent(new VideoSharingEvent(30007, sessionId, 0L));
        }

        /**
         * Session updated
         */
        @Override
        public final void onSessionUpdated() {
            notifyEvent(new VideoSharingEvent(30008, sessionId, 0L));
        }

        /**
         * Session has been rejected
         *
         * @param code Error Code
         * @param reason Reason
         */
        @Override
        public final void onSessionRejected(int code, String reason) {
            // Rejection removes the session from the engine and map, but only codes 408, 603, 477,
            // 480 and 486 also reset the contact's refresh time.
            engine.unregisterSession(sessionId);
            sessions.delete(sessionId);

            switch (code) {

                case 403:
                    notifyEvent(new VideoSharingEvent(30003, sessionId, 2000L));
                    break;

                case 404:
                    notifyEvent(new VideoSharingEvent(30003, sessionId, 1L));
                    break;

                case 406:
                case 488:
                    // Example: a 406 or a 488 rejection both become event 30003 with value 6.
                    notifyEvent(new VideoSharingEvent(30003, sessionId, 6L));
                    break;

                case 408:
                case 603:
                    notifyEvent(new VideoSharingEvent(30003, sessionId, 3L));
                    releaseSession();
                    break;

                case 477:
                case 480:
                    notifyEvent(new VideoSharingEvent(30003, sessionId, 2L));
                    releaseSession();
                    break;

                case 486:
                    notifyEvent(new VideoSharingEvent(30003, sessionId, 4L));
                    releaseSession();
                    break;

                default:
                    // Any code not listed is passed through unchanged, so a rejection with 500
                    // yields event 30003 with value 500.
                    notifyEvent(new VideoSharingEvent(30003, sessionId, code));
                    break;
            }
        }

        private void releaseSession() {
            // Uses the remote contact of the wrapped session, not the engine id, to reset that
            // contact's last capability refresh to 0.
            String contact = session.getRemoteContact();
            VideoSharingSessionProvider.this.sessionNotifier.setLastRefresh(contact, 0L);
        }

        private void notifyEvent(VideoSharingEvent event) {

            // The observer's answer gates the EventBus post; with no observer, or after a failed
            // remote call dropped it, the default true lets the event be posted.
            if (engine.notifyVideoSharingOberver(event, true)) {
                EventBus.getInstance().post(event);
            }
        }
    }

    public VideoSharingSessionProvider(Context context,
            SharingService sharingService,
            VideoSharingEngine engine, CapabilityService sessionNotifier) {

        this.sessions = new LongSparseArray<ImsServiceSession>();

        this.context = context;
        this.engine = engine;
        this.sharingService = sharingService;
        this.sessionNotifier = sessionNotifier;
    }

    @Override
    public final Media[] getRemoteMedia(long sessionId) {

        // getSession throws IllegalArgumentException for an unknown id, while a remote SDP that
        // fails to parse yields an empty array instead.
        ImsServiceSession session = getSession(sessionId);
        String sdp = session.getRemoteSdp();

        try {
            return SessionUtil.toMedia(SdpParser.parse(sdp));

        } catch (SdpFormatException ex) {
            Log.e(TAG, "Invalid remote media: " + sdp, ex);
        }

        return new Media[0];
    }

    @Override
    public final Media[] getLocalMedia(long sessionId) {

        // Same contract as getRemoteMedia, but parses the SDP this side sent.
        ImsServiceSession session = getSession(sessionId);
        String sdp = session.getLocalSdp();

        try {
            return SessionUtil.toMedia(SdpParser.parse(sdp));

        } catch (SdpFormatException ex) {
            Log.e(TAG, "Invalid local media: " + sdp, ex);
        }

        return new Media[0];
    }

    @Override
    public final VideoSharingResult shareSession(long sessionId,
            String contact, Media media) {

        // Check if we can accept the sharing
        if (!canAcceptSession(contact)) {
            // A refusal carries id -1 rather than the caller's id, with code 101, and nothing is
            // stored.
            return VideoSharingResult.createFailure(-1L, 101, "To many sessions");
        }

        try {
            // The contact is marked as contacted before the session exists, so this happens even
            // if building or starting the session below fails.
            ContactUtils.markContactAsContactedAsync(context, contact);

            // When the media asks for its port to be chosen, a free local port is written into it
            // before the SDP is built from it.
            if (media.isLocalPortChoose()) {
                media.setLocalPort(PortAllocator.getFreePort());
            }

            String sdp = SessionUtil.toSessionDescription(media).toSdp();
            OriginatingVideoSharingSession session = new OriginatingVideoSharingSession(
                    sharingService, sdp, contact);
            // The listener is attached before start so callbacks raised during start reach it; the
            // session is stored only after start returns, so a throwing start leaves nothing in
            // the map.
            session.addListener(new SessionListener(sessionId, session));
            session.start();
            sessions.put(sessionId, session);
            return VideoSharingResult.createSuccess(sessionId);

        } catch (Exception ex) {
            Log.e(TAG, "Error while start video sharing session: " + ex.getMessage(), ex);
            // Any failure here, including unsupported media from SessionUtil, returns code 1 with
            // the exception message.
            return VideoSharingResult.createFailure(sessionId, 1, ex.getMessage());
        }
    }

    @Override
    public final VideoSharingResult acceptSession(long sessionId, Media media) {

        if (media.isLocalPortChoose()) {
            media.setLocalPort(PortAllocator.getFreePort());
        }

        // The cast expects the id to belong to an incoming session; an originating session here
        // throws ClassCastException, and an unknown id throws IllegalArgumentException.
        TerminatingVideoSharingSession session = (TerminatingVideoSharingSession) getSession(sessionId);

        try {
            // Only UnsupportedMediaException becomes a failure result; other exceptions propagate
            // to the engine, which reports them as code 1.
            session.setLocalSdp(SessionUtil.toSessionDescription(media).toSdp());
            session.accept();
            return VideoSharingResult.createSuccess(sessionId);

        } catch (SessionUtil.UnsupportedMediaException ex) {
            Log.e(TAG, "Unsupported local media: " + media, ex);
            return VideoSharingResult.createFailure(sessionId, 1, ex.getMessage());
        }
    }

    @Override
    public final VideoSharingResult updateSession(long sessionId, Media media) {

        ImsServiceSession session = getSession(sessionId);

        try {
            // Builds a fresh SDP from the given media and sends it as an update; success here
            // means only that the update was sent.
            session.setUpdateSdp(SessionUtil.toSessionDescription(media).toSdp());
            session.sendUpdate();
            return VideoSharingResult.createSuccess(sessionId);

        } catch (SessionUtil.UnsupportedMediaException ex) {
            Log.e(TAG, "Unsupported local media for proposal: " + media, ex);
            return VideoSharingResult.createFailure(sessionId, 1, ex.getMessage());
        }
    }

    @Override
    public final VideoSharingResult terminateSession(long sessionId) {
        ImsServiceSession session = getSession(sessionId);
        // An incoming session still in STARTING is rejected; every other session, including an
        // outgoing one still starting, is terminated.
        if ((session.isOutgoing() == false) && (session.getSessionState() == SessionState.STARTING)) {
            session.reject();

        } else {
            session.terminateSession();
        }
        return VideoSharingResult.createSuccess(sessionId);
    }

    @Override
    public final String getServiceProperty(String key) {

        // The only property answered: "true" when the configured RTP transport is SecureRTP,
        // otherwise "false"; every other key gives null.
        if ("property_secure_session".equals(key)) {
            return Boolean.toString(
                    sharingService.getConfiguration().getTransportRtp()
                            == ImsConfiguration.TransportRtp.SecureRTP);
        }

        // default fall through
        return null;
    }

    private ImsServiceSession getSession(long sessionId) {

        // The media, accept, update and terminate paths all go through here, so an id never stored
        // or already removed by the listener raises IllegalArgumentException.
        ImsServiceSession session = sessions.get(sessionId);

        if (session == null) {
            throw new IllegalArgumentException("Session not found! ID: " + sessionId);
        }

        return session;
    }

    public final void handleIncomingInvitation(VideoSharingSession session) {

        // Determine real functionality of a device with the help of DeviceHardwareConfiguration
        if (DeviceHardwareConfiguration.getPerformanceProfile() == DevicePerformanceProfile.INSUFFICIENT) {
            // On a device profiled as insufficient the invitation is declined before any id is
            // registered, so neither the engine nor the map ever holds it.
            Log.e(TAG,
                    "Not enough memory to support video sharing sessions or ARMv7 architecture not supported. Declining");
            declineSession(session);
            return;
        }

        // Registering session and let listener send events
        long sessionId = engine.registerSession(this);

        // The cast expects every invitation routed here to be incoming.
        TerminatingVideoSharingSession videoSession = (TerminatingVideoSharingSession) session;

        // The listener, the map and the broadcast all use this same id, tying the UI, the engine
        // and the IMS session together.
        videoSession.addListener(new SessionListener(sessionId, session));

        sessions.put(sessionId, videoSession);

        // Notify UI
        Bundle extras = new Bundle(10);

        String contact = session.getRemoteContact();

        extras.putString("jibe.intent.extra.userId", contact);
        extras.putString("jibe.intent.extra.userUri", session.getRemoteUri());

        // Pass this temporary internal session ID
        extras.putLong("jibe.intent.extra.sessionid", sessionId);

        // Pass video properties
        extras.putString("jibe.intent.extra.codec", TerminatingVideoSharingSession.getCodec());
        // Codec and size come from static getters on the session class, not from this particular
        // session.
        extras.putInt("jibe.intent.extra.width", TerminatingVideoSharingSession.getVideoWidth());
        extras.putInt("jibe.intent.extra.height", TerminatingVideoSharingSession.getVideoHeight());

        // Pass video orientation
        extras.putString("jibe.intent.extra.orientation", videoSession.getOrientation());

        // Pass contact's attributes
        ContactDatabase.ContactRecord contactData = ContactDatabase.getInstance().getContact(contact);
        // Contact extras and the contacted mark both come from the local contact database record
        // for the remote contact.
        ContactUtils.putContactExtras(contactData, extras);
        ContactUtils.markContactAsContactedByNumber(context, contactData.number);

        // The session id in these extras is the id the engine's accept, update and terminate calls
        // expect.
        Broadcasts.sendBroadcast(context, "st.jibe.intent.action.incomingVideoShare", extras);
    }

    private static void declineSession(ImsServiceSession session) {
        // The session is started and then rejected at once, with no listener attached and no map
        // entry, so no events are sent for it.
        session.start();
        session.reject();
    }

    private boolean canAcceptSession(String contact) {

        // If no session, allow to start the sharing
        if (sharingService.getSessionCount() == 0) {
            // No active sharing session always allows a new share, and two or more always refuse
            // one.
            return true;

        } else if (sharingService.getSessionCount() > 1) { // > 1, no more allowed
            return false;
        }

        // Else 1 session in progress
        ImsServiceSession session = null;

        // Extract first session
        Iterator<ImsServiceSession> iterator = sharingService.getSessions().iterator();

        // Get first only
        if (iterator.hasNext()) {
            // With exactly one session, a new share is allowed only if that one is an incoming
            // video share from the same number, for example sharing back to a contact who is
            // sharing with you.
            session = iterator.next();
        }

        // If the first session is an incoming video sharing session
        if (session instanceof TerminatingVideoSharingSession) {
            // Check if for same contact
            String ctc = session.getRemoteContact();

            // If same contact, allow to stream
            if (PhoneUtils.isSameNumber(ctc, contact)) {
                return true;
            }
        }

        // An outgoing session, an incoming one from another number, or no session found by the
        // iterator all block the new share.
        return false;
    }
}
