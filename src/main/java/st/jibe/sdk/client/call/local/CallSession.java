/*
 * Runs the media side of one video call around a DreamVideo engine, a camera source and a preview
 * surface. The prepare methods build or negotiate a local RtpMedia from the remote description and
 * bind the engine's RTP ports. handleEvent then completes the session by configuring the engine
 * with the remote address, codec, quality tables, extensions and keys, and starting it. It also
 * handles pause, resume, mid-call updates and teardown. The State enum gates the calls in the
 * order INITIAL, PREPARING, PREPARED, COMPLETING, CONNECTED, and any failure goes to ERROR. Port
 * binding and full engine setup each run once per session; later updates only store answer media
 * and pending devices, then change the engine's direction.
 */
package st.jibe.sdk.client.call.local;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDirection;

import de.norraren.dreamstream.DeviceHardwareConfiguration;
import de.norraren.dreamstream.DevicePerformanceProfile;
import de.norraren.dreamstream.DreamVideo;
import de.norraren.dreamstream.EncoderTables;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Set;

import st.jibe.sdk.client.call.CallMediaInfo;
import st.jibe.sdk.client.call.CallServiceResult;
import st.jibe.sdk.client.call.ConnectionStats;
import st.jibe.sdk.client.call.ICall;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.session.CryptoAttribute;
import st.jibe.sdk.client.session.EncryptionSuite;
import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.client.session.rtp.RtpMedia;
import st.jibe.sdk.client.utils.NetworkUtil;
import st.jibe.sdk.client.video.CameraMediaSource;
import st.jibe.sdk.client.video.CameraPreview;

/**
 * Encapsulates all important media related objects
 */
public class CallSession {
    private static final String TAG = CallSession.class.getCanonicalName();
    /**
     * States.
     * <ul>
     * <li> INITIAL - initial state of a new session
     * <li> PREPARING - state while preparing the session
     * <li> PREPARED - state after the local media has been created and ports have been bound
     * <li> COMPLETING - state while completing the session
     * <li> CONNECTED - state after the call has been established / remote media has been received
     * <li> ERROR - state if any error occurred during either preparing or completing the session
     * </ul>
     */
    public enum State {INITIAL, PREPARING, PREPARED, COMPLETING, CONNECTED, ERROR}

    /**
     * Created in the constructor and set to null by release(). The surface callbacks, the quality
     * and stats getters and isLiveRtpActive check for null before use.
     */
    private DreamVideo dreamVideo;
    private Context context;
    /**
     * Source of the remote media, the remote-update media and call properties, and the channel for
     * accepting or rejecting updates, always addressed by callId.
     */
    private ICall call;
    /**
     * Stays 0 until setCallId is called. handleEvent ignores events whose source differs from it,
     * and successful results carry it.
     */
    private long callId;

    private Camera camera; // the camera which is currently in use
    private CameraMediaSource cameraSource; // the video source of the current session
    private CameraPreview previewSurface; // the preview surface of the current session

    /**
     * Camera and surface chosen while preparing an update answer. They only replace cameraSource
     * and previewSurface when applyRemoteUpdate runs, and they are cleared when the answer rejects
     * the port.
     */
    private CameraMediaSource pendingCameraSource;
    private CameraPreview pendingSurface;

    private RtpMedia localMedia; // local media of the current session
    private RtpMedia remoteMedia; // peer media configured with peer parameters
    /**
     * Becomes localMedia in applyRemoteUpdate once the update is applied.
     */
    private RtpMedia answerMedia; // local media configured with peer parameters
    private RtpMedia offeredMedia; // active update media
    /**
     * Called by notifyListener and after views are released in handleEvent. The constructor does
     * not check it for null.
     */
    private SessionListener sessionListener;

    private State state = State.INITIAL;

    /**
     * Generated lazily once, as random bytes, and then reused for every offer and answer of this
     * session. remoteKey comes from the first crypto attribute of the peer media. configureRemote
     * passes both to the engine when the session is encrypted.
     */
    private byte[] localKey;
    private byte[] remoteKey;
    /**
     * Stays -1 until setupRtpSession binds the ports. Media built before binding carry -1 until
     * setupRtpSession writes the bound port into them, and later answers reuse the bound value.
     */
    private int localPort = -1;
    /**
     * Set only after the first configureRemote has started the engine. From then on,
     * configureRemote only updates the send and receive direction.
     */
    private boolean configured = false;
    /**
     * Read once from the call property "isWebRTCClient" and handed to the engine's rotation mode.
     */
    private boolean remoteWebRtc = false;
    /**
     * Decides whether the encoder gets 13 or 9 quality levels. It is only recomputed on the first
     * configureRemote when the session sends video.
     */
    private boolean hdVideo = false;
    /**
     * Set before the port setup runs, so binding is attempted at most once per session, even when
     * the chosen media rejects the port or a step fails.
     */
    private boolean rtpConfigured = false;

    /**
     * Shared by all sessions but read only in the constructor, so changing it affects only
     * sessions created afterwards.
     */
    private static boolean sHdAvailable;
    /**
     * Controls whether fresh offers from newVideoMedia carry a crypto attribute and whether keys
     * reach the engine. Negotiated answers instead follow whether the peer sent crypto attributes.
     */
    private boolean encrypted;

