/*
 * Bridges the SDK's call API onto an MMTEL service. Outgoing calls are created through the
 * service, and incoming ones arrive through onSessionAdded. Both kinds are stored in a sparse
 * array keyed by a long call id, and every later per-call method looks them up there. Each stored
 * session gets a SessionListener that turns session callbacks into CallEvent objects, hands them
 * to the CallEngine observer and, if it agrees, posts them on the EventBus. When a session ends,
 * fails or is aborted, its listener removes it from both the CallEngine and the array, after which
 * calls for that id find no session.
 */
package st.jibe.sdk.call.mmtel;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brivavex.rcs.core.ims.ServicesConfiguration;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelAudioSession;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelEventListener;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelSession;
import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.AudioCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.HighCompressionAudioCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.HighQualityAudioCodec;
import com.brasavik.rcs.core.ims.protocol.rtp.codec.audio.LowCpuAudioCodec;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDirection;
import com.brasavik.rcs.core.ims.protocol.sdp.SdpFormatException;
import com.brasavik.rcs.core.ims.protocol.sdp.SdpParser;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.ImsSessionListener;
import com.brasavik.rcs.core.ims.service.ImsServiceSession;

import de.norraren.dreamstream.AudioProfile;
import de.norraren.dreamstream.DeviceHardwareConfiguration;
import de.norraren.dreamstream.DevicePerformanceProfile;
import de.norraren.dreamstream.DreamStats;

import java.util.HashMap;
import java.util.Map;

import st.jibe.sdk.call.CallEngine;
import st.jibe.sdk.call.CallServiceProvider;
import st.jibe.sdk.client.call.AudioEncodingOption;
import st.jibe.sdk.client.call.CallEvent;
import st.jibe.sdk.client.call.CallHoldState;
import st.jibe.sdk.client.call.CallMediaInfo;
import st.jibe.sdk.client.call.CallServiceResult;
import st.jibe.sdk.client.call.ConnectionStats;
import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.client.utils.NetworkUtil;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.rcs.cache.CapabilityService;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.session.ims.SessionUtil;
import st.jibe.sdk.util.Analytics;
import st.jibe.sdk.util.Broadcasts;
import st.jibe.sdk.util.ContactUtils;

/**
 * The implementation of a {@code CallServiceProvider} that forwards the calls to the MMTEL Service.
 */
public class CallProvider implements ImsSessionListener, CallServiceProvider {

    private static final String TAG = CallProvider.class.getCanonicalName();
    /**
     * Shared zero-length result of parseMedia for blank or unparsable SDP, so callers test the
     * length instead of checking for null.
     */
    private static final Media[] EMPTY_MEDIA = new Media[0];

    /**
     * Provider-wide properties, read only when a session is created or added (applyProperties), so
     * changing one here does not reach sessions already running.
     */
    private HashMap<String, String> properties = new HashMap<>();
    /**
     * Live sessions keyed by call id: for outgoing calls the id the caller passed to initiateCall,
     * for incoming ones the id returned by CallEngine.registerSession. SessionListener removes
     * entries when a session ends.
     */
    private LongSparseArray<MmtelSession> sessions = new LongSparseArray<>();
    private CallEngine callEngine;
    private Context context;
    private MmtelService mmtelService;
    private CapabilityService capabilityService;
    private EventBus eventBus = EventBus.getInstance();

    public CallProvider(final Context context, MmtelService mmtelService, CallEngine callEngine, CapabilityService capabilityService) {
        this.context = context;
        this.callEngine = callEngine;
        this.mmtelService = mmtelService;
        this.capabilityService = capabilityService;

        // Runs on each construction, before this provider creates or accepts any session of its
        // own.
        MmtelAudioSession.updateLocalMedia();
    }

    /**
     * Reads the session's own audio SDP and returns the first media parsed from it. Returns null
     * when the id is unknown, the session has no audio SDP, or parsing yields no media.
     */
    @Override
    public Media getLocalMedia(long sessionId) {
        MmtelSession session = getSession(sessionId);
        if (session != null) {
            String sdp = session.getAudioSdp();
            if (sdp != null) {
                Media[] media = parseMedia(sdp);
                if (media.length > 0) {
                    return media[0];
                }
            }
        }

        return null;
    }

