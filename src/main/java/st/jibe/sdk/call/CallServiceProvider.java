/*
 * Declares the operations CallEngine forwards to a provider. Per-call methods are keyed by the
 * session id the engine bound to this provider. The service-wide properties take no id.
 */
package st.jibe.sdk.call;

import st.jibe.sdk.client.call.CallServiceResult;
import st.jibe.sdk.client.call.ConnectionStats;
import st.jibe.sdk.client.session.Media;

/**
 * Does the calls the call engine hands over. Implementations receive the session id chosen by the
 * engine and must key their state on it.
 */
public interface CallServiceProvider {

    /**
     * The id is already bound in the engine when this runs. A result that doesn't succeed makes
     * the engine unbind it, and a thrown exception becomes code 1.
     */
    CallServiceResult initiateCall(long sessionId, String userId, Media media);

    CallServiceResult acceptCall(long sessionId, Media media);

    CallServiceResult rejectCall(long sessionId);

    CallServiceResult terminateCall(long sessionId);

    CallServiceResult updateCall(long sessionId, Media media);

    CallServiceResult holdCall(long sessionId);

    CallServiceResult resumeCall(long sessionId);

    /**
     * @return a CallHoldState value
     */
    int getHoldState(long sessionId);

    /**
     * @return the local video media of the call, or null
     */
    Media getLocalMedia(long sessionId);

    /**
     * @return the remote video media of the call, or null
     */
    Media getRemoteMedia(long sessionId);

    String getSessionProperty(long sessionId, String property);

    void setSessionProperty(long sessionId, String property, String value);

    String getProperty(String property);

    /**
     * CallEngine sets each service property on every provider but reads it back from the first one
     * only.
     */
    void setProperty(String property, String value);

    /**
     * @return the voice quality level of the call, -1 if unknown
     */
    int getCallStatus(long sessionId);

    ConnectionStats getConnectionStats(long sessionId);

    boolean isMuted(long sessionId);

    /**
     * @return true while the other side holds the call
     */
    boolean isHeldByRemote(long sessionId);

    /**
     * CallEngine's setLiveRtpForceMonitor calls this with its forceMonitor flag as mute.
     */
    void setMuted(long sessionId, boolean mute);

    boolean isAudioActive(long sessionId);
}