    /**
     * Attached to the camera source by setCameraSource. A started or switched preview passes the
     * open Camera to updateCamera, and a stopping or switching preview passes null, so the engine
     * never captures from a camera being released.
     */
    private CameraMediaSource.CameraListener cameraListener = new CameraMediaSource.CameraListener() {

        @Override
        public void onPreviewStarted(CameraMediaSource cameraMediaSource, Camera camera) {
            updateCamera(cameraMediaSource, camera);
        }

        @Override
        public void onPreviewStopping(CameraMediaSource cameraMediaSource) {
            updateCamera(cameraMediaSource, null);
        }

        @Override
        public void onCameraClosed() {

        }

        @Override
        public void onCameraOpening() {

        }

        @Override
        public void onCameraSwitched(CameraMediaSource cameraMediaSource, Camera camera) {
            updateCamera(cameraMediaSource, camera);
        }

        @Override
        public void onSwitchingCamera(CameraMediaSource cameraMediaSource) {
            updateCamera(cameraMediaSource, null);
        }
    };

    /**
     * Registered on the preview's holder in setPreviewSurface and removed in releaseViews. Each
     * creation or change of the surface hands the holder to the engine again; destruction is
     * ignored.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (dreamVideo != null) {
                dreamVideo.setSurface(holder);
            } else {
                Log.w(TAG, "Ignoring surface created callback - dreamstream is not initialized!");
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (dreamVideo != null) {
                dreamVideo.setSurface(holder);
            } else {
                Log.w(TAG, "Ignoring surface changed callback - dreamstream is not initialized!");
            }
        }
    };

    /**
     * Create call session.
     *
     * @param context          Android context
     * @param call             call interface
     * @param aSessionListener listener notified about the session
     * @param encrypted        Whether the session is encrypted
     */
    public CallSession(Context context, ICall call, SessionListener aSessionListener,
                       boolean encrypted) throws IOException {

        // Only call is required, because events, media and call properties are all read through
        // it. The context and the listener are taken unchecked.
        if (call == null) {
            throw new IllegalArgumentException("Call MUST NOT be null!");
        }

        this.context = context;
        this.call = call;
        this.sessionListener = aSessionListener;
        this.encrypted = encrypted;

        try {
            // Any failure while building or configuring the engine is wrapped into an IOException
            // carrying the original message, so callers see a single checked type.
            dreamVideo = new DreamVideo(this.context);

            // Live RTP support and its preset depend on the static HD flag as it stands at
            // construction time.
            dreamVideo.setLiveRtpSupport(sHdAvailable);

            if(sHdAvailable) {
                dreamVideo.configureLiveRtp(0, 1);
            }else {
                dreamVideo.configureLiveRtp(3, 0);
            }


        } catch (Exception e) {
            throw new IOException("Failed to initialize dreamstream: " + e.getMessage());
        }
    }

    /**
     * Stop and cleanup video.
     */
    public final void release() {
        // The engine is stopped before it is disposed. Setting it to null makes a second call a
        // no-op and turns the surface callbacks into log-only calls.
        if (dreamVideo != null) {
            dreamVideo.stop();
            dreamVideo.dispose();
            dreamVideo = null;
        }
    }

    /**
     * Set HD availability.
     *
     * @param hdAvailable HD (global) availability
     */
    public static void setHdAvailable(boolean hdAvailable) {
        CallSession.sHdAvailable = hdAvailable;
    }

    /**
     * @return the local id of the call
     */
    public final long getCallId() {
        return callId;
    }

    /**
     * Set the local id of the call. User of this session has to ensure this happens during
     * lifecycle of the session
     *
     * @param aCallId the local call id
     */
    public final void setCallId(long aCallId) {
        // Must be set before prepare or events are used. Until then results carry 0 and
        // handleEvent only matches events from source 0.
        this.callId = aCallId;
    }

    /**
     * @return the current state of the session
     */
    public final State getState() {
        return state;
    }

    /**
     * @return the video source of this session
     */
    public final CameraMediaSource getCameraSource() {
        return cameraSource;
    }

    /**
     * set the camera source which is used for the session
     *
     * @param aCameraSource video source to use
     */
    public final void setCameraSource(CameraMediaSource aCameraSource) {
        // Passing the current instance does nothing. Otherwise the old source is stopped if it is
        // running and detached, so its late callbacks cannot reach updateCamera. The new source
        // gets the listener before start, so its preview-started callback reaches this session;
        // null just removes the old source.
        if (cameraSource != aCameraSource) {
            if (cameraSource != null) {
                if (cameraSource.isRunning()) {
                    cameraSource.stop();
                }
                cameraSource.setListener(null);
            }

            if (aCameraSource != null) {
                aCameraSource.setListener(cameraListener);
                aCameraSource.start();
            }

            cameraSource = aCameraSource;

        }
    }

    /**
     * Acts only when the Camera reference changes. It first detaches the engine from any camera,
     * logging errors instead of throwing them. For a non-null camera it then attaches it with the
     * source's orientation index, a post-preview orientation (0 for camera id 2, otherwise 1), the
     * first extension type and the resolution index. Example: camera id 0 with a QVGA preview
     * gives orientation 1 and resolution index 1.
     */
    private void updateCamera(CameraMediaSource cameraMediaSource, Camera camera) {
        if (camera != this.camera) {
            this.camera = camera;
            try {
                dreamVideo.setCamera(null, 0, 0, 0, 0);
            } catch (Exception e) {
                Log.e(TAG, "Error while setting camera: " + e.getMessage());
            }
            if (camera != null) {
                int postPreviewOrientation = 1;
                if (cameraMediaSource.getCameraId() == 2) {
                    postPreviewOrientation = 0;
                }

                int rotation = cameraMediaSource.getVideoOrientationIndex();

                // The same table supplies the type numbers written into the extmap lines of
                // offers.
                int extType = DreamVideo.extensionTypes[0];

                dreamVideo.setCamera(camera, rotation, postPreviewOrientation, extType, getResolutionIndex());
            }
        }
    }

    /**
     * @return the surface used for the preview
     */
    public final CameraPreview getPreviewSurface() {
        return previewSurface;
    }