    /**
     * Never returns null: blank SDP and SDP that SdpParser rejects both yield EMPTY_MEDIA, the
     * latter after logging the full SDP text.
     */
    private static Media[] parseMedia(String sdp) {
        if (TextUtils.isEmpty(sdp)) {
            return EMPTY_MEDIA;
        }

        try {
            return SessionUtil.toMedia(SdpParser.parse(sdp));
        } catch (SdpFormatException e) {
            Log.e(TAG, "Invalid SDP: " + sdp, e);
            return EMPTY_MEDIA;
        }
    }

    /**
     * Same steps as getLocalMedia but reads the remote audio SDP instead of the local one.
     */
    @Override
    public Media getRemoteMedia(long sessionId) {
        MmtelSession session = getSession(sessionId);
        if (session != null) {
            String sdp = session.getRemoteAudioSdp();
            if (sdp != null) {
                Media[] media = parseMedia(sdp);
                if (media.length > 0) {
                    return media[0];
                }
            }
        }

        return null;
    }

    /**
     * Runs its checks in order and returns the first failing code: any existing service session
     * gives 101, a disabled service gives 104, and a network the service is not enabled on gives
     * 103. Only when all pass is a session created, stored under the caller's sessionId and
     * started, returning 0. Being synchronized, two initiateCall calls on one provider run one
     * after the other.
     */
    @Override
    public synchronized CallServiceResult initiateCall(final long sessionId, final String userId, final Media media) {
        Analytics.logEvent("MMTelCallServiceProvider: initateCall()");

        // Check on ongoing session (there can be only one at this point in time)
        if (mmtelService.getSessionCount() > 0) {
            listOngoingSessions();
            return new CallServiceResult(sessionId, 101);
        }

        // Read RCS configuration
        RcsConfiguration config = ServiceEngines.getInstance().getRcsEngine()
                .getImsModule().getConfig();

        // Check if service is disabled
        final ServicesConfiguration.NetworkDependentService ndService;
        // A non-null media argument selects the video call service settings for the enable checks
        // below; without media the voice call settings apply.
        if (media != null) {
            ndService = config.getServicesConfiguration().getVideoCallService();
        } else {
            ndService = config.getServicesConfiguration().getVoiceCallService();
        }

        if (ndService.isDisabled()) {
            return new CallServiceResult(sessionId, 104);
        }

        // Check which networks the service is enabled on.
        if (!NetworkUtil.isServiceAvailable(context, ndService)) {
            // Network policy does not enable the service on this network
            return new CallServiceResult(sessionId, 103);
        }

        // Mark contact as contacted
        ContactUtils.markContactAsContactedAsync(context, userId);

        // Create a new call session
        MmtelSession session = mmtelService.createAudioSession(userId);
        // Without media the audio SDP is cleared; otherwise the given media is converted to an SDP
        // media description and stored as the session's audio SDP.
        if (media == null) {
            session.setAudioSdp(null);
        } else {
            session.setAudioSdp(SessionUtil.toMediaDescription(media).toSdp());
        }

        // Register session to be able to find it
        sessions.put(sessionId, session);
        // The listener and the stored properties are set before start(), so the session starts
        // with both already in place.
        session.setListener(new SessionListener(sessionId, session));
        applyProperties(session);

        // Start the session
        session.start();

        return new CallServiceResult(sessionId, 0);
    }

    private void listOngoingSessions() {
        for (ImsServiceSession session : mmtelService.getSessions()) {
            if (session != null) {
                String description = "Ongoing session " + session.getSessionId();
            }
        }
    }

