package st.jibe.sdk.client.call;

import android.content.Context;
import android.os.RemoteException;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;

import com.brasavik.rcs.platform.network.AndroidNetworkFactory;
import com.brasavik.rcs.platform.network.NetworkFactory;

import de.norraren.dreamstream.AudioProfile;
import de.norraren.dreamstream.DeviceHardwareConfiguration;
import de.norraren.dreamstream.DreamVideo;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.call.local.CallSession;
import st.jibe.sdk.client.call.local.CallSessionListener;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.client.video.CameraMediaSource;
import st.jibe.sdk.client.video.CameraPreview;

/**
 * Service for voice and video calls. Uses DreamSDK for video call features.
 */
public class CallService extends JibeService<ICall> {

    private static final String TAG = CallService.class.getCanonicalName();
    /**
     * The session table is static, so every CallService instance shares it and the observer can
     * route events without an instance. Keys are the call ids assigned by the remote service.
     */
    private static LongSparseArray<CallSession> sessions = new LongSparseArray<CallSession>() {
        @Override
        public synchronized CallSession get(long key) {
            return super.get(key);
        }

        @Override
        public synchronized void put(long key, CallSession value) {
            super.put(key, value);
        }

        @Override
        public synchronized void remove(long key) {
            super.remove(key);
        }
    };
    /**
     * The only path that removes a session from the table; the session is released after removal
     * so no event can reach a released session.
     */
    private CallSessionListener sessionListener = new CallSessionListener() {
        @Override
        public final void onSessionClosed(CallSession session) {
            sessions.remove(session.getCallId());
            session.release();
        }
    };
    private static ICallObserver observer;