    /**
     * Set the preview surface.
     *
     * @param aPreviewSurface the preview for local video rendering
     */
    public final void setPreviewSurface(CameraPreview aPreviewSurface) {
        // The field is assigned first. A null preview clears the engine's surface. Otherwise the
        // callback is registered and the preview activated. A callback added after the surface
        // already exists gets no surfaceCreated call, so an already valid surface is handed to the
        // engine directly.
        this.previewSurface = aPreviewSurface;
        if (previewSurface == null) {
            // clear remote surface
            dreamVideo.setSurface(null);
        } else {
            SurfaceHolder holder = aPreviewSurface.getSurfaceView().getHolder();
            holder.addCallback(surfaceCallback);
            // make sure the surface is activated
            if (!previewSurface.isActive()) {
                previewSurface.activate();
            }

            if (holder.getSurface().isValid()) {
                dreamVideo.setRemoteVideoSurface(holder);
            }

        }
    }

    /**
     * @return the local media description for the video session
     */
    public final Media getLocalMedia() {
        return localMedia;
    }

    /**
     * An RtpMedia is stored as it is; any other Media is copied into a new RtpMedia.
     * setRemoteMedia and setOfferedMedia follow the same rule.
     */
    private void setLocalMedia(Media m) {
        if (m == null) {
            localMedia = null;
        } else if (m instanceof RtpMedia) {
            localMedia = (RtpMedia) m;
        } else {
            localMedia = new RtpMedia(m);
        }
    }

    /**
     * @return the answer media for a pending media update
     */
    public final Media getAnswerMedia() {
        return answerMedia;
    }

    /**
     * @return the remote media description for the video session
     */
    public final Media getRemoteMedia() {
        return remoteMedia;
    }

    private void setRemoteMedia(Media m) {
        if (m == null) {
            remoteMedia = null;
        } else if (m instanceof RtpMedia) {
            remoteMedia = (RtpMedia) m;
        } else {
            remoteMedia = new RtpMedia(m);
        }
    }

    private Media getOfferedMedia() {
        return offeredMedia;
    }

    private void setOfferedMedia(Media m) {
        if (m == null) {
            offeredMedia = null;
        } else if (m instanceof RtpMedia) {
            offeredMedia = (RtpMedia) m;
        } else {
            offeredMedia = new RtpMedia(m);
        }
    }

    /**
     * Prepare the session. Creates the local media object.
     *
     * @param source  video source to be used
     * @param surface surface to be used
     * @return result indicating whether creation of the local media was successful.
     */
    public final CallServiceResult prepare(CameraMediaSource source, CameraPreview surface) {
        // checkState runs outside the try, so a call in the wrong state throws
        // IllegalStateException and leaves the state untouched, instead of returning an error
        // result.
        checkState(State.INITIAL);
        setState(State.PREPARING);

        try {
            // Starts the source through setCameraSource. A source that still is not running
            // afterwards fails the whole preparation.
            setCameraSource(source);

            if (source != null && !source.isRunning()) {
                throw new Exception("video source could not be started");
            }

            setPreviewSurface(surface);

            // Returns null when there is neither a source nor a surface. In that case
            // setupRtpSession does nothing and the session reaches PREPARED with no local media.
            localMedia = createLocalMedia();

            // Binds the RTP ports and writes the bound port into localMedia, replacing the -1 it
            // was created with.
            setupRtpSession();

            setState(State.PREPARED);
            return new CallServiceResult(callId, 0);
        } catch (Exception e) {
            Log.e(TAG, "Error while preparing session: " + e.getMessage(), e);
            setState(State.ERROR);
            // Failure results use id 0 and code 1 with the exception message, while success uses
            // callId and code 0. The state becomes ERROR.
            return new CallServiceResult(0, 1, e.getMessage());
        }
    }

    /**
     * Prepare session. If this method is called while the state is not INITIAL, an
     * IllegalStateException is thrown
     *
     * @param media   remote media
     * @param source  video source to be used
     * @param surface surface to be used
     * @return result indicating whether negotiation was successful.
     */

    public final CallServiceResult prepareMedia(Media media, CameraMediaSource source, CameraPreview surface) {
        // Used for an incoming remote offer, which is negotiated instead of building a fresh
        // offer.
        checkState(State.INITIAL);

        setState(State.PREPARING);

        try {

            // A null remote media means the call carries no video. Devices and keys are dropped,
            // and remoteMedia stays null, so completeSession later skips engine configuration.
            if (media == null) {
                localMedia = null;
                setCameraSource(null);
                setPreviewSurface(null);
                localKey = null;
                remoteKey = null;
                previewSurface = null;
                cameraSource = null;

            } else {
                setRemoteMedia(media);
                setCameraSource(source);

                if (source != null && !source.isRunning()) {
                    throw new Exception("video source could not be started");
                }

                setPreviewSurface(surface);
                // With neither a camera nor a preview, no local media is negotiated and no ports
                // are bound.
                if (cameraSource != null || previewSurface != null) {
                    localMedia = negotiateMedia(remoteMedia, cameraSource, previewSurface);
                    // The codec picked during negotiation is also selected on the remote media.
                    // completeSession later copies it back to localMedia, and configureCodec maps
                    // it to an engine format.
                    String codec = localMedia.getSelectedFormat();
                    // select codec
                    remoteMedia.selectFormat(codec);

                    setupRtpSession();
                }
            }

            setState(State.PREPARED);
            return new CallServiceResult(callId, 0);

        } catch (Exception e) {
            Log.e(TAG, "Error while preparing media: " + e.getMessage(), e);
            setState(State.ERROR);
            return new CallServiceResult(0, 1, e.getMessage());
        }
    }