    /**
     * Accepts a call.
     *
     * @param sessionId the call session id.
     *
     * @return the call service result.
     */
    @Override
    public CallServiceResult acceptCall(long sessionId, Media media) {
        Analytics.logEvent("MMTelCallServiceProvider: acceptCall()");

        MmtelSession session = getSession(sessionId);
        // Code 9 is what every per-call command here returns when the id was never stored or its
        // session has already been removed.
        if (session == null) {
            return new CallServiceResult(sessionId, 9);
        }

        // Given media becomes the session's audio SDP while no remote description exists, and its
        // local audio SDP once one does. With null media the session is accepted with whatever SDP
        // it already holds.
        if (media != null) {
            MediaDescription localMedia = SessionUtil.toMediaDescription(media);
            if (session.getRemoteAudioSdp() == null) {
                // No remote media description yet
                session.setAudioSdp(localMedia.toSdp());
            } else {
                // A remote media description exists; set this one as the local media
                // for the session.
                session.setLocalAudioSdp(localMedia.toSdp());
            }
        }

        session.accept();

        return new CallServiceResult(sessionId, 0);
    }

    @Override
    public CallServiceResult rejectCall(long sessionId) {
        Analytics.logEvent("MMTelCallServiceProvider: rejectCall()");

        MmtelSession session = getSession(sessionId);
        if (session == null) {
            return new CallServiceResult(sessionId, 9);
        }

        session.reject();

        return new CallServiceResult(sessionId, 0);
    }

    @Override
    public CallServiceResult terminateCall(long sessionId) {
        Analytics.logEvent("MMTelCallServiceProvider: terminateCall()");

        MmtelSession session = getSession(sessionId);
        if (session == null) {
            return new CallServiceResult(sessionId, 9);
        }

        session.terminateSession();

        return new CallServiceResult(sessionId, 0);
    }

    /**
     * Builds the new SDP from the session's current local SDP plus the given media, stores it as
     * the update SDP and sends it. Only an SdpFormatException from that parsing is turned into
     * code 5; otherwise 0 is returned as soon as the update has been sent.
     */
    @Override
    public CallServiceResult updateCall(long sessionId, Media media) {
        Analytics.logEvent("MMTelCallServiceProvider: updateCall()");

        MmtelSession session = getSession(sessionId);
        if (session == null) {
            return new CallServiceResult(sessionId, 9);
        } else {
            String sdp = null;
            try {
                sdp = SessionUtil.appendMedia(SdpParser.parse(session.getLocalSdp()), media).toSdp();
                session.setUpdateSdp(sdp);
                session.sendUpdate();

            } catch (SdpFormatException e) {
                Log.e(TAG, "Unsuppported local media or update media!", e);
                return new CallServiceResult(sessionId, 5);
            }

            return new CallServiceResult(sessionId, 0);
        }
    }

    /**
     * Gets the hold state of the specified session.
     *
     * @param sessionId the call session id.
     * @return the hold state.
     */
    @Override
    public int getHoldState(long sessionId) {
        MmtelSession session = getSession(sessionId);

        // A missing session reports CallHoldState.UNKNOWN's value; otherwise the session's own
        // integer hold state is passed through unchanged.
        return session == null ? CallHoldState.UNKNOWN.getValue() : session.getHoldState();
    }

    /**
     * Put call on hold.
     *
     * @param sessionId the call session id.
     *
     * @return the call service result.
     */
    @Override
    public CallServiceResult holdCall(long sessionId) {
        Analytics.logEvent("MMTelCallServiceProvider: holdCall()");

        MmtelSession session = getSession(sessionId);
        if (session == null) {
            return new CallServiceResult(sessionId, 9);
        }

        // Any exception from the session is logged and reported as code 1 instead of being thrown
        // to the caller.
        try {
            session.holdCall();

            return new CallServiceResult(sessionId, 0);
        } catch (Exception e) {
            Log.e(TAG, "Error while putting session on hold: " + e.getMessage(), e);
            return new CallServiceResult(sessionId, 1);
        }
    }

    @Override
    public CallServiceResult resumeCall(long sessionId) {
        Analytics.logEvent("MMTelCallServiceProvider: resumeCall()");

        MmtelSession session = getSession(sessionId);
        if (session == null) {
            return new CallServiceResult(sessionId, 9);
        }

        // Mirrors holdCall: 9 for an unknown id, 1 for any exception, 0 otherwise.
        try {
            session.resumeCall();

            return new CallServiceResult(sessionId, 0);
        } catch (Exception e) {
            Log.e(TAG, "Error while resuming session: " + e.getMessage(), e);
            return new CallServiceResult(sessionId, 1);
        }
    }

