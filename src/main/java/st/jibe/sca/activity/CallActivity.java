/*
 * Drives a single in-app voice call, two-way video call or one-way live video share with one
 * remote user, from setup to the ended screen. Creation reads the launch intent, builds the views
 * and camera source, then starts, accepts or restores the session through the call and
 * video-sharing services. Service events arrive on a listener that records them in the call
 * history and posts numbered messages, which dispatchMessage handles by updating the UI. A
 * one-second timer drives the duration, quality and hold displays. Lifecycle callbacks hand the
 * call to an ongoing notification when the screen leaves and rebuild the preview views when it
 * returns.
 */
package st.jibe.sca.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import st.jibe.sca.R;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.common.data.listeners.JibeEventListener;
import st.jibe.sca.listeners.ConnectivityListener;
import st.jibe.sca.fragments.dialogs.ProgressDialogs;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.jsc.dataprovider.history.HistoryStore;
import st.jibe.sca.jsc.dataprovider.history.model.CallItem;
import st.jibe.sca.manager.CallAudioManager;
import st.jibe.sca.manager.InCallAudioManager;
import st.jibe.sca.manager.JibeEventManager;
import st.jibe.sca.receivers.NetworkConnectivityReceiver;
import st.jibe.sca.service.InCallService;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.ContactCapabilities;
import st.jibe.sca.util.ContactCapabilitiesCache;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.CallQualityStats;
import st.jibe.sca.util.helpers.VisibilityController;
import st.jibe.sca.util.notification.CallOnHoldNotifier;
import st.jibe.sca.util.notification.MissedCallNotification;
import st.jibe.sca.util.notification.OngoingCallNotifier;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.call.CallService;
import st.jibe.sdk.client.call.CallServiceResult;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventService;
import st.jibe.sdk.client.utils.NetworkUtil;
import st.jibe.sdk.client.video.CameraMediaSource;
import st.jibe.sdk.client.video.CameraPreview;
import st.jibe.sdk.client.videosharing.VideoSharingResult;
import st.jibe.sdk.client.videosharing.VideoSharingService;