    /**
     * Requires PREPARED. It aligns localMedia's codec with the remote selection and configures the
     * engine with the address and port the remote media describes. A session without remote media
     * goes straight to CONNECTED. Failures are logged and set ERROR without notifying the
     * listener.
     */
    private void completeSession() {
        checkState(State.PREPARED);
        setState(State.COMPLETING);

        try {
            if (remoteMedia != null) {
                String codec = remoteMedia.getSelectedFormat();
                localMedia.selectFormat(codec);
                configureRemote(remoteMedia.getLocalInterface(), remoteMedia.getLocalPort());
            }

            setState(State.CONNECTED);
        } catch (Exception e) {
            Log.e(TAG, "Error while complete session: " + e.getMessage(), e);
            setState(State.ERROR);
        }
    }

    /**
     * fire event.
     */
    public final void notifyListener() {
        sessionListener.onSessionChanged(this);
    }

    /**
     * Prepare the answer media of a media update. If this method is called while the state is
     * not CONNECTED, an IllegalStateException is thrown
     *
     * @param source  video source to be used
     * @param surface surface to be used
     * @return result indicating whether negotiation was successful.
     */

    public final CallServiceResult prepareAnswer(CameraMediaSource source, CameraPreview surface) {
        // Builds answer media for an update from the current localMedia and the requested devices.
        // setupRtpSession binds only if that was never done. The requested devices are kept as
        // pending until applyRemoteUpdate, unless the answer rejects the port.
        checkState(State.CONNECTED);

        setState(State.PREPARING);

        try {
            answerMedia = createAnswerMedia(localMedia, source, surface);

            setupRtpSession();

            if (answerMedia.isLocalPortReject()) {
                this.pendingCameraSource = null;
                this.pendingSurface = null;
            } else {
                this.pendingCameraSource = source;
                this.pendingSurface = surface;
            }
        } catch (Exception e) {
            setState(State.ERROR);
            Log.e(TAG, "Error while preparing session: " + e.getMessage(), e);
            // Unlike the other prepare methods, this failure result carries callId rather than 0.
            return new CallServiceResult(callId, 1, e.getMessage());


        }

        setState(State.PREPARED);
        return new CallServiceResult(callId, 0);
    }

    /**
     * Prepare the answer media for an offered media update. If this method is called while the
     * state is not PREPARING, an IllegalStateException is thrown
     *
     * @param media   remote media
     * @param source  video source to be used
     * @param surface surface to be used
     * @return result indicating whether negotiation was successful.
     */

    public final CallServiceResult prepareAnswerMedia(Media media, CameraMediaSource source, CameraPreview surface) {
        // Expects PREPARING, which handleVideoChange sets. It negotiates against the stored
        // offeredMedia field; the media argument only decides whether any answer is built.
        checkState(State.PREPARING);


        try {
            if (media == null) {
                answerMedia = null;
            } else {
                answerMedia = negotiateMedia(offeredMedia, source, surface);
            }

            setupRtpSession();

            if (answerMedia == null || answerMedia.isLocalPortReject()) {
                this.pendingSurface = null;
                this.pendingCameraSource = null;
            } else {
                this.pendingCameraSource = source;
                this.pendingSurface = surface;
            }

            // Assigned directly; this has the same effect as setState(State.PREPARED).
            state = State.PREPARED;

            return new CallServiceResult(callId, 0);
        } catch (Exception e) {
            Log.e(TAG, "Error while preparing media: " + e.getMessage(), e);
            setState(State.ERROR);
            return new CallServiceResult(0, 1, e.getMessage());
        }
    }

    /**
     * @return level int from 0 to 6; (or -1)
     */
    public final int getVideoQualityLevel() {

        // Stays -1 when the engine is released, when both levels are negative or when a query
        // throws.
        int quality = -1;

        if (dreamVideo != null) {
            try {
                int txLevel = dreamVideo.getTxQualityLevel();
                int rxLevel = dreamVideo.getRxQualityLevel();

                // Both levels are clamped to at most 8, and the 0 to 8 range is scaled to 0 to 6.
                // Example: tx 8 and rx 4 average to 6, and 6 * 6 / 8 = 4.5 rounds to 5. With only
                // tx 5 valid, 30 / 8 = 3.75 rounds to 4.
                int mappedTxLevel = Math.min(txLevel, 8);
                int mappedRxLevel = Math.min(rxLevel, 8);

                if (mappedTxLevel >= 0 && mappedRxLevel >= 0) {
                    quality = Math.round((mappedRxLevel + mappedTxLevel)/2f *6.f / 8.f);
                } else if (mappedTxLevel >= 0) {
                    quality = Math.round(mappedTxLevel * 6 / 8.f);
                } else if (mappedRxLevel >= 0) {
                    quality = Math.round(mappedRxLevel * 6 / 8.f);
                }

            } catch (Exception e) {
                Log.e(TAG, "Error getting video quality level: " + e.getMessage(), e);
            }
        }
        return quality;
    }