    @Override
    public String getSessionProperty(long sessionId, String property) {
        MmtelSession session = getSession(sessionId);
        // applyProperty does not pass the encoding-option or audio-profile keys to putParameter,
        // so those two keys are not stored as session parameters by this provider.
        return session == null ? null : session.getParameter(property);
    }

    /**
     * Applies one property to one live session only. The value is neither stored in the provider
     * map nor applied to later sessions, and an unknown id is ignored silently.
     */
    @Override
    public void setSessionProperty(long sessionId, String property, String value) {
        MmtelSession session = getSession(sessionId);
        if (session == null) {
            return;
        }

        applyProperty(session, property, value);
    }

    /**
     * Only stored here; it takes effect for sessions created or added after this call, through
     * applyProperties.
     */
    @Override
    public void setProperty(String property, String value) {
        properties.put(property, value);
    }

    @Override
    public String getProperty(String property) {
        // This key is computed from the MMTEL configuration on every call: true when the RTP
        // transport is SecureRTP. Any value stored under the same key in the map is never
        // returned.
        if ("property_secure_session".equals(property)) {
            return Boolean.toString(mmtelService.getConfiguration().getTransportRtp() == ImsConfiguration.TransportRtp.SecureRTP);
        }
        return properties.get(property);
    }

    @Override
    public int getCallStatus(long sessionId) {
        MmtelSession session = getSession(sessionId);

        // -1 marks an unknown id; otherwise the session's stream count is returned, so 0 is a
        // possible result for a live session.
        return session == null ? -1 : session.getStreamCount();
    }

    @Override
    public ConnectionStats getConnectionStats(long sessionId) {
        // Returns null when the id is unknown or the session returns no stats; otherwise the
        // session's DreamStats are wrapped.
        MmtelSession session = getSession(sessionId);
        if (session != null) {
            DreamStats stats = session.getStats();
            if (stats != null) {
                return new ConnectionStats(stats);
            }
        }

        return null;
    }

    @Override
    public boolean isMuted(long sessionId) {
        MmtelSession session = getSession(sessionId);
        return session == null ? false : session.isMuted();
    }

    /**
     * The other side holds the call when its last offer left this side's audio receiving only, or
     * inactive.
     */
    @Override
    public boolean isHeldByRemote(long sessionId) {
        // A missing session, or one with no local media description, counts as not held.
        MmtelSession session = getSession(sessionId);
        MediaDescription audio = session == null ? null : session.getLocalMedia();
        return audio != null && (audio.getDirection() == MediaDirection.RECEIVE_ONLY
                || audio.getDirection() == MediaDirection.INACTIVE);
    }

    @Override
    public void setMuted(long sessionId, boolean mute) {
        // Does nothing for an unknown id.
        MmtelSession session = getSession(sessionId);
        if (session != null) {
            session.setMediaEnabled(mute);
        }
    }

    @Override
    public boolean isAudioActive(long sessionId) {
        MmtelSession session = getSession(sessionId);
        // Active means the session reports itself connected; an unknown id gives false.
        return session == null ? false : session.isConnected();
    }