public class CallActivity extends BaseActivity implements
        DialogInterface.OnClickListener,
        View.OnClickListener,
        View.OnLongClickListener,
        ConnectivityListener,
        InCallAudioManager.BluetoothListener,
        ContactCapabilitiesCache.CapabilitiesListener,
        CameraPreview.PreviewListener {

    /**
     * Used as the log tag and as the keyguard lock name.
     */
    private static final String TAG = CallActivity.class.getCanonicalName();
    // Phone call related extras
    public static final String EXTRA_END_CALL = CallActivity.class.getName() + ".extra.endCall";
    /**
     * Carries a CallType enum value; readCallTypeExtra and onNewIntent read it back with
     * getSerializableExtra.
     */
    public static final String EXTRA_CALL_TYPE = CallActivity.class.getName() + ".extra.callType";
    /**
     * When set on a new intent while the SDK flag from saveOngoingCallState is still on,
     * onNewIntent ignores the intent.
     */
    public static final String EXTRA_SHOW_ON_TOP = CallActivity.class.getName() + ".extra.showOnTop";
    /**
     * When true and IMS is not registered, startCallForType waits for a connectivity callback
     * before starting the session.
     */
    public static final String EXTRA_WAIT_FOR_CONNECTION = CallActivity.class.getName()
            + ".extra.waitForConnection";

    /**
     * Row indexes in the ended dialog's list. With audio voicemail off the list is trimmed to two
     * rows, so OPTION_AUDIO_MESSAGE becomes -1 (never a valid row) and OPTION_END_CALL becomes 1.
     */
    private static final int OPTION_VIDEO_MESSAGE = 0;
    private static final int OPTION_AUDIO_MESSAGE = FeatureSupport.isAudioVoicemailSupported() ? 1 : -1;
    private static final int OPTION_END_CALL = FeatureSupport.isAudioVoicemailSupported() ? 2 : 1;

    /**
     * Shared event source; sessionEventListener is registered on it in bindServices and removed in
     * unsubscribeEvents.
     */
    private JibeEventManager eventManager = JibeApplication.getInstance().getEventManager();
    private CallService callService;
    /**
     * Defaults to VOIP when the launch intent has no call type extra; readCallTypeExtra can also
     * downgrade VIDEO to VOIP on a slow network.
     */
    private CallType callType = CallType.VOIP;
    /**
     * Counts timer ticks so logStats runs only on every tenth tick.
     */
    private int tickCount = 0;

    private CameraMediaSource mediaSource;
    private VideoSharingService videoSharingService;
    private String remoteUserId;
    private ContactCapabilitiesCache callHelper;
    private CameraPreview incomingVideoRenderer;
    private TextView statusText;
    private TextView contactNameView;
    private ImageView contactPhoto;
    private Timer timer;
    private ImageView connectionQualityIndicator;
    private ToggleButton muteButton;
    private ToggleButton videoButton;
    private ImageButton audioOutputButton;
    private ImageButton imageShareButton;
    private View endCallButton;
    private TextView callOsd;
    /**
     * Guards onCallConnected so the timer and connected UI are set up only once per screen.
     */
    private boolean isCallConnected;
    /**
     * Elapsed seconds shown in the status text; restored calls seed it from the history timestamp
     * in setDurationFrom.
     */
    private int callDurationSeconds;
    /**
     * Session of the voice or video call; any value above zero means a call is active (see
     * hasActiveVoipCall), and it is reset to 0 whenever the call ends.
     */
    private long callSessionId;
    private ImageButton cameraSwitchButton;
    /**
     * True unless the launch intent marks the call as incoming.
     */
    private boolean isOutgoing;
    /**
     * Session id of the share this device sends; above zero means an outgoing share is active.
     */
    private long outgoingVideoSessionId;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Session id of the share received from the remote user; above zero means an incoming share is
     * active.
     */
    private long videoShareSessionId;
    private HistoryStore callHistory;
    /**
     * Set when the session was taken over from call history rather than started here;
     * enableCallControls then leaves the audio route alone.
     */
    private boolean wasRestored;
    private SurfaceView incomingVideo;
    /**
     * Session id taken from the launch intent (-1 when absent) and copied into the call or share
     * id once the call type is known.
     */
    private long intentSessionId;
    private Dialog dialog;
    private ViewGroup cameraContainer;
    private SurfaceView localPreview;
    private SurfaceView fullPreview;
    private View titlebarContainer;
    private VisibilityController immersiveController;
    private ProximityBrightnessController curtainController;
    private View curtainView;
    private LinearLayout toolbar;
    /**
     * True while the system-bar inset margins are added, so applyInsetMargins and
     * removeInsetMargins always alternate and never add or subtract twice.
     */
    private boolean isToolbarShifted;
    private SensorManager sensorManager;
    /**
     * Last display rotation the layout was built for; onRotationChanged compares against it to
     * skip repeated sensor callbacks.
     */
    private int currentRotation;
    private ToneGenerator toneGenerator;
    /**
     * Guards creation of toneGenerator.
     */
    private Object toneLock = new Object();
    /**
     * Set once the local video UI has been shown for the current video request, so
     * onRemoteVideoChanged does not show it again.
     */
    private boolean videoRequested = false;

    // VOIP = IP call, VIDEO = IP call with video, VIDEO_SHARE = one-way video share.
    public enum CallType {
        VOIP,
        VIDEO,
        VIDEO_SHARE;
    }

    /**
     * Remember where the preview surfaces sit in the layout so onPause can detach them and
     * onResume can put them back.
     */
    private PreviewSlot localPreviewSlot;
    private PreviewSlot incomingVideoSlot;
    private View videoSpacer;
    private View muteSpacer;
    private View audioSpacer;
    private View endCallSpacer;

    /**
     * Delay in milliseconds passed to postDelayedReset after event code 50002.
     */
    private long reconnectDelayMillis = 2500;
    private int systemUiTopInset;
    private int systemUiSideInset;
    private CapabilitiesReceiver capabilitiesReceiver;
    /**
     * Keeps the audio output button and the selection line in step with route changes made outside
     * this screen; registered in onResume and removed in onPause.
     */
    private InCallAudioManager.AudioOutputListener audioOutputListener
            = new InCallAudioManager.AudioOutputListener() {
        @Override
        public void onOutputSelected() {
            updateAudioOutputUi();
        }

        @Override
        public void onOutputReleased() {
            updateAudioOutputUi();
        }
    };
    /**
     * Receives call and video-sharing session events. Each event first updates the call state in
     * history, then the event code decides which numbered message is posted, so the UI work
     * happens later in dispatchMessage.
     */
    private JibeEventListener sessionEventListener = new JibeEventListener() {

        @Override
        public void onJibeEventManagerConnected() {
            // Subscribes the same listener to event groups 5 and 3; unsubscribeEvents removes
            // both.
            try {
                EventService eventService = eventManager.getEventService();
                eventService.subscribe(5, this);
                eventService.subscribe(3, this);
            } catch (JibeServiceException e) {
                Log.e(TAG, "Failed to subscribe to call/video sharing events", e);
                Analytics.logException(e);
            }
        }

        @Override
        public void notifyEvent(Event event) throws RemoteException {
            // The event source is the session id, compared against the incoming and outgoing share
            // ids to decide which side the event concerns.
            final long sessionId = event.getSource();
            final int eventCode = event.getEventCode();
            final long eventInfo = event.getInfo();
            // Runs for every event code, including those that fall to the default branch.
            callHistory.updateCallState(sessionId, eventCode, eventInfo);

            switch (eventCode) {
                // Video sharing session events
                case 30002:
                    callHistory.updateSessionTimestamp(sessionId, System.currentTimeMillis());
                    if (sessionId == videoShareSessionId) {
                        postEmptyMessage(9);
                    } else if (sessionId == outgoingVideoSessionId) {
                        postEmptyMessage(11);
                    }
                    break;
                // For the incoming share this posts message 10 (share ended); for any other
                // session a failure text is built, and message 12 carries it only when it is
                // non-empty.
                case 30003:
                    if (sessionId == videoShareSessionId) {
                        postEmptyMessage(10);
                    } else {
                        String errorMsg = videoFailureMessage(eventInfo);
                        if (TextUtils.isEmpty(errorMsg)) {
                            postEmptyMessage(12);
                        } else {
                            postObjectMessage(12, errorMsg);
                        }
                    }
                    break;
                // Removes the session from history before notifying; the incoming share id gets
                // message 10, any other session message 12.
                case 30005:
                    callHistory.deleteSession(sessionId);
                    if (sessionId == videoShareSessionId) {
                        postEmptyMessage(10);
                    } else {
                        postEmptyMessage(12);
                    }
                    break;
                // Call session events
                case 50002:
                    // Stamps the session's start time, which restoreCallFromHistory later uses to
                    // rebuild the call duration.
                    callHistory.updateSessionTimestamp(sessionId, System.currentTimeMillis());
                    postDelayedReset(reconnectDelayMillis);
                    break;
                // handleCallTerminated does nothing more than stop the tone when no call is
                // active, so a late duplicate event is harmless.
                case 50003:
                    handleCallTerminated(eventInfo);
                    break;
                case 50005:
                    // Deletes this screen's own call session, not the event source, before the
                    // shared termination handling.
                    callHistory.deleteSession(callSessionId);
                    handleCallTerminated(eventInfo);
                    break;
                // Codes 50006, 50008 and 50009 map to messages 14, 15 and 16: accept a call
                // update, remote video changed, local video changed.
                case 50006:
                    postEmptyMessage(14);
                    break;
                case 50008:
                    postEmptyMessage(15);
                    break;
                case 50009:
                    postEmptyMessage(16);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets up sensors, window flags and the whole call through initialize; if the application is
     * not ready it stops right after super, leaving all fields unset, which onDestroy mirrors with
     * the same check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!JibeApplication.getInstance().isReady()) {
            return;
        }

        // The starting rotation seeds currentRotation so the first sensor callback only relayouts
        // if the display really turned.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        currentRotation = defaultDisplay.getRotation();
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Only the first orientation sensor is used; devices without one never get sensor-driven
        // relayouts, only configuration changes.
        List<Sensor> rotations = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if (rotations != null && rotations.size() > 0) {
            sensorManager.registerListener(rotationListener, rotations.get(0),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The content view must be set before initialize, whose findViews and PreviewSlot
        // constructors look up views and their parents.
        setContentView(R.layout.call);
        // Hardware acceleration is forced only on devices DeviceUtils says need it.
        if (DeviceUtils.needsScreenFlags()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Keep the screen on and show the call over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Needed before initialize because placing or restoring a call reads and writes history.
        callHistory = JibeApplication.getInstance().getHistoryStore();
        initialize();

        // Clears any missed-call notification for the user just read from the intent.
        MissedCallNotification.getInstance().dismissForContact(remoteUserId);

        // An end-call extra on the launch intent still builds the screen, then closes it at once.
        if (getIntent().getBooleanExtra(EXTRA_END_CALL, false)) {
            finish();
        }
    }

    /**
     * Handles intents delivered to the existing screen. A repeat end-call request for the same
     * type and user ends the session; a new voice or video call is refused with a toast; a video
     * share request is matched against the current user.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        /*
         * When the call is from the notification we don't want to take any action
         */
        boolean isFromNotification = intent.getBooleanExtra("jibe.ongoingCall", false);
        if (isFromNotification) {
            return;
        }
        // With the ongoing-call flag still on, a show-on-top request only needs to bring the
        // existing screen forward.
        boolean isCallStateAvailable = intent.getBooleanExtra(EXTRA_SHOW_ON_TOP, false);
        boolean isInCall = JibeApplication.isSdkEnabled();
        if (isCallStateAvailable && isInCall) {
            return;
        }

        // A missing session id reads as 0, which hasIncomingShare treats as no share.
        String newUserId = intent.getStringExtra("jibe.intent.extra.userId");
        long newSessionId = intent.getLongExtra("jibe.intent.extra.sessionid", 0L);
        CallType newCallType = (CallType) intent.getSerializableExtra(EXTRA_CALL_TYPE);

        // All three conditions must hold: the end flag, the same call type, and the same remote
        // user (TextUtils.equals also matches two nulls).
        boolean shouldEndCall = intent.getBooleanExtra(EXTRA_END_CALL, false) && callType == newCallType &&
                TextUtils.equals(newUserId, remoteUserId);
        if (!shouldEndCall) {
            // Intents without a call type are ignored once it is clear they are not an end
            // request.
            if (newCallType == null) {
                return;
            }
            switch (newCallType) {
                case VOIP:
                case VIDEO:
                    Toast.makeText(this, R.string.call_start_failed_in_progress, Toast.LENGTH_LONG)
                            .show();
                    break;
                case VIDEO_SHARE:
                    // Only share requests from the user already on screen are handled here.
                    if (TextUtils.equals(remoteUserId, newUserId)) {
                        // Without a current incoming share the new session becomes it and the
                        // accept dialog opens; with one already running, the request starts this
                        // device's outgoing share instead.
                        if (!hasIncomingShare()) {
                            videoShareSessionId = newSessionId;
                            showDialog(1);
                        } else{
                            JibeApplication.setNetworkReady(true);
                            startVideoShare();
                        }
                    } else{
                        // A share request from a different user is declined by terminating that
                        // session straight away.
                        terminateVideoShare(newSessionId);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Also covers VIDEO_SHARE, where endCall2 ends both share directions.
            endCall2();
        }
    }

    /**
     * Reverses onPause: removes the ongoing notification, reattaches the preview surfaces, resumes
     * a paused camera and restarts in-call audio. An active circuit-switched call sends the screen
     * back instead, except for video shares.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // check to see if a CS call is active
        if (PhoneNumbers.isCsCallActive(this) && callType != CallType.VIDEO_SHARE) {
            // we leave the call screen in background
            moveTaskToBack(true);
            // let the user know he has to end his active CS call
            Toast.makeText(this, getString(R.string.call_cannot_resume_cs_active), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // The notification shown by saveOngoingCallState is no longer needed once the screen is
        // visible.
        OngoingCallNotifier.getInstance().cancel();

        // Clears the flag set by saveOngoingCallState, so show-on-top intents are processed again.
        if (JibeApplication.isSdkEnabled()) {
            JibeApplication.setSdkEnabled(false);
        }

        // Must run before resuming the camera, which needs localPreview attached to draw into.
        incomingVideoSlot.restoreToParent();
        localPreviewSlot.restoreToParent();

        // Only a PAUSED source is resumed; a stopped or never-started source is left as is.
        if (mediaSource != null && mediaSource.getState() == CameraMediaSource.State.PAUSED) {
            mediaSource.resume();
            mediaSource.switchPreviewView(localPreview);
        }

        // Audio routing is set up before start so the manager knows whether a call is active and
        // where to report Bluetooth changes.
        configureAudioRouting();
        InCallAudioManager.getInstance().start();
        updateAudioOutputUi();
        InCallAudioManager.getInstance().addOutputListener(audioOutputListener);

        // onRotationChanged skips equal rotations, so a screen that resumes already in landscape
        // needs the landscape layout applied here.
        if (currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270) {
            applyLandscapeLayout();
        }
    }

    /**
     * Closes the screen when the user leaves it with neither a call nor a share in progress;
     * otherwise it stays for the ongoing notification.
     */
    @Override
    public void onUserLeaveHint() {
        // Without a call or share in progress the screen closes when the user leaves it
        if (!hasActiveVoipCall() && !hasAnyShare()) {
            finish();
        }
    }

    /**
     * Reads the current output from InCallAudioManager and reflects it on the output button, the
     * mute toggle and both selection lines; any output other than receiver marks the output line
     * selected.
     */
    private void updateAudioOutputUi() {
        InCallAudioManager.AudioOutput audioOutput = InCallAudioManager.getInstance().getAudioOutput();
        switch (audioOutput) {
            case SPEAKERPHONE:
                audioOutputButton.setImageResource(R.drawable.ic_speaker_active);
                setSpacerSelected(audioSpacer, true);
                break;
            case BLUETOOTH_DEVICE:
                audioOutputButton.setImageResource(R.drawable.ic_bluetooth_active);
                setSpacerSelected(audioSpacer, true);
                break;
            case HEADSET:
                audioOutputButton.setImageResource(R.drawable.ic_headset_active);
                setSpacerSelected(audioSpacer, true);
                break;
            case RECEIVER:
            default:
                audioOutputButton.setImageResource(R.drawable.ic_speaker_inactive);
                setSpacerSelected(audioSpacer, false);
                break;
        }

        boolean muted = InCallAudioManager.getInstance().isMuted();
        setSpacerSelected(muteSpacer, muted);
        muteButton.setChecked(muted);

        // Also decides whether the proximity curtain runs, which depends on the output just read.
        applyAudioOutputState(audioOutput);
    }

    /**
     * The proximity curtain runs only on the receiver output with no video; any video or a loud
     * output stops it, and video also forces the curtain view hidden so it cannot cover the
     * picture.
     */
    private void applyAudioOutputState(InCallAudioManager.AudioOutput audioOutput) {
        if (isVideoActive()) {
            hideAudioIndicator();
            curtainView.setVisibility(View.GONE);
        }
        else {
            switch (audioOutput) {
                case SPEAKERPHONE:
                case HEADSET:
                case BLUETOOTH_DEVICE:
                    hideAudioIndicator();
                    break;
                case RECEIVER:
                default:
                    showAudioIndicator();
            }
        }
    }

    /**
     * Re-registers the shared notifier listener only when the network is up; without a network the
     * blocking dialog closes the screen once dismissed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!AppUtils.isNetworkConnected(this)) {
            showNetworkUnavailable();
        } else{
            resumeSharedServices();
        }
    }

    /**
     * Detaches the preview surfaces and pauses the camera while hidden. An active call is handed
     * to the ongoing notification; without one the shared notifier listener is dropped.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mediaSource != null) {
            mediaSource.pause();
        }

        // Removing the surfaces releases them while hidden; onResume puts them back at their
        // recorded positions.
        incomingVideoSlot.removeFromParent();
        localPreviewSlot.removeFromParent();

        if (hasActiveVoipCall()) {
            saveOngoingCallState();
        } else {
            pauseSharedServices();
        }

        // Stopping in-call audio and dropping the output listener here pairs with the start and
        // add in onResume.
        InCallAudioManager.getInstance().stop();
        InCallAudioManager.getInstance().removeOutputListener(audioOutputListener);
    }

    /**
     * Handles the incoming share dialog: positive accepts, negative declines the incoming share;
     * the dialog is dismissed either way.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                acceptVideoShare();
                break;
            case Dialog.BUTTON_NEGATIVE:
                stopIncomingVideoShare();
                break;
            default:
                // Do nothing.
                break;
        }
        DialogHelper.dismissSafely(dialog);
    }

    /**
     * Routes toolbar and preview clicks. Tapping the local preview also switches cameras.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_preview:
            case R.id.camera_switch:
                switchCamera();
                break;
            case R.id.btn_image_share:
                shareImage();
                break;
            case R.id.btn_video:
                // ToggleButton has already flipped its checked state before onClick runs, so this
                // is the state the user just asked for.
                boolean videoEnabled = videoButton.isChecked();
                setSpacerSelected(videoSpacer, videoEnabled);

                // For a share screen the toggle starts or stops the outgoing share; for a call it
                // adds or removes local video on the call session.
                if (videoEnabled) {
                    if (callType == CallType.VIDEO_SHARE) {
                        startVideoShare();
                    } else{
                        addVideo2();
                    }

                    // Default  speaker when video starts
                    InCallAudioManager.getInstance().routeToSpeaker();
                    updateAudioOutputUi();
                } else {
                    if (callType == CallType.VIDEO_SHARE) {
                        stopOutgoingVideoShare();
                    } else{
                        removeVideo2();
                    }
                }
                break;
            case R.id.btn_mute:
                // Mute follows the toggle's new state directly; updateAudioOutputUi later reads it
                // back from the manager.
                InCallAudioManager.getInstance().setMuted(muteButton.isChecked());
                setSpacerSelected(muteSpacer, muteButton.isChecked());
                break;
            case R.id.btn_audio_output:
                toggleAudioOutput();
                break;
            case R.id.btn_end_call:
                endCall2();
                break;
            default:
                break;
        }
    }

    /**
     * Long-pressing the title bar shows or hides the stats overlay; the listener is only set when
     * debug options are supported.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        switch (v.getId()) {
            case R.id.titlebar_container:
                if (callOsd.getVisibility() == View.VISIBLE) {
                    callOsd.setVisibility(View.GONE);
                } else {
                    callOsd.setVisibility(View.VISIBLE);
                }
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Cycles speaker, headset and receiver through selectNextOutput; a Bluetooth route cannot be
     * left from here, so the user is told to use settings instead.
     */
    private void toggleAudioOutput() {
        InCallAudioManager.AudioOutput audioOutput = InCallAudioManager.getInstance().getAudioOutput();
        switch (audioOutput) {
            case SPEAKERPHONE:
            case HEADSET:
            case RECEIVER:
                InCallAudioManager.getInstance().selectNextOutput();
                break;
            case BLUETOOTH_DEVICE:
                Toast.makeText(this,
                        getString(R.string.call_use_settings_to_disable_bluetooth),
                        Toast.LENGTH_LONG)
                        .show();
                break;
            default:
                // Do nothing.
                break;
        }
        updateAudioOutputUi();
    }

    /**
     * Asks InCallService to start an image share with the same user, never with the microphone.
     */
    private void shareImage() {
        final Intent imageShareIntent = new Intent(this, InCallService.class);
        imageShareIntent.setAction("st.jibe.sca.intent.action.REQUEST_IMAGE_SHARE");
        imageShareIntent.putExtra("jibe.intent.extra.userId", remoteUserId);
        imageShareIntent.putExtra("jibe.intent.extra.enableCamera", shouldEnableCamera());
        imageShareIntent.putExtra("jibe.intent.extra.enableMic", false);

        startService(imageShareIntent);
    }

    /**
     * Camera is offered for the image share unless it is already in use: false while local video
     * is on in a call, or while an outgoing share runs; true when neither applies.
     */
    private boolean shouldEnableCamera() {
        boolean shouldEnableCamera = true;

        if (hasActiveVoipCall()) {
            shouldEnableCamera = !isLocalVideoActive();
        } else if (hasOutgoingShare()) {
            shouldEnableCamera = false;
        }

        return shouldEnableCamera;
    }

    /**
     * Internal initializer implementation.
     */
    private void initialize() {
        // The order matters: services and the event listener first, the call type before findViews
        // (which hides the video button by type), views before the intent extras (loadContact
        // writes the name view), and media setup before the session is started.
        bindServices();
        acquireKeyguardLock();
        createCurtainController();
        readCallTypeExtra();
        findViews();
        readIntentExtras();
        setupForCallType(callType);
        startCallForType(callType);
        createToneGenerator();
        startCallHelper();
    }

    /**
     * Caches the two services from AppServices and starts listening for session events before any
     * session is started.
     */
    private void bindServices() {
        AppServices instance = AppServices.getInstance();
        callService = instance.getCallService();
        videoSharingService = instance.getVideoSharingService();
        eventManager.addListener(sessionEventListener);
    }

    /**
     * The lock is created now but only engaged by dismissKeyguard for incoming sessions; onDestroy
     * re-enables the keyguard.
     */
    private void acquireKeyguardLock() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock(TAG);
    }

    /**
     * Watches the remote user's capabilities; onCapabilitiesChanged ignores the callback and
     * capability changes reach the screen through CapabilitiesReceiver.
     */
    private void startCallHelper() {
        callHelper = new ContactCapabilitiesCache(this, this, remoteUserId);
        callHelper.startListening();
    }

    /**
     * The proximity controller reports a brightness state: 0 shows the black curtain view and 1
     * hides it. It only runs between showAudioIndicator and hideAudioIndicator.
     */
    private void createCurtainController() {
        ProximityBrightnessController.BrightnessListener listener
                = new ProximityBrightnessController.BrightnessListener() {

            @Override
            public void onBrightnessChanged(int brightnessState) {
                switch  (brightnessState) {
                    case 0:
                        curtainView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        curtainView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        };
        final ProximityBrightnessController controller
                = new ProximityBrightnessController(this, listener);
        curtainController = controller;
    }

    /**
     * Reads who the call is with, its direction and its session id. An empty user id closes the
     * screen and skips the remaining reads.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();
        remoteUserId = intent.getStringExtra("jibe.intent.extra.userId");
        if (TextUtils.isEmpty(remoteUserId)) {
            finish();
            return;
        }
        loadContact();

        // Absent extra means outgoing; only an explicit true makes the call incoming.
        isOutgoing = !intent.getBooleanExtra("jibe.isIncomingCall", false);
        // -1 marks an absent id; hasActiveVoipCall treats it as no call because it is not above
        // zero.
        intentSessionId = intent.getLongExtra("jibe.intent.extra.sessionid", -1L);
    }

    /**
     * Leaves the VOIP default when the extra is missing. A VIDEO request on a network NetworkUtil
     * does not rate as fast is downgraded to a voice call with a toast.
     */
    private void readCallTypeExtra() {
        final Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_CALL_TYPE)) {
            callType = (CallType) intent.getSerializableExtra(EXTRA_CALL_TYPE);
            boolean networkFast = NetworkUtil.isNetworkFast(this);
            if (callType == CallType.VIDEO && !networkFast) {
                callType = CallType.VOIP;
                Toast.makeText(this, getString(R.string.call_error_too_slow_for_video),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks up and wires the call screen views, sets the immersive hide/show behaviour, creates
     * the selection lines and attaches them once the toolbar has been measured.
     */
    @SuppressLint("NewApi")
    private void findViews() {
        // Bar heights are read only where immersive mode is supported; elsewhere both insets stay
        // 0, so margin shifts add nothing.
        if (DeviceUtils.supportsImmersiveMode()) {
            systemUiTopInset = VisibilityController.getStatusBarHeight(this);
            systemUiSideInset = VisibilityController.getNavigationBarHeight(this);
        }

        // Image share stays hidden and disabled until CapabilitiesReceiver hears the remote user
        // supports it.
        imageShareButton =  (ImageButton) findViewById(R.id.btn_image_share);
        imageShareButton.setEnabled(false);
        imageShareButton.setOnClickListener(this);
        imageShareButton.setVisibility(View.GONE);

        // The video toggle is hidden when video calling is unavailable, but kept for shares, where
        // it controls the outgoing share.
        if (!FeatureSupport.isVideoCallingAvailable() && callType != CallType.VIDEO_SHARE) {
            final View videoButtonGroup = findViewById(R.id.btn_video_group);
            videoButtonGroup.setVisibility(View.GONE);
        }

        capabilitiesReceiver = new CapabilitiesReceiver(imageShareButton);
        capabilitiesReceiver.register(this);

        statusText = (TextView) findViewById(R.id.status);

        contactNameView = (TextView) findViewById(R.id.contact_name);
        contactPhoto = (ImageView) findViewById(R.id.contact_photo);
        muteButton = (ToggleButton) findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(this);
        videoButton = (ToggleButton) findViewById(R.id.btn_video);
        videoButton.setOnClickListener(this);
        audioOutputButton = (ImageButton) findViewById(R.id.btn_audio_output);
        audioOutputButton.setOnClickListener(this);
        endCallButton = findViewById(R.id.btn_end_call);
        endCallButton.setOnClickListener(this);

        connectionQualityIndicator = (ImageView) findViewById(R.id.connection_quality_indicator);
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        callOsd = (TextView) findViewById(R.id.call_osd);
        curtainView = findViewById(R.id.curtain_view);

        final ViewGroup voipCallContainer = (ViewGroup) findViewById(R.id.voip_call_layout);

        voipCallContainer.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // Any touch on the call area shows the controls and restarts the hide countdown; returning
        // false lets the touch continue to child views.
        voipCallContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetImmersiveTimer();
                return false;
            }
        });

        if (DeviceUtils.supportsImmersiveMode()) {
            voipCallContainer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The margins are only shifted while remote video fills the screen; with the
                    // contact photo showing, the bars do not overlay the controls.
                    if (isIncomingVideoVisible()) {
                        final Display defaultDisplay = getWindowManager().getDefaultDisplay();
                        final int rotation = defaultDisplay.getRotation();

                        // Bars showing: restart the hide timer and push the controls clear of them
                        // once. Bars hidden: undo the shift if it was applied.
                        if (VisibilityController.isNavigationVisible(visibility)) {
                            resetImmersiveTimer();
                            if (!isToolbarShifted) {
                                applyInsetMargins(rotation);
                            }
                        } else if (isToolbarShifted) {
                            removeInsetMargins(rotation);
                        }
                    }
                }
            });
        }

        titlebarContainer = findViewById(R.id.titlebar_container);
        immersiveController = new VisibilityController(this);

        // The controls are left permanently visible when accessibility or touch exploration is on;
        // only with both off are they handed to the immersive controller for auto-hiding.
        boolean hasAccessibility = true;
        if (DeviceUtils.hasAccessibilitySupport()) {
            AccessibilityManager accessibilityManager
                    = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);

            boolean enabled = accessibilityManager.isEnabled();
            boolean touchExploration = accessibilityManager.isTouchExplorationEnabled();
            hasAccessibility = !enabled && !touchExploration;
        }
        if (hasAccessibility) {
            immersiveController.addView(toolbar);
            immersiveController.addView(titlebarContainer);
        }

        if (FeatureSupport.isDebugOptionsSupported()) {
            findViewById(R.id.titlebar_container).setOnLongClickListener(this);
        }

        // Selection lines under the toolbar buttons
        videoSpacer = new View(this);
        muteSpacer = new View(this);
        audioSpacer = new View(this);
        endCallSpacer = new View(this);

        // All four lines start unselected; updateAudioOutputUi and the video and mute handlers
        // select them later.
        setSpacerSelected(videoSpacer, false);
        setSpacerSelected(muteSpacer, false);
        setSpacerSelected(audioSpacer, false);
        setSpacerSelected(endCallSpacer, false);

        // Spacer sizes depend on the measured button groups, so they are added only after the
        // toolbar's first layout pass.
        onLayoutReady(toolbar, new Runnable() {

            @Override
            public void run() {
                addControlSpacers();
            }
        });
    }

    private boolean isIncomingVideoVisible() {
        return incomingVideo.getVisibility() == View.VISIBLE;
    }

    /**
     * Adds the status bar height to the title and camera top margins and the navigation bar height
     * to the toolbar: to its bottom margin when upright, to its right margin and the quality
     * indicator's otherwise. With a 24 px status bar, the title moves from 8 to 32 px;
     * removeInsetMargins subtracts the same 24.
     */
    private void applyInsetMargins(int rotation) {
        RelativeLayout.LayoutParams titleLayoutParams
                = (RelativeLayout.LayoutParams) titlebarContainer.getLayoutParams();
        titleLayoutParams.topMargin += systemUiTopInset;
        titlebarContainer.setLayoutParams(titleLayoutParams);

        FrameLayout.LayoutParams cameraLayoutParams
                = (FrameLayout.LayoutParams) cameraContainer.getLayoutParams();
        cameraLayoutParams.topMargin += systemUiTopInset;
        cameraContainer.setLayoutParams(cameraLayoutParams);

        // Upright rotations put the navigation bar at the bottom, other rotations at the side.
        if (isUpright(rotation)) {
            RelativeLayout.LayoutParams toolbarLayoutParams
                    = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarLayoutParams.bottomMargin += systemUiSideInset;
            toolbar.setLayoutParams(toolbarLayoutParams);
        } else {
            RelativeLayout.LayoutParams toolbarLayoutParams
                    = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarLayoutParams.rightMargin += systemUiSideInset;
            toolbar.setLayoutParams(toolbarLayoutParams);

            FrameLayout.LayoutParams qualityLayoutParams
                    = (FrameLayout.LayoutParams) connectionQualityIndicator.getLayoutParams();
            qualityLayoutParams.rightMargin += systemUiSideInset;
            connectionQualityIndicator.setLayoutParams(qualityLayoutParams);
        }

        isToolbarShifted = true;
    }

    /**
     * Exact inverse of applyInsetMargins; it must be given the rotation the margins were applied
     * under so the same edges are reduced.
     */
    private void removeInsetMargins(int rotation) {
        RelativeLayout.LayoutParams titleLayoutParams
                = (RelativeLayout.LayoutParams) titlebarContainer.getLayoutParams();
        titleLayoutParams.topMargin -= systemUiTopInset;
        titlebarContainer.setLayoutParams(titleLayoutParams);

        FrameLayout.LayoutParams cameraLayoutParams
                = (FrameLayout.LayoutParams) cameraContainer.getLayoutParams();
        cameraLayoutParams.topMargin -= systemUiTopInset;
        cameraContainer.setLayoutParams(cameraLayoutParams);

        if (isUpright(rotation)) {
            RelativeLayout.LayoutParams toolbarLayoutParams
                    = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarLayoutParams.bottomMargin -= systemUiSideInset;
            toolbar.setLayoutParams(toolbarLayoutParams);
        } else {
            RelativeLayout.LayoutParams toolbarLayoutParams
                    = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            toolbarLayoutParams.rightMargin -= systemUiSideInset;
            toolbar.setLayoutParams(toolbarLayoutParams);

            FrameLayout.LayoutParams qualityLayoutParams
                    = (FrameLayout.LayoutParams) connectionQualityIndicator.getLayoutParams();
            qualityLayoutParams.rightMargin -= systemUiSideInset;
            connectionQualityIndicator.setLayoutParams(qualityLayoutParams);
        }

        isToolbarShifted = false;
    }

    /**
     * True for rotation 0 and 180, the same test as isPortraitRotation.
     */
    private static boolean isUpright(int rotation) {
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * Always shows the controls; the hide is scheduled only while remote video is visible and the
     * call is connected, so controls stay up otherwise.
     */
    private void resetImmersiveTimer() {
        immersiveController.show();
        if (incomingVideo.getVisibility() == View.VISIBLE && isCallConnected) {
            immersiveController.scheduleHide();
        }
    }

    /**
     * Adds each selection line as the last child of its button group.
     */
    private void addControlSpacers() {
        addSpacerToGroup(videoSpacer, R.id.btn_video_group);
        addSpacerToGroup(muteSpacer, R.id.btn_mute_group);
        addSpacerToGroup(audioSpacer, R.id.btn_audio_group);
        addSpacerToGroup(endCallSpacer, R.id.btn_end_call_group);
    }

    /**
     * In portrait the line runs horizontally along the bottom of the group; in landscape
     * vertically down its right side.
     */
    private void addSpacerToGroup(View spacer, int groupId) {
        ViewGroup group = (ViewGroup) findViewById(groupId);
        ViewGroup.LayoutParams groupLayoutParams = layoutParamsFor(group, isPortraitRotation(currentRotation));

        group.addView(spacer, groupLayoutParams);
    }

    /**
     * Horizontal lines span the group's measured width, vertical lines its measured height, so the
     * group must have been laid out first.
     */
    private ViewGroup.LayoutParams layoutParamsFor(ViewGroup group, boolean horizontal) {
        ViewGroup.LayoutParams layoutParams;
        if (horizontal) {
            layoutParams = createSpacerLayoutParams(group.getMeasuredWidth(), true);
        } else {
            layoutParams = createSpacerLayoutParams(group.getMeasuredHeight(), false);
        }
        return layoutParams;
    }

    /**
     * Builds a line inset by the padding on both ends: a group 200 px wide with 12 px padding
     * gives a 176 px line with 12 px side margins and the depth resource as thickness.
     */
    private ViewGroup.LayoutParams createSpacerLayoutParams(int groupSize, boolean horizontal) {
        final int padding = getResources().getDimensionPixelSize(R.dimen.call_button_selector_line_padding);
        final int depth = getResources().getDimensionPixelSize(R.dimen.call_button_selector_line_depth);

        final FrameLayout.LayoutParams layoutParams;
        if (horizontal) {
            layoutParams = new FrameLayout.LayoutParams(groupSize - 2 * padding, depth);
            layoutParams.leftMargin = padding;
            layoutParams.rightMargin = padding;
            layoutParams.gravity = Gravity.BOTTOM;
        } else {
            layoutParams = new FrameLayout.LayoutParams(depth, groupSize - 2 * padding);
            layoutParams.topMargin = padding;
            layoutParams.bottomMargin = padding;
            layoutParams.gravity = Gravity.RIGHT;
        }
        return layoutParams;
    }

    /**
     * Selection shows only through the line's background colour.
     */
    private static void setSpacerSelected(View spacer, boolean selected) {
        if (selected) {
            spacer.setBackgroundResource(R.color.call_button_selected);
        } else {
            spacer.setBackgroundResource(R.color.call_button_unselected);
        }
    }

    /**
     * Recomputes each line from its current parent after a rotation; passing true gives horizontal
     * lines.
     */
    private void updateSpacers(boolean verticalLayout) {
        updateSpacerLayout(videoSpacer, verticalLayout);
        updateSpacerLayout(muteSpacer, verticalLayout);
        updateSpacerLayout(audioSpacer, verticalLayout);
        updateSpacerLayout(endCallSpacer, verticalLayout);
    }

    private void updateSpacerLayout(View spacer, boolean verticalLayout) {
        ViewGroup group = (ViewGroup) spacer.getParent();
        ViewGroup.LayoutParams groupLayoutParams = layoutParamsFor(group, verticalLayout);
        spacer.setLayoutParams(groupLayoutParams);
    }

    /**
     * Finds the video views, creates the camera source and the remote video renderer, then shows
     * or hides them for the call type; the source and renderer must exist before startCallForType.
     */
    private void setupForCallType(CallType type) {
        findPreviewViews();
        initMediaSource();
        createVideoRenderer();
        configureForType(type);
    }

    /**
     * Each PreviewSlot records its view's parent and index here, while the view is still attached
     * from the inflated layout.
     */
    private void findPreviewViews() {
        cameraContainer = (ViewGroup) findViewById(R.id.camera);

        cameraSwitchButton = (ImageButton) findViewById(R.id.camera_switch);
        cameraSwitchButton.setOnClickListener(this);

        incomingVideo = (SurfaceView) findViewById(R.id.incoming_video);
        incomingVideoSlot = new PreviewSlot(incomingVideo);

        localPreview = (SurfaceView) findViewById(R.id.camera_preview);
        localPreview.setOnClickListener(this);
        localPreviewSlot = new PreviewSlot(localPreview);

        // Both local surfaces draw as media overlays so they sit above the remote video surface.
        localPreview.setZOrderMediaOverlay(true);

        fullPreview = (SurfaceView) findViewById(R.id.full_preview);
        fullPreview.setZOrderMediaOverlay(true);

        // With one camera or none the switch button is hidden.
        if (!hasMultipleCameras()) {
            cameraSwitchButton.setVisibility(View.GONE);
        }
    }

    private static boolean hasMultipleCameras() {
        return CameraMediaSource.getCameraCount() > 1;
    }

    /**
     * Starts on camera id 2 when several cameras exist, otherwise on the library's default; any
     * previous source is stopped first so only one holds the camera.
     */
    private void initMediaSource() {
        int cameraId;
        if (hasMultipleCameras()) {
            cameraId = 2;
        } else {
            cameraId = CameraMediaSource.getDefaultCameraId();
        }

        updateCameraDescriptions(cameraId);

        if (mediaSource != null) {
            mediaSource.stop();
        }

        mediaSource = new CameraMediaSource(cameraId, fullPreview);
        mediaSource.addPreviewView(localPreview);
    }

    /**
     * Camera id 1 gets the switch-to-front label and every other id the switch-to-back label. Both
     * views are null-checked because the first call from initMediaSource can run before they are
     * found.
     */
    private void updateCameraDescriptions(int cameraId) {
        final String cameraSwitchDescription;
        if (cameraId == 1) {
            cameraSwitchDescription = getString(R.string.cd_switch_to_front_camera);
        } else {
            cameraSwitchDescription = getString(R.string.cd_switch_to_back_camera);
        }

        if (cameraSwitchButton != null) {
            cameraSwitchButton.setContentDescription(cameraSwitchDescription);
        }
        if (localPreview != null) {
            localPreview.setContentDescription(cameraSwitchDescription);
        }
    }

    /**
     * The renderer draws remote video into the incoming surface and reports back through
     * getSelectedIds, which shows that surface.
     */
    private void createVideoRenderer() {
        incomingVideoRenderer = new CameraPreview(incomingVideo);
        incomingVideoRenderer.setListener(this);
    }

    /**
     * Sets initial visibility per type: video calls show the camera only when at least one exists,
     * voice calls hide both the full preview and remote video, and outgoing shares hide remote
     * video.
     */
    private void configureForType(CallType callType) {
        switch (callType) {
            case VIDEO_SHARE:
                fullPreview.setVisibility(View.GONE);
                if (isOutgoing) {
                    hideIncomingVideo();
                }
                break;

            case VIDEO:
                setCameraVisible(CameraMediaSource.getCameraCount() > 0);
                break;

            case VOIP:
                fullPreview.setVisibility(View.GONE);
                hideIncomingVideo();
                break;

            default:
                break;
        }
    }

    /**
     * Points the volume keys at the voice call stream and tells the audio manager whether a call
     * is active.
     */
    private void configureAudioRouting() {
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Reads callSessionId, so on resume after a call has ended the manager sees no active
        // call.
        InCallAudioManager.getInstance().setCallActive(hasActiveVoipCall());
        InCallAudioManager.getInstance().setBluetoothListener(this);
    }

    /**
     * Enables hang-up and picks the starting audio route: receiver for voice calls, speaker for
     * video calls and shares. Restored sessions keep their existing route.
     */
    private void enableCallControls() {
        endCallButton.setEnabled(true);

        // Capabilities are refreshed only when the call is already connected; otherwise
        // onCallConnected sends the refresh later.
        if (isCallConnected) {
            sendRefreshCapabilities();
        }

        if (!wasRestored()) {
            if (callType != CallType.VIDEO && callType != CallType.VIDEO_SHARE) {
                InCallAudioManager.getInstance().routeToReceiver();
            } else {
                InCallAudioManager.getInstance().routeToSpeaker();
            }
            updateAudioOutputUi();
        }
    }

    /**
     * Asks InCallService to refresh the remote user's in-call capabilities; the result comes back
     * as the broadcast CapabilitiesReceiver listens for.
     */
    private void sendRefreshCapabilities() {
        final Intent refreshIntent = new Intent(this, InCallService.class);
        refreshIntent.setAction("st.jibe.sca.intent.action.REFRESH_IN_CALL_CAPABILITIES");
        refreshIntent.putExtra("jibe.intent.extra.userId", remoteUserId);
        startService(refreshIntent);
    }

    /**
     * Starts the session for the given type, or postpones the whole step until connectivity
     * changes when the intent asks to wait and IMS is not registered. onConnectivityChanged calls
     * this again, so it must tolerate a second run.
     */
    private void startCallForType(CallType type) {
        boolean waitForConnection = getIntent().getBooleanExtra(EXTRA_WAIT_FOR_CONNECTION, false);

        // Waiting is chosen only when both hold: the extra is set and IMS is not registered.
        if (waitForConnection && !AppUtils.isImsRegistered()) {
            NetworkConnectivityReceiver.addListener(this);
            ProgressDialogs.show(this, R.string.call_status_connecting);
        } else{
            // Controls are enabled and stale video cleared before placing the call so the new
            // session starts on a clean video state.
            enableCallControls();
            disposeVideoIfIdle();

            switch (type) {
                case VOIP:
                    callSessionId = intentSessionId;
                    placeCall();
                    break;

                case VIDEO:
                    callSessionId = intentSessionId;
                    startVideoCall();
                    break;

                // Shares mark the network as ready; finishWithMessage and endVideoShare clear it
                // again.
                case VIDEO_SHARE:
                    JibeApplication.setNetworkReady(true);
                    if (isOutgoing) {
                        outgoingVideoSessionId = intentSessionId;
                        startVideoShare();
                    } else{
                        videoShareSessionId = intentSessionId;
                        // For an incoming share the contact id is handed to CallAudioManager
                        // before the accept dialog appears, and the keyguard is lifted so the
                        // dialog can be answered.
                        long contactId = ContactInfo.lookup(remoteUserId).getId();
                        CallAudioManager.getInstance().setContactId(contactId);
                        dismissKeyguard();
                        showDialog(1);
                    }
                    break;

                // An unknown type closes the screen.
                default:
                    Log.w(TAG, "Detected attempt to setup unknown call type " + type);
                    finish();
                    break;
            }
        }
    }

    /**
     * Creates the tone generator at volume 80 of 100 on the voice call stream. A RuntimeException
     * leaves it null, which playEndTone checks, so a missing generator only silences the end tone.
     */
    private void createToneGenerator() {
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }
    }

    /**
     * Clears all video when there is no active call and no video share session.
     */
    private void disposeVideoIfIdle() {
        // Disposes of all video only when both the active-call and active-share lists come back
        // empty.
        if (noActiveVideo()) {
            callService.disposeOfAllVideo();
        }
    }

    /**
     * True only when there are no active calls and no active shares. A service error while listing
     * calls counts as no calls, so a later failure cannot keep stale video alive.
     */
    private boolean noActiveVideo() {
        long[] activeCalls;
        try {
            activeCalls = getActiveCalls();
        } catch (JibeServiceException e) {
            activeCalls = new long[0];
        }
        // Any active call returns false; otherwise any active share returns false; only when both
        // are empty is the result true.
        return activeCalls.length > 0 ? false : getActiveVideoSessions().length > 0 ? false : true;
    }

    /**
     * A service error is logged and reported, and treated as no active shares.
     */
    private long[] getActiveVideoSessions() {
        long[] activeVideoSessions;
        try {
            activeVideoSessions = videoSharingService.getActiveSessions();
        } catch (JibeServiceException e) {
            Log.e(TAG, "Could not retrieve active video shares: " + e);
            Analytics.logException(e);
            activeVideoSessions = new long[0];
        }
        return activeVideoSessions;
    }

    /**
     * Shows the small preview and its container before starting the camera preview so frames have
     * a visible surface.
     */
    private void showLocalVideo() {
        localPreview.setVisibility(View.VISIBLE);
        setCameraVisible(true);
        mediaSource.startPreview();
    }

    /**
     * The preview is stopped before the surface is hidden.
     */
    private void hideLocalVideo() {
        mediaSource.stopPreview();
        localPreview.setVisibility(View.GONE);
        setCameraVisible(false);
    }

    /**
     * Builds the toast for a failed share: reason 3 gives the timeout text, 4 the busy text, 5
     * gives null (no toast, message 12 is still posted), any other reason the generic text.
     */
    private String videoFailureMessage(long errorReason) {
        String info = null;
        if (errorReason == 3L) {
            info = getString(R.string.video_failed,
                    contactNameView.getText(),
                    getString(R.string.video_failed_timeout));
        } else if (errorReason == 4L) {
            info = getString(R.string.video_failed,
                    contactNameView.getText(),
                    getString(R.string.contact_busy));
        } else if (errorReason != 5L) {
            // Reached for every reason except 3, 4 and 5.
            info = getString(R.string.could_not_start_video);
        }
        return info;
    }

    /**
     * Turns a termination reason into a numbered message carrying the ended text. Reasons 3, 4, 2
     * and 9 post messages 4 to 7, which end with a voicemail dialog; any other reason posts
     * message 3, which just closes after a delay.
     */
    private void handleCallTerminated(long reason) {
        CallAudioManager.getInstance().stopTone();
        // Nothing more happens when no call is active, so a second termination event for the same
        // call only stops the tone.
        if (!hasActiveVoipCall()) {
            return;
        }
        // Cleared here, off the UI thread's message flow, so later checks see no call even before
        // the ended message is handled.
        callSessionId = 0L;
        int messageId;
        String msg;
        if (reason == 3L) {
            messageId = 4;
            msg = getString(R.string.call_ended, getString(R.string.call_timeout));
        } else if (reason == 4L) {
            messageId = 5;
            msg = getString(R.string.call_ended, getString(R.string.contact_busy));
        } else if (reason == 2L) {
            messageId = 6;
            msg = getString(R.string.call_ended, getString(R.string.contact_offline));
        } else if (reason == 9L) {
            messageId = 7;
            msg = getString(R.string.call_ended, getString(R.string.call_start_failed));
        } else {
            messageId = 3;
            msg = getString(R.string.call_ended, "");
        }

        postObjectMessage(messageId, msg);
    }

    /**
     * Puts the screen into its ended state, plays the end tone and forgets all session ids; it
     * does not close the screen, so callers follow it with finishDelayed or endWithDialog.
     */
    private void finishWithMessage(String callEndedMsg) {
        playEndTone();
        showEndedState(callEndedMsg);
        CallOnHoldNotifier.cancel(this);
        clearSessionIds();
        JibeApplication.setNetworkReady(false);
    }

    /**
     * Waits one second so the ended text stays visible before closing.
     */
    private void finishDelayed() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000L);
    }

    /**
     * Plays a 500 ms prompt tone on a separate thread, skipping it when the generator could not be
     * created.
     */
    private  void playEndTone() {
    // Play end tone
        new Thread(){
            @Override
            public void run() {
                if (toneGenerator!= null) {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT, 500);
                }
           }
        }.start();
    }

    /**
     * Rolls the video toggle, its line and the camera back to off after a failed add, and clears
     * videoRequested so a later success can show the camera again.
     */
    private void onAddVideoFailed() {
        videoButton.setChecked(false);
        setSpacerSelected(videoSpacer, false);
        setCameraVisible(false);
        videoRequested = false;

        Toast.makeText(this, R.string.call_add_video_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts the video toggle back on after a failed removal and shows the local video again.
     */
    private void onRemoveVideoFailed() {
        videoButton.setChecked(true);
        setSpacerSelected(videoSpacer, true);

        Toast.makeText(this, R.string.call_remove_video_failed, Toast.LENGTH_SHORT).show();
        showLocalVideoRequested();
    }

    /**
     * Adds local video to the current call. A result that fails and a service exception are
     * handled alike.
     */
    private void addVideo2() {
        Analytics.beginTransaction("CallActivity - addVideo()");

        boolean addedWithError;
        try {
            CallServiceResult result = callService.addLocalVideo(callSessionId, mediaSource);
            addedWithError = !result.succeeded();
        } catch (JibeServiceException e) {
            Log.w(TAG, "Failed to add video:", e);
            Analytics.logException(e);
            addedWithError = true;
        }

        // The button stays enabled only after a failure; on success it stays disabled until the
        // local or remote video change message re-enables it.
        videoButton.setEnabled(addedWithError);
        showLocalVideo();

        if (addedWithError) {
            onAddVideoFailed();
        }
    }

    /**
     * Removes local video from the call. A failure keeps the camera on and the toggle checked;
     * success hides the preview.
     */
    private void removeVideo2() {
        Analytics.beginTransaction("CallActivity - removeVideo()");

        boolean removedWithError;
        try {
            CallServiceResult result = callService.removeLocalVideo(callSessionId);
            removedWithError = !result.succeeded();
        } catch (JibeServiceException e) {
            Log.w(TAG, "Failed to remove video:", e);
            Analytics.logException(e);
            removedWithError = true;
        }

        // Disabled after success until a video change message arrives; enabled after a failure so
        // the user can retry.
        videoButton.setEnabled(removedWithError);

        if (removedWithError) {
            onRemoveVideoFailed();
        } else{
            hideLocalVideo();
            setCameraVisible(false);
        }
    }

    /**
     * Starts this device's live video share with the remote user, using the camera source.
     */
    private void startVideoShare() {
        // At most one outgoing share at a time; a second request is ignored.
        if (hasOutgoingShare()) {
            // already sharing
            return;
        }

        try {
            VideoSharingResult videoSharingResult
                    = videoSharingService.shareLiveVideo(remoteUserId, mediaSource);
            if (!videoSharingResult.succeeded()) {
                Log.e(TAG, "Failed to start video share: " + videoSharingResult.getDescription());
                showToast(R.string.call_error_failed_start_video_share);
            } else{
                outgoingVideoSessionId = videoSharingResult.getSessionId();
                callHistory.linkRemoteSession(remoteUserId, outgoingVideoSessionId);
                // Stores this screen's hash code against the share session in history, as
                // acceptVideoShare does for incoming shares.
                callHistory.updateSessionNumber3(outgoingVideoSessionId, (long) hashCode());

                showLocalVideo();
                videoButton.setEnabled(false);
            }
        } catch (JibeServiceException e) {
            Log.e(TAG, "Failed to start video share", e);
            Analytics.logException(e);
            showToast(R.string.call_error_failed_start_video_share);
        }
    }

    private void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the name view from the contact lookup, which createShareDialog and videoFailureMessage
     * later read back.
     */
    private void loadContact() {
        ContactInfo contactInfo = ContactInfo.lookup(remoteUserId);
        contactNameView.setText(contactInfo.getDisplayName());
        loadContactPhoto(contactInfo);
    }

    /**
     * Loads the contact photo at the outgoing call thumbnail size in both dimensions into the
     * photo view.
     */
    private void loadContactPhoto(ContactInfo contactInfo) {
        ContactPhotoLoader.getInstance().loadSized(
                this,
                contactInfo.getId(),
                contactInfo.getDisplayName(),
                true,
                R.dimen.outgoing_call_contact_thumbnail_size,
                R.dimen.outgoing_call_contact_thumbnail_size,
                contactPhoto);
    }

    /**
     * Required by CapabilitiesListener; capability changes are handled by CapabilitiesReceiver
     * instead.
     */
    @Override
    public void onCapabilitiesChanged(ContactCapabilities capabilities) {
        // Do nothing, we handle everything with intents and broadcast receivers
    }

    /**
     * Remembers a surface's parent and child index so the surface can be taken out while the
     * screen is paused and put back in the same place. The view must be attached when the slot is
     * built.
     */
    private class PreviewSlot {
        private final SurfaceView view;

        private final ViewGroup parent;
        private final int index;

        public PreviewSlot(SurfaceView view) {
            this.view = view;
            parent = (ViewGroup) view.getParent();
            index = parent.indexOfChild(view);
        }

        /**
         * Re-adds the view only when it is not already a child, so repeated resumes do not add it
         * twice.
         */
        public void restoreToParent() {
            if (parent.indexOfChild(view) == -1) {
                parent.addView(view, index);
            }
        }

        /**
         * Does nothing when the view is already detached.
         */
        public void removeFromParent() {
            int indexOfChild = parent.indexOfChild(view);
            if (indexOfChild != -1){
                parent.removeViewAt(index);
            }
        }
    }

    /**
     * Chooses how the voice call starts: an intent from the ongoing-call notification restores
     * from history, an outgoing call dials, an incoming one lifts the keyguard and answers.
     */
    private void placeCall() {
        if (getIntent().getBooleanExtra("jibe.ongoingCall", false)) {
            restoreCallFromHistory(callSessionId);
        } else{
            if (isOutgoing) {
                startVoipCall();
            } else{
                dismissKeyguard();
                acceptVoipCall();
            }
        }
    }

    /**
     * Dials only when no call is active. With active calls it adopts the most recent one from
     * history and warns that a call is already in progress; if history has no record of it, it
     * dials anyway.
     */
    private void startVoipCall() {
        long[] sessions;
        try {
            sessions = getActiveCalls();
        } catch (JibeServiceException e) {
            Analytics.logException(e);
            showToast(R.string.call_start_failed);
            return;
        }
        // An empty array means no active calls.
        if (sessions.length <= 0) {
            initiateVoipCall();
        } else{
            // The last element is taken as the most recent call.
            boolean restored = restoreCallFromHistory(sessions[sessions.length - 1]);
            if (restored) {
                Toast.makeText(this, R.string.call_start_failed_in_progress, Toast.LENGTH_LONG).show();
            } else{
                initiateVoipCall();
            }
        }
    }

    /**
     * Logs and reports a failure, then rethrows so callers choose their own fallback.
     */
    private long[] getActiveCalls() throws JibeServiceException {
        long[] sessions;
        try {
            sessions = callService.getActiveCalls();
        } catch (JibeServiceException e) {
            Analytics.logException(e);
            Log.e(TAG, "Could not retrieve active calls: " + e);
            throw e;
        }
        return sessions;
    }

    /**
     * Looks up the session in history; when found, this screen takes over its user and session id,
     * rebuilds the elapsed time and goes straight to the connected state. Returns false when
     * history has no entry.
     */
    private boolean restoreCallFromHistory(long sessionId) {
        boolean restored = false;
        CallItem vcard = callHistory.getFirstVCardForSession(sessionId);
        if (vcard != null) {
            restored = true;
            wasRestored = true;
            remoteUserId = vcard.getUserId();
            callSessionId = vcard.getSessionId();
            setDurationFrom(vcard.getTimestamp());
            onCallConnected();
        }
        return restored;
    }

    /**
     * Seconds since the stored start timestamp, truncated: a call started 90,500 ms ago shows 90
     * seconds.
     */
    private void setDurationFrom(long timestamp) {
        callDurationSeconds = (int) ((new  Date().getTime() - timestamp) / 1000);
    }

    /**
     * Switches the screen into the connected state once; later calls do nothing because
     * isCallConnected stays true.
     */
    private void onCallConnected() {
        if (!isCallConnected) {
            localPreview.setVisibility(View.VISIBLE);
            mediaSource.switchPreviewView(localPreview);
            fullPreview.setVisibility(View.GONE);
            isCallConnected = true;
            startTimer();
            endCallButton.setEnabled(true);
            videoButton.setEnabled(true);
            // With remote video already showing, the controls can start their auto-hide now.
            if (incomingVideo.getVisibility() == View.VISIBLE) {
                immersiveController.scheduleHide();
            }

            if (callType != CallType.VIDEO_SHARE) {
                Analytics.logTimedEvent("calling_ip_call_active");
            }
            sendRefreshCapabilities();
        }
    }

    /**
     * Disables the controls, stops the timer and hides all video; the ended text replaces the
     * duration in the status line.
     */
    private void showEndedState(String msg) {
        imageShareButton.setEnabled(false);
        statusText.setText(msg);
        stopTimer();
        hideIncomingVideo();
        endCallButton.setEnabled(false);
        fullPreview.setVisibility(View.GONE);
        setCameraVisible(false);
        if (callType != CallType.VIDEO_SHARE) {
            Analytics.endTimedEvent("calling_ip_call_active");
        }
    }

    /**
     * Dials without media; a service exception leaves the result null, which handleInitiateResult
     * treats as failure.
     */
    private void initiateVoipCall() {
        CallServiceResult initiateResult = null;
        try {
            initiateResult = callService.initiateCall(remoteUserId, null, null);
        } catch (JibeServiceException e) {
            Analytics.logException(e);
            Log.e(TAG, "Failed to initiate VoIP call", e);
        }
        handleInitiateResult(initiateResult);
    }

    /**
     * Records the dial attempt in history and reacts to the outcome: success shows dialing and
     * starts the dialing tone; code 103 ends with the slow-network dialog; anything else,
     * including a null result, toasts and closes after the ended state.
     */
    private void handleInitiateResult(final CallServiceResult result) {
        videoButton.setEnabled(false);
        boolean succeeded = false;

        if (result != null){
            // History is written on the network executor whenever a result exists, even a failed
            // one; video calls record state 15 and others state 3.
            JibeApplication.getInstance().getNetworkExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    int state = callType == CallType.VIDEO ? 15 : 3;
                    callHistory.recordCallState(remoteUserId, result.getSessionId(), state);
                }
            });
            succeeded = result.succeeded();
        }

        // callSessionId is set only on success, so hasActiveVoipCall stays false after a failed
        // dial.
        if (succeeded) {
            callSessionId = result.getSessionId();
            statusText.setText(R.string.call_dialing);
            CallAudioManager.getInstance().startDialingTone();
        } else if (result != null && result.getCode() == 103){
            String slowNetworkMsg = getString(R.string.call_start_failed_slow_network);
            String msg = getString(R.string.call_start_failed, slowNetworkMsg);
            postObjectMessage(8, msg);
        } else{
            Toast.makeText(this, R.string.call_start_failed, Toast.LENGTH_LONG).show();
            finishWithMessage(getString(R.string.call_ended, ""));
            finishDelayed();
        }
    }

    /**
     * Answers the call without media; an exception leaves the result null, handled as a failed
     * accept.
     */
    private void acceptVoipCall() {
        CallServiceResult acceptResult = null;
        try {
            acceptResult = callService.acceptCall(callSessionId, null, null);
        } catch (JibeServiceException e) {
            Log.w(TAG, " Exception while accepting call:",  e);
            Analytics.logException(e);
        }
        handleAcceptResult(acceptResult);
    }

    /**
     * A null result counts as code 1. Code 0 needs no action, code 102 adopts the session from
     * history, and any other code toasts, clears the call id and closes the screen.
     */
    private void handleAcceptResult(CallServiceResult acceptResult) {
        videoButton.setEnabled(false);
        final int code = acceptResult != null ? acceptResult.getCode() : 1;
        switch (code) {
            case 0:
                break;
            case 102:
                restoreCallFromHistory(acceptResult.getSessionId());
                break;
            default:
                Toast.makeText(this, R.string.call_accept_failed, Toast.LENGTH_LONG).show();
                callSessionId = 0L;
                finish();
                break;
        }
    }

    /**
     * Outgoing video calls dial with the camera and renderer; incoming ones answer with them.
     */
    private void startVideoCall() {
        if (isOutgoing) {
            initiateVideoCall();
        } else{
            acceptVideoCall();
        }
    }

    /**
     * The camera preview starts only when initiateCall returns without throwing.
     */
    private void initiateVideoCall() {
        CallServiceResult result = null;
        try {
            result = callService.initiateCall(remoteUserId, mediaSource, incomingVideoRenderer);
            mediaSource.startPreview();
        } catch (JibeServiceException e) {
            Log.e(TAG, "Failed to initiate two-way video call", e);
            Analytics.logException(e);
        }
        handleInitiateResult(result);
    }

    /**
     * As initiateVideoCall, but answers the existing session with camera and renderer.
     */
    private void acceptVideoCall() {
        CallServiceResult callServiceResult = null;
        try {
            callServiceResult = callService.acceptCall(callSessionId, mediaSource, incomingVideoRenderer);
            mediaSource.startPreview();
        } catch (JibeServiceException e) {
            Log.w(TAG, " Exception while accepting call:", e);
            Analytics.logException(e);
        }
        handleAcceptResult(callServiceResult);
    }

    /**
     * The keyguard is disabled only while it is actually restricting input.
     */
    private void dismissKeyguard() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * Ends whatever this screen runs: both share directions for a share screen, the call
     * otherwise; then shows the ended state and closes after a second.
     */
    private void endCall2() {
        Analytics.beginTransaction("CallActivity - endCall()");

        String callEndedMsg = null;
        if (callType == CallType.VIDEO_SHARE) {
            callEndedMsg = getString(R.string.video_ended);
            endVideoShare();
        } else{
            callEndedMsg = getString(R.string.call_ended, "");
            terminateVoipCall();
        }

        finishWithMessage(callEndedMsg);
        finishDelayed();
    }

    /**
     * Does nothing without an active call. Otherwise terminates it, deletes its history entry in
     * the background and stops the proximity curtain.
     */
    private void terminateVoipCall() {
        if (hasActiveVoipCall()) {
            try {
                callService.terminateCall(callSessionId);
            } catch (JibeServiceException e) {
                Log.w(TAG, "Exception while terminating call:", e);
                Analytics.logException(e);
            }
            // remove call history
            final long endedSessionId = callSessionId;
            // The id is copied into a final local first because callSessionId is zeroed just
            // below, before the background task runs.
            JibeApplication.getInstance().getNetworkExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    callHistory.deleteSession(endedSessionId);
                }
            });

            callSessionId = 0L;
            hideAudioIndicator();
        }
    }

    /**
     * Accepts the pending incoming share with a fresh renderer bound to the incoming surface. A
     * failure shows the exception message as a toast.
     */
    private void acceptVideoShare() {
        if (!hasIncomingShare()) {
            return;
        }

        // A new renderer replaces the one from createVideoRenderer, so this share gets its own
        // renderer.
        incomingVideoRenderer = new CameraPreview(incomingVideo);

        incomingVideoRenderer.setListener(this);

        JibeApplication.getInstance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                callHistory.updateSessionNumber3(videoShareSessionId, (long) CallActivity.this.hashCode());
            }
        });

        try {
            videoSharingService.acceptVideoSharingSession(videoShareSessionId, incomingVideoRenderer);
        } catch (Exception e) {
            Log.e(TAG, "Failed to accept video share", e);
            Analytics.logException(e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops both share directions and clears the network-ready flag; each stop is skipped when its
     * share is not active.
     */
    private void endVideoShare() {
        stopIncomingVideoShare();
        stopOutgoingVideoShare();
        JibeApplication.setNetworkReady(false);
    }

    /**
     * Terminates the incoming share and swaps the remote video back to the contact photo with
     * controls shown.
     */
    private void stopIncomingVideoShare() {
        if (!hasIncomingShare()) {
            return;
        }

        terminateVideoShare(videoShareSessionId);
        incomingVideo.setVisibility(View.GONE);
        contactPhoto.setVisibility(View.VISIBLE);
        immersiveController.show();
    }

    /**
     * Removes the session from history before asking the service to terminate it, so the history
     * entry goes even when termination fails. Returns true only when the service reports success.
     */
    private boolean terminateVideoShare(long sessionId) {
        callHistory.deleteSession(sessionId);
        try {
            VideoSharingResult result = videoSharingService.terminateVideoSharingSession(sessionId);
            if (result.succeeded()) {
                return true;
            } else{
                Log.w(TAG,
                        "Failed to terminate video sharing session (" +
                                sessionId +
                                "): " +
                                result.getDescription());
            }
        } catch (JibeServiceException e) {
            Log.w(TAG, "Failed to terminate video sharing session (" + sessionId + "):", e);
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Stops the camera preview before terminating the outgoing share; the video button is disabled
     * only when termination succeeded.
     */
    private void stopOutgoingVideoShare() {
        if (!hasOutgoingShare()) {
            return;
        }

        hideLocalVideo();
        boolean shareTerminated = terminateVideoShare(outgoingVideoSessionId);
        if (shareTerminated) {
            videoButton.setEnabled(false);
        }
    }

    /**
     * Drops the shared notifier listener registered by resumeSharedServices.
     */
    private static void pauseSharedServices() {
        JibeApplication.getInstance().getNotifier().unregisterListener();
    }

    /**
     * Tears down everything initialize set up, but only when the application was ready at
     * creation, because otherwise none of it exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (JibeApplication.getInstance().isReady()) {
            callHelper.destroy();
            CallAudioManager.getInstance().release();

            stopTimer();
            endVideoShare();
            unsubscribeEvents();
            keyguardLock.reenableKeyguard();
            mediaSource.removePreviewCallbacks();

            sensorManager.unregisterListener(rotationListener);
            hideAudioIndicator();

            capabilitiesReceiver.unregister(this);
        }
    }

    /**
     * The listener is removed from the manager first; the event service subscriptions are dropped
     * only while the manager is still connected.
     */
    private void unsubscribeEvents() {
        eventManager.removeListener(sessionEventListener);
        if (eventManager.isConnected()) {
            EventService eventService = eventManager.getEventService();
            try {
                eventService.unsubscribe(3, sessionEventListener);
                eventService.unsubscribe(5, sessionEventListener);
            } catch (JibeServiceException e) {
                Log.w(TAG, "Failed to unsubscribe from Video sharing and call events:", e);
                Analytics.logException(e);
            }
        }
    }

    /**
     * Back never closes this screen: before connection it is ignored, and once connected the task
     * moves to the background with any active camera paused.
     */
    @Override
    public void onBackPressed() {
        if (isCallConnected) {
            if (isVideoActive()) {
                if (mediaSource != null) {
                    mediaSource.pause();
                }
            }
            moveToBackground();
        }
    }

    /**
     * After this, the has...Share and hasActiveVoipCall checks all return false.
     */
    private void clearSessionIds() {
        videoShareSessionId = 0L;
        outgoingVideoSessionId = 0L;
        callSessionId = 0L;
    }

    /**
     * True when any share is active or the call has local or remote video.
     */
    private boolean isVideoActive() {
        return hasAnyShare() || isLocalVideoActive() || isRemoteVideoActive();
    }

    private boolean isLocalVideoActive() {
        return callService.isLocalVideoActive(callSessionId);
    }

    private boolean isRemoteVideoActive() {
        return callService.isRemoteVideoActive(callSessionId);
    }

    private void moveToBackground() {
        moveTaskToBack(false);
    }

    /**
     * Dialog 1 is the incoming share prompt; dialogs 2 to 6 are the ended dialogs with voicemail
     * options.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1:
                dialog = createShareDialog();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                dialog = createEndedDialog(id);
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Builds the incoming share prompt. It cannot be cancelled, so the user must accept or
     * decline, both handled by this screen's dialog onClick.
     */
    private Dialog createShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.incoming_video_share));
        builder.setMessage(getString(R.string.video_share_message, contactNameView.getText()));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.label_accept, this);
        builder.setNegativeButton(R.string.label_decline, this);

        AlertDialog alertDialog = builder.create();
        // The listener's dismiss callback releases CallAudioManager once the prompt goes away.
        InCallService.ManagerUiDialogListener listener = new InCallService.ManagerUiDialogListener(this, alertDialog);
        listener.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CallAudioManager.getInstance().release();
            }
        });
        return alertDialog;
    }

    /**
     * Titles the ended dialog by dialog id (2 timeout, 3 busy, 4 offline, 5 slow network, 6 start
     * failed) and lists the leave-message and end options. Picking end or cancelling closes the
     * screen.
     */
    private Dialog createEndedDialog(int reason) {
        String reasonString = "";
        switch (reason) {
            case 2:
                reasonString = getString(R.string.call_ended, getString(R.string.call_timeout));
                break;
            case 3:
                reasonString = getString(R.string.call_ended, getString(R.string.contact_busy));
                break;
            case 4:
                reasonString = getString(R.string.call_ended, getString(R.string.contact_offline));
                break;
            case 5:
                reasonString = getString(R.string.call_start_failed_slow_network);
                break;
            case 6:
                reasonString = getString(R.string.call_start_failed);
                break;
            default:
                break;
        }

        String[] options = getResources().getStringArray(R.array.voicemail_options);
        // Without audio voicemail only entries 0 and 2 are kept, matching the remapped OPTION
        // constants.
        if (!FeatureSupport.isAudioVoicemailSupported()) {
            // Drop the voice message entry
            options = new String[] {
                    options[0],
                    options[2]
            };
        }

        return new AlertDialog.Builder(this)
                .setTitle(reasonString)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row indexes are matched against the OPTION constants, so an audio row is
                        // never matched when audio voicemail is unsupported.
                        if (which == OPTION_VIDEO_MESSAGE) {
                            leaveVideoMessage();
                        } else if (which == OPTION_AUDIO_MESSAGE) {
                            leaveAudioMessage();
                        } else if (which == OPTION_END_CALL) {
                            finish();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
    }

    /**
     * Toggles between camera ids 1 and 2 when video should be live and updates the accessibility
     * labels. A voice call with no local video and no outgoing share ignores the request.
     */
    private void switchCamera() {
        if (mediaSource == null) {
            return;
        }

        boolean videoShouldBeActive = callType != CallType.VOIP || isLocalVideoActive() || hasOutgoingShare();

        if (videoShouldBeActive && mediaSource != null) {
            int cameraId = mediaSource.getCameraId();
            cameraId = cameraId == 1 ? 2 : 1;

            mediaSource.switchCamera(cameraId);
            updateCameraDescriptions(cameraId);
            mediaSource.startPreview();
        }
    }

    /**
     * Runs the UI work for every numbered message posted by the event listener, timer and other
     * callbacks.
     */
    @Override
    public void dispatchMessage(Message message) {
        switch (message.what) {
            // Message 1 comes from CallTimerTask once per second.
            case 1:
                tickDuration();
                updateCallStats();
                updateHoldMessage();
                break;

            case 2:
                onCallStartedMessage();
                break;

            // Messages 3 to 8 all show the ended state; 3 closes after a delay, 4 to 8 go through
            // endWithDialog with dialogs 2, 3, 4, 6 and 5.
            case 3:
                finishWithMessage((String) message.obj);
                finishDelayed();
                break;

            case 4:
                finishWithMessage((String) message.obj);
                endWithDialog(2);
                break;

            case 5:
                finishWithMessage((String) message.obj);
                endWithDialog(3);
                break;

            case 6:
                finishWithMessage((String) message.obj);
                endWithDialog(4);
                break;

            case 7:
                finishWithMessage((String) message.obj);
                endWithDialog(6);
                break;

            case 8:
                finishWithMessage((String) message.obj);
                endWithDialog(5);
                break;

            case 9:
                onCallConnected();
                break;

            case 10:
                onVideoShareEnded();
                break;

            case 11:
                showLocalVideoRequested();
                break;

            // The toast is shown only when a text was attached; the failure handling runs either
            // way.
            case 12:
                if (message.obj != null && message.obj instanceof String) {
                    Toast.makeText(this, (String) message.obj, Toast.LENGTH_LONG).show();
                }
                onVideoShareFailed();
                break;

            case 13:
                showRemoteVideo();
                break;

            case 14:
                acceptCallUpdate();
                break;

            case 15:
                onRemoteVideoChanged();
                break;

            case 16:
                onLocalVideoChanged();
                break;

            case 17:
                Toast.makeText(this, getString(R.string.call_bluetooth_connected), Toast.LENGTH_LONG)
                        .show();
                break;

            case 18:
                Toast.makeText(this, getString(R.string.call_bluetooth_disconnected), Toast.LENGTH_SHORT)
                        .show();
                break;

            default:
                break;
        }
    }

    /**
     * If isDrawerEnabled returns false the screen closes at once. Otherwise the given ended dialog
     * appears when voicemail is supported, or the screen closes after a delay.
     */
    private void endWithDialog(int dialog) {
        if (isDrawerEnabled()) {
            if (FeatureSupport.isVoicemailSupported()) {
                showDialog(dialog);
            } else {
                finishDelayed();
            }
        } else {
            finish();
        }
    }

    /**
     * Stops the ringing or dialing tone and marks the call connected; for a video call with local
     * video already on, the camera UI is shown too.
     */
    private void onCallStartedMessage() {
        CallAudioManager.getInstance().stopTone();
        InCallAudioManager.getInstance().onCallConnected();
        onCallConnected();
        if (callType == CallType.VIDEO && isLocalVideoActive()) {
            showLocalVideoRequested();
        }
    }

    /**
     * Counterpart of pauseSharedServices, called from onStart when the network is up.
     */
    private static void resumeSharedServices() {
        JibeApplication.getInstance().getNotifier().registerListener();
    }

    /**
     * Clears the incoming share and its prompt; the screen ends only if no outgoing share remains.
     */
    private void onVideoShareEnded() {
        videoShareSessionId = 0L;
        removeDialog(1);
        hideIncomingVideo();

        if (!hasOutgoingShare()) {
            finishWithMessage(getString(R.string.video_ended));
            finishDelayed();
        }
    }

    /**
     * Swaps the contact photo for the remote video and lets the controls auto-hide when the call
     * is connected.
     */
    private void showRemoteVideo() {
        contactPhoto.setVisibility(View.GONE);
        incomingVideo.setVisibility(View.VISIBLE);
        if (isCallConnected) {
            immersiveController.scheduleHide();
        }
    }

    /**
     * Accepts the remote side's call update, sending local video only when the video toggle is on.
     * The toggle stays disabled until a video change message re-enables it.
     */
    private void acceptCallUpdate() {
        try {
            videoButton.setEnabled(false);
            CameraMediaSource cameraSource = videoButton.isChecked() ? mediaSource : null;
            callService.acceptCallUpdate(callSessionId, cameraSource, incomingVideoRenderer);
        } catch (JibeServiceException e) {
            Log.w(TAG,"Error while accepting call update:", e);
            Analytics.logException(e);
            showToast(R.string.call_error_failed_accept_call_update);
        }
    }

    /**
     * Syncs the remote surface with the service state, then shows the local camera once if the
     * toggle is on, or hides it and clears videoRequested if off.
     */
    private void onRemoteVideoChanged() {
        if (isRemoteVideoActive()) {
            showRemoteVideo();
        } else{
            hideIncomingVideo();
        }
        if (videoButton.isChecked()) {
            if (!videoRequested) {
                showLocalVideoRequested();
            }
        } else {
            setCameraVisible(false);
            videoRequested = false;
        }

        videoButton.setEnabled(true);
        updateAudioOutputUi();
    }

    /**
     * When the toggle and the real local video state disagree, the toggle is rolled back: checked
     * without video counts as a failed add, unchecked with video as a failed removal.
     */
    private void onLocalVideoChanged() {
        if (shouldAddVideo()) {
            onAddVideoFailed();
        } else if (shouldRemoveVideo()) {
            onRemoveVideoFailed();
        }

        videoButton.setEnabled(true);
        updateAudioOutputUi();
    }

    /**
     * True when the user asked for video but the call has none.
     */
    private boolean shouldAddVideo() {
        return videoButton.isChecked() && !isLocalVideoActive();
    }

    private boolean shouldRemoveVideo() {
        return !videoButton.isChecked() && isLocalVideoActive();
    }

    /**
     * Shows the contact photo in place of remote video and brings the controls back, since
     * auto-hide only applies over remote video.
     */
    private void hideIncomingVideo() {
        incomingVideo.setVisibility(View.GONE);
        contactPhoto.setVisibility(View.VISIBLE);
        immersiveController.show();
    }

    /**
     * The container and the small preview always change together.
     */
    private void setCameraVisible(boolean isVisible) {
        if (isVisible) {
            cameraContainer.setVisibility(View.VISIBLE);
            localPreview.setVisibility(View.VISIBLE);
        } else {
            cameraContainer.setVisibility(View.GONE);
            localPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Marks local video as on in the UI and ensures the connected state, which is a no-op when
     * already connected.
     */
    private void showLocalVideoRequested() {
        setCameraVisible(true);
        videoButton.setEnabled(true);
        videoButton.setChecked(true);
        setSpacerSelected(videoSpacer, true);
        onCallConnected();
        videoRequested = true;
    }

    /**
     * Advances the duration by one second per tick and mirrors it to the ongoing-call
     * notification.
     */
    private void tickDuration() {
        callDurationSeconds++;
        String durationString = formatDuration();
        statusText.setText(durationString);
        OngoingCallNotifier.getInstance().update(durationString);
    }

    private void updateCallStats() {
        updateSignalLevel();
        updateStatsText();
        tickCount++;
        // With a one-second timer this logs stats every tenth tick, so about every ten seconds.
        if (tickCount % 10 == 0) {
            logStats();
        }
    }

    /**
     * Quality comes from the call when one is active, otherwise from the two share sessions.
     */
    private void updateSignalLevel() {
        if (callService == null && videoSharingService == null) {
            return;
        }

        int level;
        if (hasActiveVoipCall()) {
            level = CallQualityStats.getAggregateQualityLevel(callSessionId);
        } else {
            level = CallQualityStats.getVideoShareQuality(videoShareSessionId, outgoingVideoSessionId);
        }
        // Negative levels are clamped to 0, the lowest drawable level.
        connectionQualityIndicator.setImageLevel(Math.max(0, level));
    }

    /**
     * The stats overlay text is updated only during a call; shares leave it as it was.
     */
    private void updateStatsText() {
        if (hasActiveVoipCall()) {
            String text = CallQualityStats.describeCallStats(callSessionId);
            callOsd.setText(text);
        }
    }

    private void logStats() {
        if (hasActiveVoipCall()) {
            CallQualityStats.logCallQuality(callSessionId);
        } else {
            CallQualityStats.logVideoShareQuality(videoShareSessionId, outgoingVideoSessionId);
        }
    }

    /**
     * Checked every tick; a service error leaves the hold message as it was.
     */
    private void updateHoldMessage() {
        if (callService != null) {
            try {
                if (callService.isHeldByRemote(callSessionId)) {
                    findViewById(R.id.call_on_hold_message).setVisibility(View.VISIBLE);
                } else{
                    // INVISIBLE keeps the message's layout space, so other views do not move when
                    // the hold state changes.
                    findViewById(R.id.call_on_hold_message).setVisibility(View.INVISIBLE);
                }
            } catch (JibeServiceException e) {
                Log.w(TAG, "Could not check if call is held by remote", e);
                Analytics.logException(e);
            }
        }
    }

    /**
     * Resets the outgoing share and its UI. If an incoming share remains the toggle stays usable;
     * otherwise the screen ends.
     */
    private void onVideoShareFailed() {
        outgoingVideoSessionId = 0L;

        setCameraVisible(false);
        videoButton.setChecked(false);
        setSpacerSelected(videoSpacer, false);

        // Only the incoming share keeps the screen alive here, since the outgoing one has just
        // been cleared.
        if (hasIncomingShare()) {
            videoButton.setEnabled(true);
        } else{
            finishWithMessage(getString(R.string.video_ended));
            finishDelayed();
        }
    }

    /**
     * Formats as hh:mm:ss: 3725 seconds gives 01:02:05. Hours are not wrapped, so 100 hours shows
     * as 100.
     */
    private String formatDuration() {
        int seconds = callDurationSeconds % 60;
        int minutes = (callDurationSeconds / 60) % 60;
        int hours = callDurationSeconds / 3600;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Ticks immediately and then every 1000 ms; each tick posts message 1 rather than touching
     * views from the timer thread.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new CallTimerTask(), 0L, 1000L);
    }

    /**
     * Cancelling and clearing makes a second call harmless, as in onDestroy after showEndedState.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shows a dimmed dialog; both OK and cancel close the screen.
     */
    private void showNetworkUnavailable() {
        CharSequence message = getResources().getText(R.string.network_unavailable);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNetworkDialogDismissed();
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onNetworkDialogDismissed();
            }
        };

        dialog = new AlertDialog
                .Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Dismisses and forgets the network dialog before closing the screen.
     */
    private void onNetworkDialogDismissed() {
        if (dialog != null) {
            DialogHelper.dismissSafely(dialog);
            dialog = null;
        }
        finish();
    }

    /**
     * Session ids of 0 and -1 both mean no call.
     */
    private boolean hasActiveVoipCall() {
        return callSessionId > 0;
    }

    private boolean wasRestored() {
        return wasRestored;
    }

    private boolean hasAnyShare() {
        return hasIncomingShare() || hasOutgoingShare();
    }

    private boolean hasIncomingShare() {
        return videoShareSessionId > 0;
    }

    private boolean hasOutgoingShare() {
        return outgoingVideoSessionId > 0;
    }

    /**
     * Runs on the Timer's own thread, so it only posts a message for the UI thread to handle.
     */
    private final class CallTimerTask extends TimerTask {

        @Override
        public void run() {
            postEmptyMessage(1);
        }
    }

    /**
     * Reuses the launch intent as the notification's target, rewritten with the current user,
     * session and type, and sets the SDK flag that onResume clears.
     */
    private void saveOngoingCallState()  {
        JibeApplication.setSdkEnabled(true);
        String displayName = ContactInfo.lookup(remoteUserId).getDisplayName();

        Intent intent = getIntent();
        // The flags bring this existing screen forward as a new-task launch instead of creating
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The ongoing-call extra makes onNewIntent ignore the tap and makes placeCall restore from
        // history.
        intent.putExtra("jibe.ongoingCall", hasActiveVoipCall());
        intent.putExtra("jibe.intent.extra.userId", remoteUserId);
        intent.putExtra("jibe.intent.extra.sessionid", callSessionId);
        intent.putExtra(EXTRA_CALL_TYPE, callType);

        OngoingCallNotifier.getInstance().show(displayName, formatDuration(), intent);
    }

    /**
     * Callback from the remote video renderer; message 13 shows the remote surface.
     */
    @Override
    public void getSelectedIds() {
        postEmptyMessage(13);
    }

    /**
     * Configuration changes share the rotation handling with the sensor listener.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onRotationChanged();
    }

    /**
     * Orientation sensor updates are forwarded to the UI thread, where onRotationChanged drops
     * them unless the display rotation really changed.
     */
    private final SensorEventListener rotationListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onRotationChanged();
                }
            });
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing, we don't care about accuracy
        }
    };

    /**
     * Rebuilds the toolbar, camera box and quality indicator for the new rotation, moves any inset
     * margins to the edges of the new rotation, and restarts the camera preview so it matches.
     */
    @SuppressLint("NewApi")
    private void onRotationChanged() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final int rotation = defaultDisplay.getRotation();
        // Sensor updates arrive continually; only an actual change of display rotation relayouts.
        if (rotation == currentRotation) {
            return;
        }

        final boolean newPortrait = isPortraitRotation(rotation);
        if (newPortrait) {
            applyPortraitLayout();
        } else {
            applyLandscapeLayout();
        }

        // Margins applied under the old rotation are removed with that rotation, then applied
        // again with the new one, so the bottom and right margins are not mixed up.
        if (DeviceUtils.supportsImmersiveMode() && isIncomingVideoVisible()) {
            boolean immersiveVisible = VisibilityController.isNavigationVisible(this);
            if (immersiveVisible && isToolbarShifted) {
                removeInsetMargins(currentRotation);
                defaultDisplay = getWindowManager().getDefaultDisplay();
                applyInsetMargins(defaultDisplay.getRotation());
            }
        }

        // A visible full preview restarts with stop and start; otherwise a running source is
        // restarted with pause and resume.
        if (fullPreview.getVisibility() == View.VISIBLE) {
            mediaSource.stopPreview();
            mediaSource.startPreview();
        } else if (mediaSource.isRunning()) {
            // Restart the running preview for the new rotation
            mediaSource.pause();
            mediaSource.resume();
        }
        currentRotation = rotation;
    }

    /**
     * Rotations 0 and 180 count as portrait.
     */
    private static boolean isPortraitRotation(final int rotation) {
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * Runs the task once after the view's next layout pass, when measured sizes are available.
     */
    private void onLayoutReady(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so later layouts do not run the task again.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                runnable.run();
            }
        });
    }

    /**
     * Stacks the toolbar vertically on the right at full height, uses the portrait camera sizes
     * with width and height swapped, and resizes the spacers once the toolbar is laid out again.
     */
    private void applyLandscapeLayout() {
        RelativeLayout.LayoutParams toolbarLayoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        toolbarLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        toolbarLayoutParams.width = (int) getResources().getDimension(R.dimen.toolbar_width_portrait);
        toolbar.setPadding(
                (int) getResources().getDimension(R.dimen.toolbar_padding_top_portrait),
                0,
                0,
                0);

        toolbar.setLayoutParams(toolbarLayoutParams);

        FrameLayout.LayoutParams cameraLayoutParams
                = (FrameLayout.LayoutParams) cameraContainer.getLayoutParams();
        // Height takes the portrait width resource and width the portrait height resource.
        cameraLayoutParams.height = (int) getResources().getDimension(R.dimen.camera_width_portrait);
        cameraLayoutParams.width = (int) getResources().getDimension(R.dimen.camera_height_portrait);
        cameraContainer.setLayoutParams(cameraLayoutParams);

        FrameLayout.LayoutParams qualityLayoutParams
                = (FrameLayout.LayoutParams) connectionQualityIndicator.getLayoutParams();
        qualityLayoutParams.rightMargin
                = (int) getResources().getDimension(R.dimen.call_quality_margin_right_landscape);
        connectionQualityIndicator.setLayoutParams(qualityLayoutParams);

        onLayoutReady(toolbar, new Runnable() {
            @Override
            public void run() {
                updateSpacers(false);
            }
        });
    }

    /**
     * Lays the toolbar out horizontally along the bottom at full width with top padding, restores
     * the portrait camera size and margin, then resizes the spacers after layout.
     */
    private void applyPortraitLayout() {
        RelativeLayout.LayoutParams toolbarLayoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        toolbarLayoutParams.height = (int) getResources().getDimension(R.dimen.toolbar_width_portrait);
        toolbarLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        toolbar.setPadding(
                0,
                (int) getResources().getDimension(R.dimen.toolbar_padding_top_portrait),
                0,
                0);
        toolbar.setLayoutParams(toolbarLayoutParams);

        FrameLayout.LayoutParams cameraLayoutParams
                = (FrameLayout.LayoutParams) cameraContainer.getLayoutParams();
        cameraLayoutParams.height = (int) getResources().getDimension(R.dimen.camera_height_portrait);
        cameraLayoutParams.width = (int) getResources().getDimension(R.dimen.camera_width_portrait);
        cameraContainer.setLayoutParams(cameraLayoutParams);

        FrameLayout.LayoutParams qualityLayoutParams
                = (FrameLayout.LayoutParams) connectionQualityIndicator.getLayoutParams();
        qualityLayoutParams.rightMargin
                = (int) getResources().getDimension(R.dimen.call_quality_margin_right_portrait);
        connectionQualityIndicator.setLayoutParams(qualityLayoutParams);

        onLayoutReady(toolbar, new Runnable() {
            @Override
            public void run() {
                updateSpacers(true);
            }
        });
    }

    /**
     * Starts the proximity curtain, whose brightness callbacks show or hide the curtain view.
     */
    private void showAudioIndicator() {
        curtainController.start();
    }

    /**
     * Stops the proximity curtain.
     */
    private void hideAudioIndicator() {
        curtainController.stop();
    }

    /**
     * Both Bluetooth callbacks refresh the output UI and post messages 17 and 18, which show the
     * connected or disconnected toast.
     */
    @Override
    public void onBluetoothConnected() {
        updateAudioOutputUi();
        postEmptyMessage(17);
    }

    @Override
    public void onBluetoothDisconnected() {
        updateAudioOutputUi();
        postEmptyMessage(18);
    }

    /**
     * Opens the chat screen to record a video message for the same user, then closes this screen.
     */
    private void leaveVideoMessage() {
        Intent videoIntent = createChatIntent();
        videoIntent.setAction("st.jibe.sca.intent.action.RECORD_VIDEO");
        Analytics.logEvent("calling_leave_video_message");
        startActivity(videoIntent);
        finish();
    }

    private void leaveAudioMessage() {
        Intent audioIntent = createChatIntent();
        audioIntent.setAction("st.jibe.sca.intent.action.RECORD_AUDIO");
        Analytics.logEvent("calling_leave_voice_message");
        startActivity(audioIntent);
        finish();
    }

    /**
     * Only the user id is passed; the action set by the caller selects video or audio recording.
     */
    private Intent createChatIntent() {
        Intent intent = new Intent(this, ChatConversationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("jibe.intent.extra.userId", remoteUserId);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Fires once: the listener is removed and the progress dialog dismissed, then the postponed
     * call start runs on the UI thread whatever the isConnected value.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        NetworkConnectivityReceiver.removeListener(this);
        ProgressDialogs.dismiss(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startCallForType(callType);
            }
        });
    }

    /**
     * Listens for in-call capability broadcasts and enables and shows the image share button for
     * the current remote user.
     */
    private final class CapabilitiesReceiver extends BroadcastReceiver {
        ImageButton shareButton;

        public CapabilitiesReceiver(ImageButton shareButton) {
            this.shareButton = shareButton;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String userId = intent.getStringExtra("jibe.intent.extra.userId");
            // Updates for other contacts are ignored
            if (TextUtils.equals(remoteUserId, userId)) {
                // Missing availability counts as false, which disables and hides the button.
                boolean imageShareAvailable
                        = intent.getBooleanExtra("st.jibe.sca.intent.extra.IMAGE_SHARE_AVAILABLE", false);
                shareButton.setEnabled(imageShareAvailable);
                // The button is shown only when the contact supports image share and the app
                // supports both image share and the in-call overlay; otherwise it is hidden.
                if (imageShareAvailable && FeatureSupport.isImageShareAvailable()
                        && FeatureSupport.isInCallOverlaySupported()) {
                    shareButton.setVisibility(View.VISIBLE);
                } else {
                    shareButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Registered from findViews and unregistered in onDestroy.
         */
        public void register(Context context) {
            context.registerReceiver(this,
                    new IntentFilter("st.jibe.sca.intent.action.IN_CALL_CAPABILITIES_UPDATED"));
        }

        /**
         * Must pair with register on the same context; unregisterReceiver throws if the receiver
         * is not registered.
         */
        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }
    }

}