    static {
        // Loads the Android network factory once per process, and only if none is registered yet.
        // A failure is printed and otherwise ignored, so class loading never fails here.
        if (NetworkFactory.getFactory() == null) {
            try {
                //bootstrapping the AndroidNetworkFactory class on default
                NetworkFactory.loadFactory(AndroidNetworkFactory.class.getName());
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        // A single static observer serves all instances, since it reads only the static session
        // table.
        observer = new ICallObserver.Stub() {
            /**
             * Passes a call event to the session it belongs to.
             *
             * @param event the call event
             * @return true if no session is known for the event, else the session's result
             */
            @Override
            public final boolean callEvent(Event event) throws RemoteException {
                long source = event.getSource();

                // Events for calls this client never created or accepted, such as a fresh incoming
                // call, have no session and are reported as handled by returning true.
                CallSession session = sessions.get(source);
                if (session == null) {
                    return true;
                }

                return session.handleEvent(event);
            }
        };
    }

    public CallService(Context context, JibeServiceListener listener) {
        super(ICall.class, context, listener);
    }

    /**
     * Connects the service to the Call service running on the device.
     *
     * @return true on success, false otherwise
     */
    @Override
    public boolean connect() {
        return super.connect();
    }

    @Override
    public void disconnect() {
        super.disconnect();
    }

    /**
     * Returns ids of active calls.
     *
     * @return a list of call ids
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public long[] getActiveCalls() throws JibeServiceException {
        checkConnected();
        try {
            return getService().getActiveCalls();
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while getting active calls: " + e.getMessage());
        }
    }

    /**
     * Check if a call is in video mode
     *
     * @param callId - session
     */
    public boolean isVideoCall(long callId) throws JibeServiceException {
        // Local video counts only while the session is CONNECTED, but remote video is checked
        // without regard to state.
        return isLocalVideoActive(callId) || isRemoteVideoActive(callId);
    }

    /**
     * Initiate a call.
     *
     * @param contact      the remote partner
     * @param videoSource  - the video source to be sent
     * @param videoPreview - the video sink where the incoming video will be shown
     * @return an object encapsulating outgoing call result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult initiateCall(String contact, CameraMediaSource videoSource, CameraPreview videoPreview) throws JibeServiceException {

        checkConnected();

        CallSession callSession;
        try {
            // The secure flag arrives as a string property; any value other than "true" (case
            // ignored), including null, gives false.
            String secureSession = getService().getCallServiceProperty("property_secure_session");

            boolean isSecureSession = Boolean.parseBoolean(secureSession);
            callSession = new CallSession(context, getService(), sessionListener, isSecureSession);
        } catch (Exception e) {
            Log.e(TAG, "Error while creating session: " + e.getMessage(), e);
            throw new JibeServiceException("Error while creating session: " + e.getMessage());
        }

        CallServiceResult result = callSession.prepare(videoSource, videoPreview);

        // A failed local prepare releases the session right away, before the remote service ever
        // learns of the call.
        if (!result.succeeded()) {
            callSession.release();
            return result;
        }

        try {

            result = getService().initiateCall(contact, callSession.getLocalMedia());
            // The session enters the table only after the service assigns the call id, because the
            // id is the table key.
            if (result.succeeded()) {
                callSession.setCallId(result.getSessionId());
                CallService.sessions.put(callSession.getCallId(), callSession);
            } else {
                // Failure paths go through the listener, which removes the session (a no-op if it
                // was never added) and releases it.
                callSession.notifyListener();
            }
            return result;
        } catch (RemoteException e) {
            Log.e(TAG, "Error while initiating call: " + e.getMessage(), e);

            callSession.notifyListener();
            throw new JibeServiceException("Error while starting call: " + e.getMessage());
        }
    }

    /**
     * Accepts an incoming call.
     *
     * @param callId       the call id
     * @param videoSource  - the video source to be sent
     * @param videoPreview - the video sink where the incoming video will be shown
     * @return an object encapsulating the accept result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult acceptCall(long callId, CameraMediaSource videoSource, CameraPreview videoPreview) throws JibeServiceException {
        CallServiceResult result;
        checkConnected();
        // An existing session means this call was already accepted, so only the first accept for
        // an id gets past here.
        CallSession callSession = sessions.get(callId);

        if (callSession != null) {
            Log.w(TAG, "Call session " + callId
                    + " is allready established. Use acceptCallUpdate for accepting incoming update requests");
            result = new CallServiceResult(callId, CallServiceResult.ERROR_ALREADY_ACCEPTED);
            return result;
        }

        try {
            String secureSession = getService().getCallServiceProperty("property_secure_session");
            boolean isSecureSession = Boolean.parseBoolean(secureSession);
            callSession = new CallSession(context, getService(), sessionListener, isSecureSession);
        } catch (Exception e) {
            Log.e(TAG, "Error while creating session: " + e.getMessage(), e);
            // Unlike initiateCall, a session creation failure here gives a result with code 1
            // instead of an exception.
            return new CallServiceResult(callId, 1, e.getMessage());
        }

        try {

            // The id must be set before media negotiation and before the session goes into the
            // table under that id.
            callSession.setCallId(callId);

            Media remoteVideoMedia = getService().getRemoteVideoMedia(callId);
            result = callSession.prepareMedia(remoteVideoMedia, videoSource, videoPreview);
            if (!result.succeeded()) {
                callSession.release();
                return result;
            }
            // The session is stored before the remote accept so that events the accept triggers
            // can find it.
            sessions.put(callId, callSession);

            result = getService().acceptCall(callId, callSession.getLocalMedia());
            if (!result.succeeded()) callSession.notifyListener();


            return result;
        } catch (RemoteException e) {
            callSession.notifyListener();
            throw new JibeServiceException("Error while accepting call: " + e.getMessage());
        }
    }

    /**
     * Accepts an incoming call update.
     *
     * @param callId       the call id
     * @param videoSource  - the video source to be sent
     * @param videoPreview - the video sink where the incoming video will be shown
     * @return an object encapsulating the accept result including success or failure
     * @throws JibeServiceException if communication with service failed
     */
    public CallServiceResult acceptCallUpdate(long callId, CameraMediaSource videoSource,
                                              CameraPreview videoPreview) throws JibeServiceException {

        CallServiceResult result;
        // There is no checkConnected here, so if the service is not connected the failure shows up
        // only when getService() is used below.
        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            Log.w(TAG, "Call is not established. Use acceptCall for accepting incoming call requests");
            result = new CallServiceResult(callId, 9);
            return result;
        }

        try {
            Media remoteVideoMedia = getService().getRemoteVideoUpdateMedia(callId);
            result = callSession.prepareAnswerMedia(remoteVideoMedia, videoSource, videoPreview);
            if (result.succeeded()) {

                result = getService().acceptCall(callId, callSession.getAnswerMedia());
                if (!result.succeeded()) {
                    // A refused update rolls back the answer media, but the session stays in place
                    // because the call itself continues.
                    callSession.resetMedia();
                }
            }


            return result;
        } catch (RemoteException e) {
            callSession.notifyListener();
            throw new JibeServiceException("Error while accepting call update: " + e.getMessage());
        }
    }


    /**
     * Rejects an incoming call.
     *
     * @param callId the call id
     * @return an object encapsulating call reject result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult rejectCall(long callId) throws JibeServiceException {
        checkConnected();

        CallSession callSession = sessions.get(callId);

        CallServiceResult result;
        // An id that already has a session belongs to an established call, and its update requests
        // go through rejectCallUpdate.
        if (callSession != null) {
            Log.w(TAG, "Call is established. Use rejectCallUpdate to reject an update request!");
            result = new CallServiceResult(callId, CallServiceResult.ERROR_ALREADY_ACCEPTED);
            return result;
        }

        try {

            result = getService().rejectCall(callId);
            return result;
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while rejecting call: " + e.getMessage());
        }

    }

    /**
     * Rejects an incoming call update.
     *
     * @param callId the call id
     * @return an object encapsulating call update reject result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult rejectCallUpdate(long callId) throws JibeServiceException {
        CallServiceResult result;
        checkConnected();

        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            Log.w(TAG, "Call is not established. Use rejectCall to reject an incoming call request!");
            result = new CallServiceResult(callId, 9);
            return result;
        }

        try {

            result = getService().rejectCall(callId);
            return result;
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while rejecting call: " + e.getMessage());
        }


    }

    /**
     * Adds local video to an already established voice call.
     *
     * @param callId      the call id
     * @param videoSource the video source
     * @return an object encapsulating local video add result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult addLocalVideo(long callId, CameraMediaSource videoSource) throws JibeServiceException {

        CallServiceResult result;

        checkConnected();
        CallSession callSession = sessions.get(callId);
        if (callSession == null) {
            result = new CallServiceResult(callId, 9);
            return result;
        }
        // The session lookup runs before argument validation, so an unknown call id returns code 9
        // even when the source is null.
        if (videoSource == null) {
            throw new IllegalArgumentException("VideoSource MUST NOT be null!");
        }

        // Keeps the current preview surface, so only the outgoing side changes.
        result = updateVideo(callSession, videoSource, callSession.getPreviewSurface());
        return result;
    }


    /**
     * Adds remote video to an already established voice call.
     *
     * @param callId       the call id
     * @param videoPreview the video sink
     * @return an object encapsulating remote video add result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult addRemoteVideo(long callId, CameraPreview videoPreview) throws JibeServiceException {

        CallServiceResult result;
        checkConnected();
        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            result = new CallServiceResult(callId, 9);
            return result;
        }
        if (videoPreview == null) {
            throw new IllegalArgumentException("VideoSink MUST NOT be null!");
        }

        // Keeps the current camera source, so only the incoming side changes.
        result = updateVideo(callSession, callSession.getCameraSource(), videoPreview);
        return result;

    }


    /**
     * Adds local/remote video to an already established voice call.
     *
     * @param callId       the call id
     * @param videoSource  the video source to be sent
     * @param videoPreview the video sink where the incoming video will be shown
     * @return an object encapsulating video add result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult addVideo(long callId, CameraMediaSource videoSource, CameraPreview videoPreview) throws JibeServiceException {

        CallServiceResult result;

        checkConnected();
        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            result = new CallServiceResult(callId, 9);
            return result;
        }

        if (videoSource == null) {
            throw new IllegalArgumentException("VideoSource MUST NOT be null!");
        }

        if (videoPreview == null) {
            throw new IllegalArgumentException("VideoSink MUST NOT be null!");
        }


        result = updateVideo(callSession, videoSource, videoPreview);
        return result;

    }

    /**
     * Removes local and remote video from an already established call.
     *
     * @param callId the call id
     * @return an object encapsulating video remove result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult removeVideo(long callId) throws JibeServiceException {

        checkConnected();
        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            return new CallServiceResult(callId, 9);
        }

        // A null source and a null preview together drop video in both directions.
        CallServiceResult result = updateVideo(callSession, null, null);
        return result;

    }

    /**
     * Removes local video from an already established video call.
     *
     * @param callId the call id
     * @return an object encapsulating the local video remove result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult removeLocalVideo(long callId) throws JibeServiceException {

        checkConnected();
        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            return new CallServiceResult(callId, 9);
        }

        // No camera source means no local video, so the method returns success without a
        // renegotiation.
        if (callSession.getCameraSource() == null) {
            return new CallServiceResult(callId, 0);
        }

        CallServiceResult result = updateVideo(callSession, null, callSession.getPreviewSurface());
        return result;
    }

    /**
     * Removes remote video from an already established video call.
     *
     * @param callId the call id
     * @return an object encapsulating the remote video remove result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult removeRemoteVideo(long callId) throws JibeServiceException {

        checkConnected();
        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            return new CallServiceResult(callId, 9);
        }

        // With no preview surface there is no remote video to remove, so success is returned at
        // once.
        if (callSession.getPreviewSurface() == null) {
            return new CallServiceResult(callId, 0);
        }

        CallServiceResult result = updateVideo(callSession, callSession.getCameraSource(), null);
        return result;

    }

    /**
     * Updates the video of an already established call.
     *
     * @param callId       the call id
     * @param videoSource  the video source to be sent
     * @param videoPreview the video sink where the incoming video will be shown
     * @return an object encapsulating call update result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult updateCall(long callId, CameraMediaSource videoSource, CameraPreview videoPreview) throws JibeServiceException {
        CallServiceResult result;


        checkConnected();
        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            result = new CallServiceResult(callId, 9);
            return result;
        }

        result = updateVideo(callSession, videoSource, videoPreview);
        return result;

    }

    /**
     * The shared renegotiation path for every video add, remove and update. It works only in the
     * CONNECTED state and returns code 1 otherwise.
     */
    private CallServiceResult updateVideo(CallSession callSession, CameraMediaSource videoSource, CameraPreview videoPreview) throws JibeServiceException {

        CallServiceResult result = null;

        if (callSession.getState() != CallSession.State.CONNECTED) {
            result = new CallServiceResult(callSession.getCallId(), 1);
            return result;
        }

        // Prepares answer media locally first; the remote update is sent only if this succeeds.
        result = callSession.prepareAnswer(videoSource, videoPreview);
        if (result.succeeded()) {

            try {
                result = getService().updateCall(callSession.getCallId(), callSession.getAnswerMedia());

                // Both a refused update and a remote exception reset the media, so the session
                // keeps its last agreed state.
                if (!result.succeeded())
                    callSession.resetMedia();


            } catch (RemoteException e) {

                callSession.resetMedia();
                // The message says "removing" whatever kind of update failed.
                throw new JibeServiceException("Error while removing video: " + e.getMessage());
            }
        }

        return result;
    }


    /**
     * Checks if local video is active for the call specified by call id.
     *
     * @param callId the call id
     * @return true if the local video is active for the call, false otherwise
     */
    public boolean isLocalVideoActive(long callId) {
        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            return false;
        }

        if (callSession.getLocalMedia() == null) {
            return false;
        }

        // A rejected port means the video stream was declined, whatever direction it advertises.
        if (callSession.getLocalMedia().isLocalPortReject()) {
            return false;
        }

        // Any direction other than INACTIVE or RECEIVE_ONLY counts as sending, but only while the
        // session is CONNECTED.
        switch (callSession.getLocalMedia().getDirection()) {

            case INACTIVE:
            case RECEIVE_ONLY:
                return false;
            default:

                if (callSession.getState() == CallSession.State.CONNECTED)
                    return true;
                return false;
        }

    }