    /**
     * Checks an arriving session in a fixed order. A device too weak for VoIP declines it. Any
     * session already counted by the service, or a phone call that is ringing or off-hook,
     * auto-rejects it with a broadcast. A blocked contact rejects it with no broadcast. Only a
     * session that passes every check gets a call id from the CallEngine, a listener, the stored
     * properties, a start and the incomingCall broadcast.
     */
    @Override
    public void onSessionAdded(ImsService imsService, ImsServiceSession session) {
        Analytics.logEvent("MMTelCallServiceProvider: incomingServiceSession()");

        // Checked before anything else, so on such a device an incoming call never registers with
        // the CallEngine or broadcasts incomingCall.
        if (DeviceHardwareConfiguration.getPerformanceProfile() == DevicePerformanceProfile.INSUFFICIENT) {
            Log.e(TAG, "Not enough memory to support VoIP calls or ARMv7 architecture not supported. Declining.");
            declineSession(session);
            return;
        }

        // Check on ongoing session (there can be only one at this point in time)
        if (imsService.getSessionCount() > 0) {
            listOngoingSessions();
            // Reject the session
            autoReject(session);
            return;
        }

        if (isInCall()) {
            autoReject(session);
            return;
        }

        // Check if contact is blocked
        ContactDatabase db = ContactDatabase.getInstance();
        String userId = session.getUserId();

        if (db.isBlocked(userId)) {
            rejectSession(session);
            // No auto-rejected broadcast for blocked contacts
            return;
        }

        // Update calls map
        long sessionId = callEngine.registerSession(this);
        // Precondition: the added session must be an MmtelSession, or this cast throws
        // ClassCastException.
        final MmtelSession mmtelSession = (MmtelSession) session;
        mmtelSession.setListener(new SessionListener(sessionId, mmtelSession));
        sessions.put(sessionId, mmtelSession);
        applyProperties(mmtelSession);
        session.start();

        // Notify observers with a broadcast
        Bundle data = new Bundle(6);
        data.putString("jibe.intent.extra.userId", userId);
        data.putString("jibe.intent.extra.userUri", session.getRemoteContact());
        data.putLong("jibe.intent.extra.sessionid", sessionId);
        // Media bits are taken from the remote SDP; see computeMediaInfo for the bit layout.
        int mediaInfo = computeMediaInfo(session);
        data.putInt("jibe.intent.extra.mediaInfo", mediaInfo);

        // Populate with contact details
        ContactDatabase.ContactRecord record = db.getContact(userId);
        ContactUtils.putContactExtras(record, data);

        // Mark contact as contacted
        ContactUtils.markContactAsContactedAsync(context, record.contactId);

        Broadcasts.sendBroadcast(context, "st.jibe.intent.action.incomingCall", data);

        return;
    }

    /**
     * Starts the session and then terminates it. Only the insufficient-performance path uses it,
     * and it sends no broadcast.
     */
    private static void declineSession(ImsServiceSession session) {
        // Start the session
        session.start();
        // Abort the session
        session.terminateSession();
    }

    /**
     * Starts the session and then rejects it. Blocked contacts use it directly; autoReject adds a
     * broadcast on top.
     */
    private static void rejectSession(ImsServiceSession session) {
        // Start the session
        session.start();
        // Reject the session
        session.reject();
    }

    private void autoReject(ImsServiceSession session) {
        rejectSession(session);
        // Broadcast a message about auto-rejected call
        notifyAutoRejected(session);
    }

    /**
     * The broadcast carries only the user id and the remote media bits, with no session id,
     * because a rejected session was never registered with the CallEngine.
     */
    private void notifyAutoRejected(ImsServiceSession session) {
        Bundle data = new Bundle(2);
        data.putString("jibe.intent.extra.userId", session.getUserId());
        int mediaInfo = computeMediaInfo(session);
        data.putInt("jibe.intent.extra.mediaInfo", mediaInfo);

        Broadcasts.sendBroadcast(context, "st.jibe.intent.action.incomingCallAutoRejected", data);
    }