    /**
     * @return the stats of the current session or null if the session isn't established
     */
    public final ConnectionStats getConnectionStats() {
        if (dreamVideo != null) {
            try {
                // Any failure while reading the stats is logged and yields null, the same as a
                // released engine.
                return new ConnectionStats(dreamVideo.getStats());
            } catch (Exception e) {
                Log.e(TAG, "Error getting video stats: " + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * @return true if LiveRTP is active for display and false otherwise
     */
    public final boolean isLiveRtpActive() {
        if (dreamVideo != null) {
            try {
                // A failing query is logged and reported as false.
                return dreamVideo.isLiveRtpActive();
            } catch (Exception e) {
                Log.e(TAG, "Error checking if LiveRtp is active for video" + e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * force LiveRTP monitor
     *  @param forceMonitor2 enable LiveRTP audio monitor
     */
    public final void setLiveRtpForceMonitor2(boolean forceMonitor2) {
        // Switches between two fixed presets. The engine is not null-checked, so after release the
        // exception is only logged.
        try {
            if (forceMonitor2) {
                dreamVideo.configureLiveRtp(3, 1);
            } else {
                dreamVideo.configureLiveRtp(0, 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error changing LiveRTP mode" + e.getMessage(), e);
        }

    }

    /**
     * Reset Media of call session.
     */
    public final void resetMedia() {
        // Drops all pending update data and forces CONNECTED whatever the current state. It also
        // runs when the call terminates.
        answerMedia = null;
        offeredMedia = null;
        pendingSurface = null;
        pendingCameraSource = null;
        setState(State.CONNECTED);
    }

    /**
     * Uses localMedia or, when there is none, answerMedia. Each engine step goes through
     * checkResult, so a nonzero code throws IllegalStateException, which the prepare methods catch
     * and turn into ERROR.
     */
    private void setupRtpSession() {
        if (localMedia != null || answerMedia != null) {
            if (!rtpConfigured) {
                RtpMedia m = localMedia;
                if (localMedia == null) {
                    m = answerMedia;
                }

                rtpConfigured = true;
                if (!m.isLocalPortReject()) {
                    checkResult("setRtpPayloadSize", dreamVideo.setDefaultRtpPayloadSize());
                    checkResult("setJitterParameters", dreamVideo.setDefaultJitterParameters());
                    checkResult("setQualityMonitorParameters", dreamVideo.setLegacyQualityMonitor());

                    // The send buffer is 16384, doubled to 32768 when isHdCapable holds at this
                    // moment.
                    int bufferSize = 16384;

                    if (isHdCapable(context)) {
                        bufferSize = 32768;
                    }

                    checkResult("setSendBufferSize", dreamVideo.setSendBufferSize(bufferSize));

                    // set receive (play) buffer parameters
                    checkResult("setRenderParameters", dreamVideo.setDefaultRenderParameters());

                    checkResult("setLocalPort", dreamVideo.setLocalPort());
                    checkResult("setLocalRTCPPort", dreamVideo.setLocalRtcpPort());
                    checkResult("setProcessOwnSSRC", dreamVideo.setProcessOwnSsrcPackets());
                    // Binding comes after all port settings. The port actually bound is then read
                    // back into localPort and the media, so later answers advertise the same port.
                    checkResult("bindLocalPorts", dreamVideo.bindLocalPorts());

                    localPort = dreamVideo.getBoundLocalRtpPort();
                    m.setLocalPort(localPort);
                }
            }
        }
    }

    /**
     * Depending on the chosen camera resolution another index is to be used for rendering
     */
    private int getResolutionIndex() {
        // Maps the preview size to the quality-mapping index that configureRemote registers: VGA
        // 0, QVGA 1, CIF 2, QCIF 3. Sizes are compared by identity with the CameraMediaSource
        // constants. No source or no size gives 0, and any other size throws
        // IllegalStateException.
        int resolution = 0;
        if (cameraSource != null) {
            Point previewSize = cameraSource.getPreviewSize();
            if (previewSize != null) {
                if (previewSize == CameraMediaSource.VGA_SIZE) {
                    // nothing to change - default
                } else if (previewSize == CameraMediaSource.QVGA_SIZE) {
                    resolution = 1;
                } else if (previewSize == CameraMediaSource.CIF_SIZE) {
                    resolution = 2;
                } else if (previewSize == CameraMediaSource.QCIF_SIZE) {
                    resolution = 3;
                } else {
                    throw new IllegalStateException("No valid resolution found");
                }
            }
        }
        return resolution;
    }

    /**
     * The session receives when it has a preview and sends when it has a camera, and a rejected
     * remote port turns both off. After the first full setup, later calls only change the
     * direction, for example after applyRemoteUpdate.
     */
    private void configureRemote(String remoteIp, int remotePort) {

        boolean receive = previewSurface != null;
        boolean send = cameraSource != null;

        if (remoteMedia.isLocalPortReject()) {
            receive = false;
            send = false;
        }

        if (configured) {
            try {
                // Errors while changing the direction are only logged, so completeSession still
                // reaches CONNECTED.
                dreamVideo.updateDirection(receive, send);
            } catch (Exception e) {
                Log.e(TAG, "Error while updating direction: " + e.getMessage());
            }
        } else {
            try {
                // If the property lookup fails, remoteWebRtc keeps its previous value, which is
                // false on the first call.
                remoteWebRtc = Boolean.parseBoolean(call.getCallProperty(callId,
                        "isWebRTCClient"));
            } catch (RemoteException e) {
                Log.e(TAG, "Error while getting property: " + e.getMessage());
            }

            // HD needs the HD parameter in both the remote and the local description.
            boolean jibeHd = remoteMedia.hasParameter("X-Jibe-HD-Video") && localMedia.hasParameter("X-Jibe-HD-Video");

            if (send) {
                // Only a sending session with a VGA preview can be HD; a receive-only session
                // keeps the previous value.
                hdVideo = jibeHd && cameraSource.getPreviewSize() == CameraMediaSource.VGA_SIZE;
            }

            // HD gives 13 levels starting at level 6; otherwise 9 levels starting at level 2.
            int levelCount = hdVideo ? 13 : 9;
            int initialLevel = hdVideo ? 6 : 2;

            checkResult("setPerformanceTuningParameters", dreamVideo.setDefaultPerformanceTuning());
            checkResult("setEncoderParams", dreamVideo.setEncoderParameters(levelCount, initialLevel, true));

            // Four mappings are registered, with indices 0 to 3 matching getResolutionIndex, so
            // the encoder has a table for any preview size.
            checkResult("setQualityMapping VGA", dreamVideo.setQualityMapping(
                    0,
                    EncoderTables.bitrates13,
                    EncoderTables.getRatesForProfile(),
                    EncoderTables.wideSizes));

            checkResult("setQualityMapping QVGA", dreamVideo.setQualityMapping(
                    1,
                    EncoderTables.bitrates13,
                    EncoderTables.getRatesForProfile(),
                    EncoderTables.highSizes));
            checkResult("setQualityMapping CIF", dreamVideo.setQualityMapping(
                    2,
                    EncoderTables.bitrates13,
                    EncoderTables.getRatesForProfile(),
                    EncoderTables.mediumSizes));
            checkResult("setQualityMapping QCIF", dreamVideo.setQualityMapping(
                    3,
                    EncoderTables.bitrates13,
                    EncoderTables.getRatesForProfile(),
                    EncoderTables.lowSizes));

            configureCodec();

            checkResult("setRemoteIpAddr", dreamVideo.setRemoteIpAddress(remoteIp));
            checkResult("setRemotePort", dreamVideo.setRemotePort(remotePort));
            // RTCP goes to the port after the RTP port. Example: remote port 5004 gives RTCP port
            // 5005.
            checkResult("setRemoteRTCPPort", dreamVideo.setRemoteRtcpPort(remotePort + 1));

            // extensionUris, extensionTypes and extensionIds are read as parallel tables. Only
            // extensions whose URI appears in the remote media are registered.
            for(int i = 0; i < DreamVideo.extensionUris.length; ++i) {
                int id = DreamVideo.extensionTypes[i];
                if (remoteMedia.containsParameterValue(DreamVideo.extensionUris[i])) {
                    checkResult("setExtensionId", dreamVideo.setExtensionId(DreamVideo.extensionIds[i], id));
                }
            }

            checkResult("setRotationMode", dreamVideo.setRotationMode(remoteWebRtc));

            if (encrypted) {
                // The first remote crypto attribute supplies remoteKey. Without one, any key
                // stored earlier by negotiateMedia is kept.
                CryptoAttribute[] atts = CryptoAttribute.fromMedia(remoteMedia);
                if (atts != null && atts.length > 0) {
                    remoteKey = atts[0].getKey();
                }

                checkResult("setEncryption", dreamVideo.setEncryptionKeys(localKey, remoteKey));
            }

            // prepare and start come last, after every parameter is set. configured is set only
            // when start succeeds, so a failure causes a full setup on the next call.
            checkResult("prepare", dreamVideo.prepare());
            checkResult("start", dreamVideo.start(receive, send));

            configured = true;
        }
    }

    /**
     * VP8 maps to engine format 1 and H264 to 0. Any other name throws. The RTP payload type comes
     * from localMedia.
     */
    private void configureCodec() {
        String selectedFormat = localMedia.getSelectedFormat();
        int payloadType = localMedia.getPayload();

        int format = -1;
        if ("VP8".equals(selectedFormat)) {
            format = 1;
        } else if ("H264".equals(selectedFormat)) {
            format = 0;
        }

        if (format < 0) {
            throw new IllegalStateException("Codec selected which is not supported by DCT lib");
        } else {
            checkResult("setVideoFormat", dreamVideo.setVideoFormat(format));
        }
        checkResult("setRtpPayloadType", dreamVideo.setRtpPayloadType(payloadType));
    }

    /**
     * Answers a remote update with the current, unchanged camera and preview. A successful
     * negotiation accepts with answerMedia, and a failure rejects the update. Errors from the call
     * interface are logged.
     */
    private void respondToCall() {
        // this video call requires us to update the answer media
        CallServiceResult result = prepareAnswerMedia(offeredMedia, cameraSource, previewSurface);

        try {
            if (result.succeeded()) {
                call.acceptCall(callId, answerMedia);
            } else {
                call.rejectCall(callId);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Error while ");
        }
    }

    /**
     * A fresh offer carries the current localPort, which is -1 before binding. With both devices,
     * the direction stays as created. A camera alone makes it SEND_ONLY and a preview alone
     * RECEIVE_ONLY. With neither, no media is returned.
     */
    private RtpMedia createLocalMedia() throws IOException, RemoteException {
        RtpMedia localMedia = newVideoMedia();
        localMedia.setLocalPort(localPort);

        // set direction
        if (cameraSource == null) {
            if (previewSurface == null) {
                // neither preview nor source - disable media
                localMedia = null;
            } else {
                localMedia.setDirection(MediaDirection.RECEIVE_ONLY);
            }
        } else {
            if (previewSurface == null) {
                localMedia.setDirection(MediaDirection.SEND_ONLY);
            }
        }

        return localMedia;
    }

    @SuppressLint("TrulyRandom")
    private static byte[] generateKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[30];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Adds an AES_128_SHA1_80 crypto attribute with the key and then marks the media secure.
     */
    private static void applyEncryption(RtpMedia media, byte[] key) {
        new CryptoAttribute(EncryptionSuite.AES_128_SHA1_80, key).addToMedia(media);
        media.makeSecure();
    }

    /**
     * Starts from RtpMedia.matchUp(peer) and keeps its rejection. The port is rejected when the
     * peer rejected it or when there are no devices. Otherwise the answer takes the bound port,
     * the HD parameter when capable, and crypto only when the peer sent crypto attributes; the
     * peer's first key is stored.
     */
    private RtpMedia negotiateMedia(RtpMedia peer, CameraMediaSource aCamera, CameraPreview preview) throws IOException, RemoteException {
        RtpMedia myMedia = RtpMedia.matchUp(peer);

        if (myMedia.isLocalPortReject()) {
            // do nothing
        } else if (peer.isLocalPortReject()) {
            myMedia.setLocalPortReject();
        } else {
            if (aCamera == null && preview == null) {
                myMedia.setLocalPortReject();
            } else {
                myMedia.setLocalPort(localPort);

                boolean hdAccepted = isHdCapable(context);
                if (hdAccepted) {
                    myMedia.addParameter("X-Jibe-HD-Video");
                }

                CryptoAttribute[] atts = CryptoAttribute.fromMedia(peer);

                if (atts.length > 0) {
                    remoteKey = atts[0].getKey();
                    if (localKey == null) {
                        localKey = generateKey();
                    }

                    applyEncryption(myMedia, localKey);
                }

                // depending on local capabilities we might change the preferred direction
                if (peer.getDirection() == MediaDirection.SEND_RECEIVE) {
                    if (aCamera == null && previewSurface != null) {
                        myMedia.setDirection(MediaDirection.RECEIVE_ONLY);
                    } else if (preview == null && aCamera != null) {
                        myMedia.setDirection(MediaDirection.SEND_ONLY);
                    }
                } else if (peer.getDirection() == MediaDirection.RECEIVE_ONLY && aCamera != null) {
                    myMedia.setDirection(MediaDirection.SEND_ONLY);
                } else if (peer.getDirection() == MediaDirection.SEND_ONLY && preview != null) {
                    myMedia.setDirection(MediaDirection.RECEIVE_ONLY);
                } else {
                    myMedia.setDirection(MediaDirection.INACTIVE);
                }
            }
        }
        return myMedia;
    }

    /**
     * Copies the current local media, or builds a fresh offer when there is none or it rejected
     * the port. No devices, or a remote RECEIVE_ONLY side with no source to send, rejects the
     * port. Each condition at 931 and 935 reduces to the argument being non-null. A source gives
     * SEND_ONLY, a source and a surface give SEND_RECEIVE, and a surface alone gives RECEIVE_ONLY,
     * so UNKNOWN is never kept.
     */
    private RtpMedia createAnswerMedia(RtpMedia local, CameraMediaSource source, CameraPreview surface)
            throws IOException {
        RtpMedia answer;

        if (local == null || local.isLocalPortReject()) {
            answer = newVideoMedia();
        } else {
            answer = new RtpMedia(local);
        }

        if (source == null && surface == null) {
            answer.setLocalPortReject();
        } else {
            answer.setLocalPort(localPort);

            if (remoteMedia != null && remoteMedia.getDirection() == MediaDirection.RECEIVE_ONLY
                    && source == null) {
                answer.setLocalPortReject();
            } else {
                MediaDirection myDirection = MediaDirection.UNKNOWN;
                if (cameraSource == null && source != null || cameraSource != null && source != null) {
                    myDirection = MediaDirection.SEND_ONLY;
                }

                if (previewSurface == null && surface != null || previewSurface != null && surface != null) {
                    if (myDirection == MediaDirection.SEND_ONLY) {
                        myDirection = MediaDirection.SEND_RECEIVE;
                    } else {
                        myDirection = MediaDirection.RECEIVE_ONLY;
                    }
                }

                answer.setDirection(myDirection);
            }
        }

        return answer;
    }

    /**
     * A preferred video media gets one extmap line per engine extension, crypto with the session
     * key when encrypted, and the HD parameter when the device currently qualifies.
     */
    private RtpMedia newVideoMedia() {
        RtpMedia media = RtpMedia.createCreatePreferredMedia(MediaDescription.MediaType.VIDEO);
        addExtensionMappings(media);

        if (encrypted) {
            if (localKey == null) {
                localKey = generateKey();
            }

            applyEncryption(media, localKey);
        }

        if (isHdCapable(context)) {
            media.addParameter("X-Jibe-HD-Video");
        }

        return media;
    }

    /**
     * Stops and disposes of the engine first, then detaches the preview's listener and callback
     * and deactivates it, then detaches and stops the camera. The state is left unchanged.
     */
    private void releaseViews() throws IOException {
        // we stop recording and releasing the preview as well
        release();

        if (previewSurface != null) {
            previewSurface.setListener(null);
            previewSurface.getSurfaceView().getHolder().removeCallback(surfaceCallback);
            previewSurface.deactivate();
            previewSurface = null;
        }

        if (cameraSource != null) {
            cameraSource.setListener(null);
            cameraSource.stop();
            cameraSource = null;
        }
    }

    /**
     * An update that arrives outside CONNECTED is rejected and reported as not handled.
     */
    private boolean handleVideoChange(Event jibeEvent) throws RemoteException {
        boolean handled = false;
        if (state != State.CONNECTED) {
            call.rejectCall(callId);
        } else {
            setState(State.PREPARING);
            // The event's info bitmask is decoded into the set of media changes.
            Set<CallMediaInfo> changes = CallMediaInfo.fromBitmask(jibeEvent.getInfo());

            // remember the pending update media offered by the remote side
            setOfferedMedia(call.getRemoteVideoUpdateMedia(callId));
            // A changed video stream, or an update that adds or removes no video (a hold, a
            // resume), is answered here with the video as it is; other changes leave the session
            // in PREPARING with the offered media stored for the app's answer, and the event
            // counts as handled.
            if (changes.contains(CallMediaInfo.VIDEO_CHANGED) || !addsOrRemovesVideo(changes)) {
                // renegotiate the media and accept or reject the update
                respondToCall();
            } else {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * True when any of the four send or receive video add or remove flags is present.
     */
    private static boolean addsOrRemovesVideo(Set<CallMediaInfo> changes) {
        return changes.contains(CallMediaInfo.SEND_VIDEO_ADDED) || changes.contains(CallMediaInfo.SEND_VIDEO_REMOVED)
                || changes.contains(CallMediaInfo.RECEIVE_VIDEO_ADDED) || changes.contains(CallMediaInfo.RECEIVE_VIDEO_REMOVED);
    }

    /**
     * Applies an answer prepared by prepareAnswer or prepareAnswerMedia, which left the state at
     * PREPARED as completeSession requires. A rejected answer left both pending values null, so
     * the current camera is stopped and the preview cleared.
     */
    private void applyRemoteUpdate() throws RemoteException {
        // the update already has been applied (we created an answer media which
        // we negotiated with jibe and peer)

        // start new media with remote direction
        setLocalMedia(answerMedia);
        // update local media properties
        setCameraSource(pendingCameraSource);

        if (pendingCameraSource != null && !pendingCameraSource.isRunning()) {
            // A pending camera that fails to start aborts the update. handleEvent only logs this,
            // and the state stays PREPARED.
            throw new RemoteException();
        }

        pendingCameraSource = null;

        setPreviewSurface(pendingSurface);
        pendingSurface = null;
        // Uses the stored offer when there is one, otherwise it fetches the call's current remote
        // video media.
        setRemoteMedia(getOfferedMedia() == null
                ? call.getRemoteVideoMedia(callId)
                : offeredMedia);

        setOfferedMedia(null);

        // The engine is already configured, so this only changes the direction to match the new
        // devices.
        completeSession();
    }

    /**
     * Detaches the camera and turns off both directions. The camera field is kept, so resumeVideo
     * can attach the same camera again.
     */
    private void pauseVideo() throws RemoteException {
        if (localMedia != null) {
            dreamVideo.setCamera(null, 0, 0, 0, 0);
            dreamVideo.updateDirection(false, false);
        }
    }

    /**
     * Clears the camera field so that updateCamera sees a change and attaches the same Camera
     * again with the current orientation and resolution.
     */
    private void resumeVideo() {
        if (localMedia != null) {
            if (cameraSource != null) {
                Camera tmp = camera;
                camera = null;
                // invoke update camera but ensure the set camera is valid / open
                updateCamera(cameraSource, tmp);
            }

            boolean receive = cameraSource != null;
            boolean send = previewSurface != null;
            // Passes the preview's presence and then the camera's presence, the same argument
            // order configureRemote uses.
            dreamVideo.updateDirection(send, receive);
        }
    }

    private void onCallTerminated() {
        resetMedia();
    }

    /**
     * Callers invoke this before their try blocks, so the exception reaches the caller instead of
     * setting ERROR.
     */
    private void checkState(State expectedState) {
        if (state != expectedState) {
            throw new IllegalStateException("Expected state: " + expectedState + " but was: " + state);
        }
    }

    private void setState(State aState) {
        state = aState;
    }

    private static void addExtensionMappings(RtpMedia media) {
        for (int i = 0; i < DreamVideo.extensionUris.length; ++i) {
            media.addParameter("extmap", DreamVideo.extensionTypes[i] + " " + DreamVideo.extensionUris[i]);
        }
    }

    /**
     * Any nonzero engine return code becomes an IllegalStateException naming the step. The prepare
     * methods and completeSession catch it and move to ERROR.
     */
    private static void checkResult(String operation, int result) {
        if (result != 0) {
            throw new IllegalStateException("Error while doing: " + operation + " result: " + result);
        }
    }

    /**
     * Requires the HIGH performance profile plus Wi-Fi or a high-speed mobile connection. It is
     * evaluated at each call, so network changes affect later offers and buffer sizes.
     */
    private static boolean isHdCapable(Context context) {
        boolean capable = false;
        DevicePerformanceProfile devicePerformanceProfile = DeviceHardwareConfiguration.getPerformanceProfile();
        capable = devicePerformanceProfile == DevicePerformanceProfile.HIGH
                && (NetworkUtil.isWifiConnected(context) || NetworkUtil.isHighSpeedMobileConnected(context));

        return capable;
    }

    /**
     * Handle events.
     *
     * @param jibeEvent jibe event to handle
     * @return true when the event was handled - false otherwise
     */
    public final boolean handleEvent(Event jibeEvent) {
        // Only the update path can return false. Events for other call ids, unknown codes and
        // exceptions, which are logged, all report true.
        boolean handled = true;
        try {
            if (jibeEvent.getSource() == callId) {
                switch (jibeEvent.getEventCode()) { // CHECKSTYLE:OFF
                    case 50003:
                    case 50005:
                        // The listener is notified through finally, even when releasing the views
                        // throws.
                        try {
                            releaseViews();
                        } finally {
                            sessionListener.onSessionChanged(this);
                        }
                        break;
                    case 50002:
                        // the call got established or the remote accepted the call
                        if (getRemoteMedia() == null) {
                            // Fetches the remote media only when no prepare method stored it, then
                            // completes the session, which requires PREPARED.
                            setRemoteMedia(call.getRemoteVideoMedia(callId));
                        }

                        completeSession();
                        break;
                    case 50011:
                        pauseVideo();
                        break;
                    case 50013:
                        resumeVideo();
                        break;
                    case 50006:
                        handled = handleVideoChange(jibeEvent);
                        break;
                    case 50008:
                        applyRemoteUpdate();
                        break;
                    case 50009:
                        jibeEvent.getInfo();
                        onCallTerminated();
                        break;
                    default:
                        break;
                }
            } // CHECKSTYLE:ON

        } catch (Exception e) {
            Log.e(TAG, "Error while handling jibe event: " + e.getMessage(), e);
        }

        return handled;
    }

}