    /**
     * Checks if remote video is active for the call specified by call id.
     *
     * @param callId the call id
     * @return true if the remote video is active for the call, false otherwise
     */
    public boolean isRemoteVideoActive(long callId) {

        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            return false;
        }

        if (callSession.getRemoteMedia() == null) {
            return false;
        }

        if (callSession.getRemoteMedia().isLocalPortReject()) {
            return false;
        }

        boolean videoOn = false;
        // Direction is read from the remote media description, using the same rule as local video
        // but with no state check.
        switch (callSession.getRemoteMedia().getDirection()) {
            case INACTIVE:
            case RECEIVE_ONLY:
                videoOn = false;
                break;
            default:
                videoOn = true;
                break;
        }


        return videoOn;
    }

    /**
     * Terminates an ongoing call.
     *
     * @param callId the id of the call to be ended
     * @return an object encapsulating call termination result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult terminateCall(long callId) throws JibeServiceException {
        checkConnected();
        try {

            CallServiceResult result = getService().terminateCall(callId);
            return result;
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while terminating call: " + e.getMessage());
        }

    }

    /**
     * Gets current active/hold state
     *
     * @return an object with active/hold state. See CallHoldState for all possible states.
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallHoldState getCallHoldState(long callId) throws JibeServiceException {
        checkConnected();
        try {

            int iCallHoldState = getService().getCallHoldState(callId);
            CallHoldState callHoldState = CallHoldState.fromValue(iCallHoldState);
            return callHoldState;
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while getting call hold state: " + e.getMessage());
        }
    }

    /**
     * Hold the call.
     *
     * @return an object encapsulating the hold result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult holdCall(long callId) throws JibeServiceException {
        checkConnected();
        try {

            CallServiceResult result = getService().hold(callId);
            return result;
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while putting call on hold: " + e.getMessage());
        }
    }

    /**
     * Resume the call.
     *
     * @return an object encapsulating the resume result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult resumeCall(long callId) throws JibeServiceException {
        checkConnected();
        try {

            CallServiceResult result = getService().resume(callId);
            return result;
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while resuming call: " + e.getMessage());
        }
    }

    /**
     * Updates video source for the call specified by call id.
     *
     * @param callId      the call id
     * @param videoSource the new video source
     * @return an object encapsulating video source update result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult updateVideoSource(long callId, CameraMediaSource videoSource) throws JibeServiceException {
        CallServiceResult result;

        checkConnected();
        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            result = new CallServiceResult(callId, 9);
            return result;
        }

        // Swaps the source on the session without renegotiating, so no remote update is sent and
        // success is always returned.
        callSession.setCameraSource(videoSource);

        result = new CallServiceResult(callId, 0);
        return result;

    }

    /**
     * Updates video sink for the call specified by call id.
     *
     * @param callId       the call id
     * @param videoPreview the new video sink
     * @return an object encapsulating the video sink update result including success or failure
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public CallServiceResult updateVideoSink(long callId, CameraPreview videoPreview) throws JibeServiceException {
        checkConnected();
        CallServiceResult result;


        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            result = new CallServiceResult(callId, 9);
            return result;
        }

        callSession.setPreviewSurface(videoPreview);

        result = new CallServiceResult(callId, 0);
        return result;


    }


    /**
     * @see st.jibe.sdk.client.JibeService#onConnected(String)
     */
    @Override
    protected final void onConnected(String serviceName) {
        try {
            // The observer is registered only for this service's own name; a failure is logged and
            // connection still proceeds.
            if (CallService.class.getName().equals(serviceName)) {
                try {

                    getService().setCallObserver(observer);
                } catch (RemoteException e) {
                    Log.e(TAG, "Error while setting call observer!");
                }
            }
        } finally {
            // Called in finally so that base connection handling runs even if registering the
            // observer throws.
            super.onConnected(serviceName);
        }
    }

    /**
     * @see st.jibe.sdk.client.JibeService#onDisconnected(String)
     */
    @Override
    protected final void onDisconnected(String serviceName) {
        super.onDisconnected(serviceName);
    }


    /**
     * Sets microphone mute status. This can be called before and during a call.
     *
     * @param mute true for enabling microphone mute, false for disabling
     * @throws JibeServiceException if communication with service failed
     */
    public void setMicrophoneMute(boolean mute) throws JibeServiceException {

        checkConnected();
        try {
            getService().setMicrophoneMute(mute);
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while accessing audio settings: " + e.getMessage());
        }

    }

    /**
     * Gets current mute status.
     *
     * @return true if muting is enabled, false otherwise
     * @throws JibeServiceException if communication with service failed
     */
    public boolean isMicrophoneMute() throws JibeServiceException {
        checkConnected();
        try {
            return getService().isMicrophoneMute();
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while accessing audio settings: " + e.getMessage());
        }
    }

    /**
     * Gets current audio encoding.
     *
     * @return an object with current audio encoding. See AudioEncodingOption for available options.
     * @throws JibeServiceException if communication with service failed or service not connected
     */

    public AudioEncodingOption getAudioEncodingOption() throws JibeServiceException {
        checkConnected();
        try {
            String asString = service.getCallServiceProperty(AudioEncodingOption.class.getName());
            // valueOf throws on an unknown or null string, and that exception is reported as a
            // service exception.
            AudioEncodingOption option = AudioEncodingOption.valueOf(asString);
            return option;
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while getting call option: " + e.getMessage(), e);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new JibeServiceException("Error while getting call option: " + e.getMessage(), e);
        }
    }

    /**
     * Sets audio profile
     * <p/>
     * Careful! Do not use this function if not absolutely necessary!!
     *
     * @param audioProfile the new audio profile
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public void setAudioProfile(AudioProfile audioProfile) throws JibeServiceException {
        checkConnected();


        try {
            String className = AudioProfile.class.getName();
            String profileName = audioProfile.name();
            service.setCallServiceProperty(className, profileName);
        } catch (RemoteException rex) {
            Log.e(TAG, "Error while setting call option: " + rex.getMessage(), rex);
            throw new JibeServiceException(rex.getMessage(), rex);
        }

    }


    /**
     * Gets current audio profile
     * <p/>
     * Careful! Do not use this function if not absolutely necessary!!
     *
     * @return an object with current audio profile
     * @throws JibeServiceException if communication with service failed or service not connected
     */
    public AudioProfile getAudioProfile() throws JibeServiceException {
        checkConnected();
        try {

            String asString = service.getCallServiceProperty(AudioProfile.class.getName());
            AudioProfile profile = null;

            // An empty or missing stored profile falls back to the profile the device hardware
            // configuration selects.
            if (TextUtils.isEmpty(asString) == true) {
                profile = DeviceHardwareConfiguration.selectAudioProfile();
            } else {
                profile = AudioProfile.valueOf(asString);
            }

            return profile;
        } catch (RemoteException e) {
            throw new JibeServiceException("Error while getting call option: " + e.getMessage(), e);
        }
    }

    /**
     * Sets current audio encoding
     * <p/>
     * Careful! Do not use this function if not absolutely necessary!!
     *
     * @param audioEncodingOption the new audio encoding
     * @throws st.jibe.sdk.client.JibeServiceException if communication with service failed or service not connected
     */
    public void setAudioEncoding(AudioEncodingOption audioEncodingOption) throws JibeServiceException {
        checkConnected();
        try {
            String className = AudioEncodingOption.class.getName();
            String audioEncoding = audioEncodingOption.name();
            service.setCallServiceProperty(className, audioEncoding);
        } catch (RemoteException rex) {
            Log.e(TAG, "Error while setting call option: " + rex.getMessage(), rex);
            throw new JibeServiceException(rex.getMessage(), rex);
        }

    }

    /**
     * Returns current audio quality level for a certain call.
     *
     * @return the current audio quality level, or -1 if it could not be read
     * @throws st.jibe.sdk.client.JibeServiceException if service not connected
     */
    public int getVoiceCallQualityLevel(long callId) throws JibeServiceException {
        checkConnected();

        int quality = -1;
        try {
            // A remote failure is logged and -1 returned, unlike isHeldByRemote, which throws.
            quality = service.getVoiceCallQualityLevel(callId);
        } catch (RemoteException e) {
            Log.e(TAG, "Error while getting voice quality level" + e.getMessage(), e);
        }

        return quality;
    }


    /**
     * Returns current hold state of remote peer for a certain call.
     *
     * @return true if remote peer put this call on hold, false otherwise
     * @throws st.jibe.sdk.client.JibeServiceException if communication with service failed or service not connected
     */

    public boolean isHeldByRemote(long callId) throws JibeServiceException {
        checkConnected();

        boolean result = false;
        try {
            result = service.isHeldByRemote(callId);
        } catch (RemoteException e) {
            Log.e(TAG, "Error while checking if call is on hold" + e.getMessage(), e);
            throw new JibeServiceException(e.getMessage(), e);
        }

        return result;
    }


    /**
     * Returns current video quality level for a certain call.
     *
     * @return the current video quality level, or -1 if the call is unknown
     * @throws JibeServiceException if service not connected
     */
    public int getVideoQualityLevel(long callId) throws JibeServiceException {
        checkConnected();

        CallSession callSession = sessions.get(callId);

        if (callSession == null) {
            // Video quality is read from the local session, so an unknown call gives -1 without
            // asking the service.
            return -1;
        }
        return callSession.getVideoQualityLevel();

    }


    /**
     * Returns detailed statistics for a certain voice call.
     *
     * @return the connection statistics, or null if they could not be read
     * @throws JibeServiceException if service not connected
     */
    public ConnectionStats getVoiceCallStats(long callId) throws JibeServiceException {
        checkConnected();

        ConnectionStats stats = null;

        try {
            // A remote failure is logged and null returned rather than thrown.
            stats = service.getVoiceCallStats(callId);
        } catch (RemoteException e) {
            Log.e(TAG, "Error while getting voice connection stats" + e.getMessage(), e);
        }

        return stats;
    }

    /**
     * Returns detailed statistics for a certain video call if available.
     *
     * @return the connection statistics
     * @throws JibeServiceException if service not connected
     */
    public ConnectionStats getVideoStats(long callId) throws JibeServiceException {
        checkConnected();


        CallSession callSession = sessions.get(callId);

        if (callSession != null) {
            return callSession.getConnectionStats();
        }

        return null;
    }

    /**
     * Returns true if LiveRtp is running for voice call (DTMF) or video call (video).
     *
     * @return boolean True if LiveRTP (For Voice - DTMF or/and Video) is active else False
     * @throws st.jibe.sdk.client.JibeServiceException if communication with service failed or service not connected
     */
    public boolean isLiveRtpActive(long callId) throws JibeServiceException {
        checkConnected();

        boolean result = false;

        try {
            CallSession callSession = sessions.get(callId);

            if (callSession != null) {
                result = callSession.isLiveRtpActive();
            }

            // Active if either the local session or the remote service reports LiveRtp, and the
            // service is asked even when no session exists.
            result = service.isLiveRtpActive(callId) || result;
        } catch (RemoteException e) {
            Log.e(TAG, "Error while checking if LiveRtp is active for voice" + e.getMessage(), e);
            throw new JibeServiceException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Activate/desactivate LiveRTP.
     *
     * @param forceMonitor true to force LiveRTP monitoring, false otherwise
     * @throws st.jibe.sdk.client.JibeServiceException if communication with service failed or service not connected
     */
    public void setLiveRtpForceMonitor(long callId, boolean forceMonitor) throws JibeServiceException {
        checkConnected();
        CallSession callSession = sessions.get(callId);

        if (callSession != null) {
            // The local session is updated first, so it may already be changed when the remote
            // call throws.
            callSession.setLiveRtpForceMonitor2(forceMonitor);
        }

        try {
            service.setLiveRtpForceMonitor(callId, forceMonitor);
        } catch (RemoteException e) {
            Log.e(TAG, "Error while changing LiveRtp mode" + e.getMessage(), e);
            throw new JibeServiceException(e.getMessage(), e);
        }
    }

    /**
     * Call this method once your application is terminating, to make sure
     * video-related resources are freed.
     */
    public void disposeOfAllVideo() {
        try {
            // Resets video for the whole context, not for one call, and any failure is only
            // logged.
            DreamVideo.reset(context);
        } catch (Exception e) {
            Log.e(TAG, "Could not dispose video: " + e.getMessage(), e);
        }

    }


}