    /**
     * True while a regular phone call is off-hook or ringing, so only the idle state lets an
     * incoming VoIP call through.
     */
    private boolean isInCall() {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK ||
                telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * Applies every stored property to a newly created or added session, in the HashMap's
     * iteration order, which is unspecified.
     */
    private void applyProperties(MmtelSession session) {
        for (Map.Entry<String, String> property : properties.entrySet()) {
            applyProperty(session, property.getKey(), property.getValue());
        }
    }

    /**
     * Keys equal to the fully qualified class name of AudioEncodingOption or AudioProfile select
     * codecs or an audio profile override. Every other key goes to putParameter unchanged.
     */
    private static void applyProperty(MmtelSession session, String property, String value) {
        if (AudioEncodingOption.class.getName().equals(property)) {
            applyEncodingOption(session, value);
            return;
        }

        if (AudioProfile.class.getName().equals(property)) {
            applyAudioProfile(session, value);
            return;
        }

        session.putParameter(property, value);
    }

    /**
     * Only an MmtelAudioSession takes a profile override. Other session types, and values for
     * which AudioProfile.valueOf returns null, are logged and skipped.
     */
    private static void applyAudioProfile(MmtelSession session, String value) {
        if (!(session instanceof MmtelAudioSession)) {
            Log.w(TAG, "Cannot apply audio profile to session of type " + session.getClass()
                    .getCanonicalName());
            return;
        }

        AudioProfile audioProfile = AudioProfile.valueOf(value);
        if (audioProfile == null) {
            Log.w(TAG, "Unknown audio profile: " + value);
            return;
        }

        ((MmtelAudioSession) session).setAudioProfileOverride(audioProfile);
    }

    /**
     * The value must name an AudioEncodingOption constant. Enum.valueOf throws
     * IllegalArgumentException for any other string and NullPointerException for null, and either
     * exception propagates out of applyProperty.
     */
    private static void applyEncodingOption(MmtelSession session, String audioEncodingOption) {
        AudioEncodingOption option = AudioEncodingOption.valueOf(audioEncodingOption);

        // Codecs are given in order of preference
        switch (option) {
            case MIN_CPU_USAGE:
                session.setSupportedCodecs(new LowCpuAudioCodec(), new HighCompressionAudioCodec(), new HighQualityAudioCodec());
                break;
            // Example: MAX_QUALITY offers the high-quality codec first, then the low-CPU codec,
            // then the high-compression codec as fallbacks.
            case MAX_QUALITY:
                session.setSupportedCodecs(new HighQualityAudioCodec(), new LowCpuAudioCodec(), new HighCompressionAudioCodec());
                break;
            case MAX_COMPRESSION:
                session.setSupportedCodecs(new HighCompressionAudioCodec(), new HighQualityAudioCodec(), new LowCpuAudioCodec());
                break;
            // Any other constant falls back to the low-CPU codec alone, leaving no alternative
            // codec to negotiate.
            default:
                session.setSupportedCodecs(new AudioCodec[] {
                                new LowCpuAudioCodec()
                        }
                );
        }
    }

    /**
     * Builds a bitmask over every media line of the remote SDP, where a missing direction counts
     * as both send and receive. Example: audio with no direction plus image RECEIVE_ONLY gives
     * 1|2|8 = 11. Inactive lines and other media types add nothing, and an SDP that fails to parse
     * yields 0.
     */
    private static int computeMediaInfo(ImsServiceSession session) {
        int mediaInfo = 0;
        String sdp = session.getRemoteSdp();
        try {
            for (MediaDescription mediaDescription : SdpParser.parse(sdp).getMediaDescriptions()) {
                final MediaDirection direction = mediaDescription.getDirection();

                // Bits: 1 audio send, 2 audio receive, 4 image send, 8 image receive
                if (mediaDescription.isAudio()) {
                    if (direction == MediaDirection.SEND_ONLY) {
                        mediaInfo |= 1;
                    }
                    if (direction == MediaDirection.RECEIVE_ONLY) {
                        mediaInfo |= 2;
                    }
                    if (direction == null || direction == MediaDirection.SEND_RECEIVE) {
                        mediaInfo |= 1;
                        mediaInfo |= 2;
                    }
                }
                else if (mediaDescription.isImage()) {
                    if (direction == MediaDirection.SEND_ONLY) {
                        mediaInfo |= 4;
                    }
                    if (direction == MediaDirection.RECEIVE_ONLY) {
                        mediaInfo |= 8;
                    }
                    if (direction == null || direction == MediaDirection.SEND_RECEIVE) {
                        mediaInfo |= 4;
                        mediaInfo |= 8;
                    }
                }
            }
        } catch (SdpFormatException e) {
            Log.e(TAG, "Invalid remote media: " + sdp, e);
            mediaInfo = 0;
        }

        return mediaInfo;
    }

    /**
     * Returns null for ids never stored and for ids the listener has already removed.
     */
    private MmtelSession getSession(long sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * One instance per session, bound to that session's call id. Each terminal callback removes
     * the id from both the CallEngine and the sessions array before dispatching, so later provider
     * lookups for that id return null.
     */
    private final class SessionListener implements MmtelEventListener {

        private long sessionId;
        /**
         * Hold state captured in onSessionUpdating and read by onSessionUpdated to choose the
         * completion event; 0 selects the plain events.
         */
        private int previousHoldState = 0;
        private MmtelSession session;

        public SessionListener(long sessionId, MmtelSession session) {
            this.sessionId = sessionId;
            this.session = session;
        }

        /**
         * Set on one session, the listener is not told of the sessions added to the service.
         */
        @Override
        public final void onSessionAdded(ImsService service, ImsServiceSession added) {
        }

        @Override
        public final void onSessionAccepted() {
            dispatchEvent(new CallEvent(50001, sessionId, 0L));
        }

        @Override
        public final void onSessionStarted() {
            dispatchEvent(new CallEvent(50002, sessionId, 0L));
        }

        /**
         * Cleans up first, then maps the failure code to the event's reason value. Several codes
         * share a reason; 408, 477, 480 and 603 also refresh the remote user's capabilities, and
         * unmapped codes pass through unchanged as the reason. Example: error 486 dispatches event
         * 50003 with reason 4.
         */
        @Override
        public final void onSessionStartFailed(int error, String reason) {
            // Make sure to clean up callmanager map
            callEngine.unregisterSession(sessionId);
            sessions.delete(sessionId);

            switch (error) {
                case 403:
                    dispatchEvent(new CallEvent(50003, sessionId, 2000L));
                    break;
                case 404:
                    dispatchEvent(new CallEvent(50003, sessionId, 1L));
                    break;
                case 486:
                    dispatchEvent(new CallEvent(50003, sessionId, 4L));
                    break;
                case 480:
                case 477:
                    dispatchEvent(new CallEvent(50003, sessionId, 2L));

                    refreshCapabilities();
                    break;
                case 603: // Decline
                    dispatchEvent(new CallEvent(50003, sessionId, 3L));
                    refreshCapabilities();
                    break;
                case 500:
                case 503:
                    dispatchEvent(new CallEvent(50003, sessionId, 9L));
                    break;
                case 408:
                    dispatchEvent(new CallEvent(50003, sessionId, 3L));
                    refreshCapabilities();
                    break;
                case 406: // Not Acceptable
                case 488: // Not Acceptable here
                    dispatchEvent(new CallEvent(50003, sessionId, 6L));
                    break;
                default:
                    dispatchEvent(new CallEvent(50003, sessionId, error));
            }
        }

        /**
         * Uses the listener's own session reference, which stays readable after the session has
         * been deleted from the array.
         */
        private void refreshCapabilities() {
            String userId = session.getUserId();
            capabilityService.requestCapabilities(userId, 0L);
        }

        @Override
        public final void onSessionStartError(ImsServiceSessionException exception) {
            // Make sure to clean up callmanager map
            callEngine.unregisterSession(sessionId);
            sessions.delete(sessionId);

            // The exception's own error code becomes the reason, with none of the mapping applied
            // in onSessionStartFailed.
            dispatchEvent(new CallEvent(50003, sessionId, exception.getErrorCode()));
        }

        /**
         * The reason depends on direction: an incoming session gives 5 and an outgoing one 4.
         * onSessionAbortedByRemote uses the opposite pairing.
         */
        @Override
        public final void onSessionAborted() {
            // Make sure to clean up callmanager map
            callEngine.unregisterSession(sessionId);
            sessions.delete(sessionId);

            if (session.isIncoming()) {
                dispatchEvent(new CallEvent(50003, sessionId, 5L));
            } else {
                dispatchEvent(new CallEvent(50003, sessionId, 4L));
            }
        }

        @Override
        public final void onSessionAbortedByRemote() {
            // Make sure to clean up callmanager map
            callEngine.unregisterSession(sessionId);
            sessions.delete(sessionId);

            if (session.isIncoming()) {
                dispatchEvent(new CallEvent(50003, sessionId, 4L));
            } else {
                dispatchEvent(new CallEvent(50003, sessionId,
                        5L));
            }
        }

        /**
         * A normal end reports 50005 with reason 0; the two variants below send the same event
         * with the exception's code or with 8.
         */
        @Override
        public final void onSessionTerminated() {
            // Make sure to clean up callmanager map
            callEngine.unregisterSession(sessionId);
            sessions.delete(sessionId);

            dispatchEvent(new CallEvent(50005, sessionId, 0L));
        }

        @Override
        public final void onSessionTerminatedWithError(ImsServiceSessionException exception) {
            // Make sure to clean up callmanager map
            callEngine.unregisterSession(sessionId);
            sessions.delete(sessionId);

            dispatchEvent(new CallEvent(50005, sessionId,
                    exception.getErrorCode()));
        }

        @Override
        public final void onSessionTerminatedByRemote() {
            // Make sure to clean up callmanager map
            callEngine.unregisterSession(sessionId);
            sessions.delete(sessionId);

            dispatchEvent(new CallEvent(50005, sessionId,
                    8L));
        }

        /**
         * Reports which media differ between what the peer currently has and what it now offers,
         * without applying anything to the session.
         */
        @Override
        public final void onUpdateReceived() {
            dispatchEvent(createMediaInfoEvent());
        }

        @Override
        public final void onSessionUpdating() {
            // Stores the hold state at the start of an update so onSessionUpdated can send the
            // matching completion. States 1 and 3 have their own start events; every other state
            // gets the generic one.
            previousHoldState = session.getHoldState();

            switch (previousHoldState) {
                case 1:
                    dispatchEvent(new CallEvent(50010, sessionId, 0L));
                    break;

                case 3:
                    dispatchEvent(new CallEvent(50012, sessionId,
                            0L));
                    break;

                default:
                    dispatchEvent(new CallEvent(50007, sessionId, 0L));
                    break;
            }
        }

        @Override
        public final void onSessionUpdated() {
            int holdState = previousHoldState;
            // Reset after each completed update so that a later update with no preceding
            // onSessionUpdating reports the plain updated event (50008). Reset before the event,
            // so an update that its receiver starts at once keeps the state it captured.
            previousHoldState = 0;
            // Each completion event pairs with the start event sent by onSessionUpdating: 50010
            // with 50011, 50012 with 50013, and 50007 with 50008.
            switch (holdState) {
                case 1:
                    dispatchEvent(new CallEvent(50011, sessionId,
                            0L));
                    break;

                case 3:
                    dispatchEvent(new CallEvent(50013, sessionId,
                            0L));
                    break;

                default:
                    dispatchEvent(new CallEvent(50008, sessionId, 0L));
                    break;
            }
        }

        @Override
        public final void onSessionUpdateFailed(int error, String reason) {
            // The raw error code becomes the reason, and the session stays stored, unlike after a
            // start failure.
            dispatchEvent(new CallEvent(50009, sessionId, error));
        }

        /**
         * Compares media parsed from the current remote SDP with media parsed from the offered
         * SDP. Blank or invalid SDP becomes an empty array, so that side counts as having no
         * media. The resulting change bitmask becomes the event value.
         */
        private CallEvent createMediaInfoEvent() {
            String currentMedia = session.getRemoteSdp();
            String offeredMedia = session.getOfferedSdp();

            int mediaInfo = CallMediaInfo.toBitmask(CallMediaInfo.getChanges(
                    parseMedia(currentMedia),
                    parseMedia(offeredMedia)));

            return new CallEvent(50006, sessionId, mediaInfo);
        }

        /**
         * The CallEngine observer sees every event first; the EventBus receives it only when
         * callObserver returns true.
         */
        private void dispatchEvent(CallEvent event) {
            if (callEngine.callObserver(event, true)) {
                eventBus.post(event);
            }
        }
    };
}
