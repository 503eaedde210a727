package st.jibe.sdk.client.call;

import st.jibe.sdk.client.call.CallServiceResult;
import st.jibe.sdk.client.call.ConnectionStats;
import st.jibe.sdk.client.call.ICallObserver;
import st.jibe.sdk.client.session.Media;

/**
 * The engine's voice and video calls, as the client CallService and its CallSessions reach them.
 * Calls are the ids the results carry; media is the local side's video media, null for voice.
 */
interface ICall {
    void setCallObserver(ICallObserver observer);

    long[] getActiveCalls();

    CallServiceResult initiateCall(String contact, in Media media);

    CallServiceResult acceptCall(long callId, in Media media);

    CallServiceResult rejectCall(long callId);

    CallServiceResult updateCall(long callId, in Media media);

    CallServiceResult terminateCall(long callId);

    CallServiceResult hold(long callId);

    CallServiceResult resume(long callId);

    /**
     * @return the hold state, a CallHoldState value
     */
    int getCallHoldState(long callId);

    boolean isHeldByRemote(long callId);

    /**
     * @return the remote side's video media of the call, null for a voice call
     */
    Media getRemoteVideoMedia(long callId);

    /**
     * @return the video media the remote side offers in a pending update
     */
    Media getRemoteVideoUpdateMedia(long callId);

    String getCallServiceProperty(String name);

    void setCallServiceProperty(String name, String value);

    String getCallProperty(long callId, String name);

    void setMicrophoneMute(boolean mute);

    boolean isMicrophoneMute();

    int getVoiceCallQualityLevel(long callId);

    ConnectionStats getVoiceCallStats(long callId);

    boolean isLiveRtpActive(long callId);

    void setLiveRtpForceMonitor(long callId, boolean forceMonitor);
}
