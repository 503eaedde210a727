/*
 * Drives video capture: it opens a back or front camera with a preview view, records through
 * MediaRecorder into a new file, registers the finished file in the MediaStore and returns its
 * content Uri as the result when the user sends it. The recording limit is a duration derived from
 * a byte budget and the chosen profile's audio and video bit rates, with a lower-quality profile
 * and a smaller budget in MMS mode, which is read from an intent extra. The lifecycle drives the
 * camera: onStart opens it, onStop shuts down recorder and camera, and onDestroy deletes the
 * recording unless a result was delivered or state was saved. A Handler ticks the countdown once
 * per second while recording, and orientation sensor events restart the preview when the display
 * turns by 180 degrees.
 */
package st.jibe.sca.activity;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.activity.camera.CameraSurfacePreview;
import st.jibe.sca.activity.camera.PreviewFrameLayout;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.dialog.DialogHelper;
import st.jibe.sca.mms.MmsLimits;
import st.jibe.sca.sharing.FileSizeUtils;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.helpers.CameraUtils;

/**
 * Records a video with the device camera and returns the content Uri of the
 * recorded video as the activity result.
 */
public class CameraActivity extends BaseActivity implements MediaRecorder.OnInfoListener,
        View.OnClickListener, DialogHelper.DialogListener {
    protected static final String TAG = CameraActivity.class.getCanonicalName();
    private static final String BUNDLE_KEY_MAX_DURATION = "BUNDLE_KEY_MAX_DURATION";
    private static final String BUNDLE_KEY_IS_BACK_CAMERA = "BUNDLE_KEY_IS_BACK_CAMERA";
    private static final String BUNDLE_KEY_VIDEO_FILE = "BUNDLE_KEY_VIDEO_FILE";
    private static final String BUNDLE_KEY_CURRENT_VIDEO_URI = "BUNDLE_KEY_CURRENT_VIDEO_URI";
    private static final String BUNDLE_KEY_ELAPSED_TIME = "BUNDLE_KEY_ELAPSED_TIME";
    /**
     * Output file of the latest recording, or null when none exists; prepareRecorder deletes the
     * previous one before creating a new file, so at most one recording is kept.
     */
    private File videoFile;
    private int displayOrientation;
    private ImageView recIndicator;
    /**
     * Recording limit in milliseconds, recomputed by updateRecordingUi from the size budget, see
     * computeBitRate.
     */
    private int maxDuration;
    /**
     * Milliseconds recorded so far, clamped to maxDuration and reset to 0 when no saved video
     * exists.
     */
    private int elapsedTime;
    /**
     * SystemClock.uptimeMillis at recording start, used by the timer and for the duration stored
     * in the MediaStore.
     */
    private long recordStartTime;
    private TextView remainingTimeText;
    private TextView recModeText;
    private Handler handler;
    private MediaRecorder mediaRecorder;
    /**
     * Parameters read when the camera was opened; getVideoProfile skips its frame-size reduction
     * while this is null.
     */
    private Camera.Parameters cameraParameters;
    /**
     * Caches CameraInfo per camera id so Camera.getCameraInfo runs once per id.
     */
    private SparseArray<Camera.CameraInfo> cameraInfoCache = new SparseArray<Camera.CameraInfo>();
    private boolean recording = false;
    /**
     * When true, onDestroy keeps the video file; set by a successful send and by
     * onSaveInstanceState so a recreated activity can pick the file up again.
     */
    private boolean resultDelivered;
    /**
     * MediaStore Uri of the saved recording; a non-null value shows the send button and becomes
     * the result data.
     */
    private Uri currentVideoUri;
    /**
     * MediaStore columns filled by createOutputFile, then completed and inserted by
     * saveVideoToMediaStore.
     */
    private ContentValues videoValues;
    private Camera camera;
    private CameraSurfacePreview surfacePreview;
    private PreviewFrameLayout previewFrame;
    /**
     * Which camera is wanted; openCamera overwrites it with the facing of the camera actually
     * opened.
     */
    private boolean useBackCamera;
    private CamcorderProfile camcorderProfile;
    private ImageButton captureButton;
    private ImageButton sendButton;
    private ImageButton switchCameraButton;
    private ContentResolver contentResolver;
    private SensorManager sensorManager;
    /**
     * Id of the opened camera, used as the key for profiles and camera info.
     */
    private int cameraId;
    /**
     * Triggers an orientation changed check.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            // runOnUiThread makes onOrientationChanged run on the UI thread, where the camera and
            // views are used.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    onOrientationChanged();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is set up unless the application is ready; onDestroy checks the same condition
        // before unregistering the sensor listener.
        if (JibeApplication.getInstance().isReady()) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
            if (sensors != null && sensors.size() > 0) {
                // Only the first orientation sensor is used; without one, the preview is never
                // restarted on rotation.
                sensorManager.registerListener(sensorListener, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
            }
            setContentView(R.layout.camera);

            handler = new CameraHandler(this);
            contentResolver = getContentResolver();
            // State is restored before the views are looked up; onStart later opens the camera
            // chosen by the restored useBackCamera.
            restoreState(savedInstanceState);
            getSelectedIds();
        }
    }

    @Override
    protected void onResume() {
        Analytics.beginTransaction("CameraActivity: onResume()");
        super.onResume();
    }

    /**
     * Looks up the views, wires the click listeners and decides whether the switch camera button
     * is shown.
     */
    private void getSelectedIds() {
        previewFrame = (PreviewFrameLayout) findViewById(R.id.camera_preview);
        recIndicator = (ImageView) findViewById(R.id.rec_indicator);
        remainingTimeText = (TextView) findViewById(R.id.remaining_time);
        recModeText = (TextView) findViewById(R.id.rec_mode);
        captureButton = (ImageButton) findViewById(R.id.capture_video);
        captureButton.setOnClickListener(this);
        switchCameraButton = (ImageButton) findViewById(R.id.switch_camera);
        int numberOfCameras = Camera.getNumberOfCameras();
        if (isGalaxyS()) {
            // Only the back camera is used on this device.
            useBackCamera = true;
            // Forcing the count to 1 hides the switch button below.
            numberOfCameras = 1;
        }
        if (numberOfCameras > 1) {
            // This device supports front and back facing cameras.
            switchCameraButton.setVisibility(View.VISIBLE);
            switchCameraButton.setOnClickListener(this);
        } else {
            switchCameraButton.setVisibility(View.GONE);
        }
        sendButton = (ImageButton) findViewById(R.id.send);
        sendButton.setOnClickListener(this);
    }

    private void updateSwitchCameraDescription() {
        if (switchCameraButton != null) {
            // The description names the camera the button switches to, the opposite of the current
            // one.
            String description = useBackCamera ?
                    getString(R.string.cd_switch_to_front_camera) :
                    getString(R.string.cd_switch_to_back_camera);
            switchCameraButton.setContentDescription(description);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the following onDestroy from deleting the file, which the recreated activity
        // restores through restoreState.
        resultDelivered = true;
        outState.putBoolean(BUNDLE_KEY_IS_BACK_CAMERA, useBackCamera);
        outState.putInt(BUNDLE_KEY_MAX_DURATION, maxDuration);
        outState.putInt(BUNDLE_KEY_ELAPSED_TIME, elapsedTime);
        if (videoFile != null) {
            outState.putString(BUNDLE_KEY_VIDEO_FILE, videoFile.getAbsolutePath());
        }
        if (currentVideoUri != null) {
            outState.putString(BUNDLE_KEY_CURRENT_VIDEO_URI, currentVideoUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            super.onRestoreInstanceState(savedInstanceState);
            String filePath = savedInstanceState.getString(BUNDLE_KEY_VIDEO_FILE);
            if (!TextUtils.isEmpty(filePath)) {
                videoFile = new File(filePath);
                // Does the file really exist?
                if (!videoFile.exists()) {
                    videoFile = null;
                }
            }
            // The Uri and elapsed time are restored only together with an existing file, and a
            // file without a saved Uri is forgotten, so file and Uri are either both set or both
            // null.
            if (videoFile != null) {
                String videoUri = savedInstanceState.getString(BUNDLE_KEY_CURRENT_VIDEO_URI);
                if (!TextUtils.isEmpty(videoUri)) {
                    currentVideoUri = Uri.parse(videoUri);
                    elapsedTime = savedInstanceState.getInt(BUNDLE_KEY_ELAPSED_TIME);
                } else {
                    videoFile = null;
                }
            }
            maxDuration = savedInstanceState.getInt(BUNDLE_KEY_MAX_DURATION);
            useBackCamera = savedInstanceState.getBoolean(BUNDLE_KEY_IS_BACK_CAMERA);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.capture_video:
                if (recording) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
            case R.id.switch_camera:
                switchCamera();
                break;
            case R.id.send:
                // Send is visible only once a Uri exists, see updateRecordingUi.
                finishWithResult(true);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent so isMmsMode reads the extras of the newest one.
        setIntent(intent);
    }

    private void startRecording() {
        // Orientation stays locked for the whole recording; releaseRecorder unlocks it after a
        // successful stop.
        CameraUtils.lockCurrentOrientation(this);
        if (prepareRecorder()) {
            try {
                // start can throw after a successful prepare; the recorder is then released while
                // recording is still false, so no stop or save runs.
                mediaRecorder.start();
                recording = true;
                recordStartTime = SystemClock.uptimeMillis();
                updateRecordingUi();
                // updateTimer reschedules itself once per second while recording is true.
                updateTimer();
                keepScreenOn();
            } catch (Exception e) {
                Log.e(TAG, "Can not start media recorder.", e);
                releaseRecorder();
            }
        } else {
            releaseRecorder();
        }
    }

    private void stopRecording() {
        // Stopping happens inside releaseRecorder, which also saves to the MediaStore while
        // recording is true.
        releaseRecorder();
    }

    private void finishWithResult(boolean success) {
        Intent resultIntent = new Intent();

        int result;
        // Only a successful send keeps the file when onDestroy runs; a cancel deletes the file and
        // its MediaStore row right here.
        resultDelivered = success;
        if (success) {
            result = RESULT_OK;
            resultIntent.setData(currentVideoUri);
        } else {
            deleteVideoFile();
            result = RESULT_CANCELED;
        }
        setResult(result, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    private void updateTimer() {
        if (recording) {
            // Example: with maxDuration 51000 and 60000 ms since start, elapsedTime becomes 51000,
            // so the remaining time shows zero instead of a negative value.
            elapsedTime = (int) (SystemClock.uptimeMillis() - recordStartTime);
            if (elapsedTime > maxDuration) {
                elapsedTime = maxDuration;
            }
            remainingTimeText.setText(CameraUtils.formatDuration(getRemainingTime()));
            // Message what 0; releaseRecorder removes it with removeMessages(0) when the recording
            // stops.
            handler.sendEmptyMessageDelayed(CameraHandler.MESSAGE_UPDATE_TIMER, 1000);
        }
    }

    private int getRemainingTime() {
        // Milliseconds left, formatted by CameraUtils.formatDuration for the countdown label.
        return maxDuration - elapsedTime;
    }

    private void switchCamera() {
        // The current camera and any recorder are released before the other camera is opened; if
        // that one fails, openCamera falls back to the previous camera.
        shutdownCamera();
        openCamera(!useBackCamera);
        updateRecordingUi();
    }

    private void updateRecordingUi() {
        if (recording) {
            captureButton.setImageResource(R.drawable.btn_video_rec_started);
            recIndicator.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            captureButton.setImageResource(R.drawable.btn_video_rec_stopped);
            recIndicator.setVisibility(View.INVISIBLE);

            if (currentVideoUri != null) {
                // Video has been recorded and can be sent.
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.GONE);
                // With no saved video, the countdown restarts from the full limit.
                elapsedTime = 0;
            }
        }

        // Recomputed on every UI update because the limit depends on the current camera's profile
        // and on the MMS flag.
        maxDuration = computeBitRate();
        int recModeResId = isMmsMode() ? R.string.recording_quality_mms : R.string.recording_quality_ft;
        recModeText.setText(recModeResId);
        remainingTimeText.setText(CameraUtils.formatDuration(getRemainingTime()));
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opening here pairs with shutdownCamera in onStop, so the camera is held only while the
        // activity is started.
        if (openCamera(useBackCamera)) {
            updateRecordingUi();
        } else {
            showCameraUnavailableDialog();
        }
    }

    private void showCameraUnavailableDialog() {
        Bundle params = new Bundle();
        // Not cancelable; dismissing it finishes the activity through onDialogDismissed.
        params.putBoolean("isCancelable", false);
        params.putInt("titleId", R.string.camera_unavailable_title);
        params.putInt("messageId", R.string.camera_unavailable_message);
        DialogHelper.showDialog(this, params);
    }

    @Override
    protected void onStop() {
        shutdownCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (JibeApplication.getInstance().isReady()) {
            // Deletes the file and its MediaStore row unless a send or onSaveInstanceState set
            // resultDelivered.
            if (!resultDelivered) {
                deleteVideoFile();
            }
            sensorManager.unregisterListener(sensorListener);
        }
        super.onDestroy();
    }

    /**
     * Stops any recording and releases the recorder and the camera.
     */
    private void shutdownCamera() {
        // Order matters: releaseRecorder stops and saves any running recording and locks the
        // camera again before releaseCamera releases it.
        allowScreenOff();
        releaseRecorder();
        releaseCamera();
    }

    /**
     * Opens the requested camera, falling back to the other facing when it cannot be opened, and
     * sets useBackCamera to the one actually opened. On success the display orientation,
     * parameters, preview view and aspect ratio are set before startPreview; returns false when
     * neither camera opened.
     */
    private boolean openCamera(boolean backCamera) {
        Pair<Camera, Integer> camera;
        if (backCamera) {
            camera = CameraUtils.openBackCamera();
            if ((camera == null) || (camera.first == null)) {
                camera = CameraUtils.openFrontCamera();
                useBackCamera = false;
            } else {
                useBackCamera = true;
            }
        } else {
            camera = CameraUtils.openFrontCamera();
            if ((camera == null) || (camera.first == null)) {
                camera = CameraUtils.openBackCamera();
                useBackCamera = true;
            } else {
                useBackCamera = false;
            }
        }
        boolean result;
        if ((camera != null) && (camera.first != null)) {
            this.camera = camera.first;
            cameraId = camera.second;
            // Stored so onOrientationChanged can detect a 180 degree change.
            displayOrientation = CameraUtils.getCameraDisplayOrientation(this, getCameraInfo(cameraId));
            this.camera.setDisplayOrientation(displayOrientation);

            // updatePreviewAspectRatio reads cameraParameters through getVideoProfile, so the
            // parameters are configured first.
            configureParameters();
            setupPreview();
            updatePreviewAspectRatio();
            this.camera.startPreview();
            updateSwitchCameraDescription();
            result = true;
        } else {
            Log.e(TAG, "Cannot open camera. No camera found.");
            result = false;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void configureParameters() {
        // Kept in the field because chooseOptimalPreviewSize and getSupportedVideoOrPreviewSizes
        // read it.
        cameraParameters = camera.getParameters();

        // Set flash to off
        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

        // Focus modes available for set up.
        List<String> focusModes = cameraParameters.getSupportedFocusModes();

        // Set focus mode
        if (DeviceUtils.hasIceCreamSandwich()) {
            // Continuous video focus is only requested on Ice Cream Sandwich and later; older
            // versions use infinity focus when it is supported.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        } else {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
            }
        }

        // Set video stabilization
        String supported = cameraParameters.get("video-stabilization-supported");
        // Vendor string keys; stabilization is turned on only when the camera reports support as
        // the string true.
        if ("true".equals(supported)) {
            cameraParameters.set("video-stabilization", "true");
        }

        // Choose the preview size
        Camera.Size optimalPreviewSize = chooseOptimalPreviewSize();

        // If the optimal preview size is supported, use it.
        if (optimalPreviewSize != null) {
            cameraParameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
        }
        // None of the changes above take effect until this single setParameters call.
        camera.setParameters(cameraParameters);
    }

    /**
     * Finds the preview size to be used for the current video profile. In some MMS cases a preview size
     * that exactly matches the profile's frame size is preferred.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Camera.Size chooseOptimalPreviewSize() {
        boolean fixFishEye;
        CamcorderProfile cp;
        List<Camera.Size> supportedPreviewSizes;
        Camera.Size previewSize = null;

        cp = getVideoProfile();
        supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        fixFishEye = isMmsMode() && (!DeviceUtils.hasJellyBean() || Build.MODEL.startsWith("SPH-L710"));
        if (fixFishEye) {
            for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
                if (supportedPreviewSize.width == cp.videoFrameWidth && supportedPreviewSize.height == cp.videoFrameHeight) {
                    previewSize = supportedPreviewSize;
                    break;
                }
            }
            if (previewSize == null) {
                // Fallback by aspect ratio alone, e.g. a 640x480 frame gives 640 / 480 = 1.333.
                previewSize = CameraUtils.chooseOptimalSize(this, supportedPreviewSizes, (double) cp.videoFrameWidth / (double) cp.videoFrameHeight);
            }
        } else {
            previewSize = CameraUtils.chooseOptimalSize(this, supportedPreviewSizes, (double) cp.videoFrameWidth / (double) cp.videoFrameHeight);
        }
        return previewSize;
    }

    private void releaseCamera() {
        // Guarded because the camera may already be null; the preview views are removed in any
        // case so the next openCamera adds exactly one.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewFrame.removeAllViews();
    }

    private boolean prepareRecorder() {
        boolean success = false;

        if (camera != null) {
            // A new recorder per recording; releaseRecorder releases it and sets the field back to
            // null.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnInfoListener(this);

            camera.stopPreview();

            // The camera must be unlocked before setCamera so the media server can use it;
            // releaseRecorder locks it again.
            camera.unlock();
            mediaRecorder.setCamera(camera);

            // Set audio source.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

            // Set the video source.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // Set a CamcorderProfile.
            configureRecorderProfile();

            // Remove any previously recorded video.
            deleteVideoFile();
            // MMS recordings are written as 3GPP, others in the profile's file format;
            // createOutputFile reads camcorderProfile, so it must follow configureRecorderProfile.
            if (isMmsMode()) {
                createOutputFile(MediaRecorder.OutputFormat.THREE_GPP);
            } else {
                createOutputFile(camcorderProfile.fileFormat);
            }

            // If no file could be created, prepare is skipped and false is returned, and
            // startRecording then releases the recorder.
            if (videoFile != null) {
                mediaRecorder.setOutputFile(videoFile.getAbsolutePath());

                // Set the preview output
                if (surfacePreview != null) {
                    mediaRecorder.setPreviewDisplay(surfacePreview.getHolder().getSurface());
                } else {
                    mediaRecorder.setPreviewDisplay(null);
                }

                try {
                    // A failure here only loses the rotation hint; recording still goes on to
                    // prepare.
                    int rotation = CameraUtils.getPlaybackOrientation(this, getCameraInfo(cameraId));
                    mediaRecorder.setOrientationHint(rotation);
                } catch (Exception e) {
                    Log.e(TAG, "Orientation hint is not supported on the device. " + CameraUtils.getDeviceInfo(), e);
                }

                try {
                    mediaRecorder.prepare();
                    success = true;
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                    // The recorder is released here, and startRecording's second release does
                    // nothing because mediaRecorder is then null.
                    releaseRecorder();
                } catch (IOException e) {
                    Log.e(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
                    releaseRecorder();
                }
            }
        } else {
            Log.e(TAG, "Cannot prepare video recorder, camera is null");
        }
        return success;
    }

    /**
     * Returns the recording time in milliseconds that fits the byte budget at the profile's
     * combined audio and video bit rate. Example: a budget of 8388608 bytes is 67108864 bits; at
     * 1200000 + 96000 bit/s the integer division gives 51 seconds, truncating the fraction before
     * the multiplication, so the result is 51000 ms.
     */
    private int computeBitRate() {
        int bitRate;
        long maxFileSize = computeMaxFileSize();
        CamcorderProfile cp = getVideoProfile();
        int audioBitRate = cp.audioBitRate;
        int videoBitRate = cp.videoBitRate;
        bitRate = (int) (maxFileSize * 8L / (videoBitRate + audioBitRate) * 1000L);
        return bitRate;
    }

    private long computeMaxFileSize() {
        long maxFileSize;
        if (isMmsMode()) {
            // Example: a 307200-byte message limit gives 204902 bytes here, then 163921 after the
            // margin below.
            maxFileSize = (long) (MmsLimits.getMaxMessageSize() * 0.667f);
        } else {
            maxFileSize = FileSizeUtils.getMaxSizeLimit();
            if (maxFileSize == 0L) {
                // A zero limit falls back to 10485760 bytes, 10 MiB.
                maxFileSize = 10485760L;
            }
        }

        // Keep a margin below the limit
        maxFileSize *= 0.8f;
        long available = CameraUtils.getAvailableStorageBytes();
        // A result of -1 from getAvailableStorageBytes is not applied as a cap; otherwise the
        // budget never exceeds free storage.
        if (available != -1L && maxFileSize > available) {
            maxFileSize = available;
        }
        return maxFileSize;
    }

    private void configureRecorderProfile() {
        camcorderProfile = getVideoProfile();
        mediaRecorder.setProfile(camcorderProfile);
        // This local shadows the field; the recorder's limit is set here, while the field is set
        // in updateRecordingUi from the same computation.
        int maxDuration = computeBitRate();
        mediaRecorder.setMaxDuration(maxDuration);
    }

    /**
     * Stops and saves a running recording, then resets, releases and nulls the recorder and locks
     * the camera again; does nothing when no recorder exists. recording is cleared before stop, so
     * the UI refresh that follows shows the stopped state even if stop throws.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            if (recording) {
                recording = false;
                try {
                    mediaRecorder.stop();
                    handler.removeMessages(0);
                    saveVideoToMediaStore();
                    CameraUtils.unlockOrientation(this);
                } catch (Exception e) {
                    Log.e(TAG, "Error when stop media recorder.", e);
                }
                updateRecordingUi();
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            if (camera != null) {
                // Locks again the camera that prepareRecorder unlocked, so the activity can use or
                // release it.
                camera.lock();
            }
        }
    }

    private List<Camera.Size> getSupportedVideoOrPreviewSizes() {
        // Use the supported video sizes where available, otherwise the preview sizes.
        List<Camera.Size> videoSupportedSizes = null;
        // getSupportedVideoSizes can return null, in which case the preview sizes are used.
        if (DeviceUtils.hasHoneycomb()) {
            videoSupportedSizes = cameraParameters.getSupportedVideoSizes();
        }
        if (videoSupportedSizes == null) {
            videoSupportedSizes = cameraParameters.getSupportedPreviewSizes();
        }
        return videoSupportedSizes;
    }

    /**
     * Chooses the MMS or high-quality profile and adjusts its frame size for some devices; the
     * limit, preview size, aspect ratio and recorder all come from this method so they agree.
     */
    private CamcorderProfile getVideoProfile() {
        CamcorderProfile cp;
        if (isMmsMode()) {
            cp = getMmsProfile();
        } else {
            cp = getHighQualityProfile();
        }

        // Reduce large frame sizes where required.
        if (cameraParameters != null && (cp.videoFrameWidth > 720 ||
                cp.videoFrameHeight > 480) && CameraUtils.isHa3gCompatible()) {
            Camera.Size optimalOrLessSize = CameraUtils.findSizeClosestTo480(getSupportedVideoOrPreviewSizes());
            if (optimalOrLessSize != null) {
                cp.videoFrameHeight = optimalOrLessSize.height;
                cp.videoFrameWidth = optimalOrLessSize.width;
            }
        }

        // Limit the size of the video produced based on set up-configurations.
        if (CameraUtils.isProfileBlacklisted(this, getCameraInfo(cameraId), cp)) {
            // Only the width is changed; the profile's height is kept.
            cp.videoFrameWidth = 640;
        }

        return cp;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private CamcorderProfile getHighQualityProfile() {
        CamcorderProfile cp;
        // 480p is used when the API level allows checking for it and the camera has it, otherwise
        // QUALITY_HIGH.
        if (DeviceUtils.hasHoneycomb() && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            cp = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
        } else {
            cp = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
        }

        // Cap the video bit rate.
        if (cp.videoBitRate > 1200000) {
            cp.videoBitRate = 1200000;
        }

        return cp;
    }

    private CamcorderProfile getMmsProfile() {
        // Low quality with the video bit rate capped at 128000 bit/s.
        CamcorderProfile cp = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
        // Enforce our MMS limits.
        if (cp.videoBitRate > 128000) {
            cp.videoBitRate = 128000;
        }

        return cp;
    }

    /**
     * This method check if MMS mode is active.
     *
     * @return true or false - the default value is false.
     */
    private boolean isMmsMode() {
        boolean isMmsMode = false;
        Intent intent = getIntent();

        if (intent != null) {
            if (intent.hasExtra("jibe.intent.extra.mmsMode")) {
                isMmsMode = intent.getBooleanExtra("jibe.intent.extra.mmsMode", false);
            }
        }
        return isMmsMode;
    }

    @Override
    public void onInfo(MediaRecorder recorder, int what, int extra) {
        // At the limits set on the recorder, releasing it stops and saves the clip, and
        // updateRecordingUi then shows the send button once a Uri exists.
        switch (what) {
            case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "Media server died");
                releaseRecorder();
                break;
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                Log.e(TAG, "Unspecified media recorder error");
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                releaseRecorder();
                Toast.makeText(this, R.string.video_reach_duration_limit, Toast.LENGTH_LONG).show();
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                releaseRecorder();
                Toast.makeText(this, R.string.video_reach_size_limit, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Creates the output file and prepares its MediaStore columns; if no file is created,
     * videoFile stays null and prepareRecorder skips prepare.
     */
    private void createOutputFile(int fileFormat) {
        long dateTaken = System.currentTimeMillis();
        File file = CameraUtils.createVideoFile(fileFormat, dateTaken);
        if (file != null) {
            videoFile = file;
            String title = videoFile.getName();
            String filePath = videoFile.getAbsolutePath();
            String mime = CameraUtils.getVideoMimeType(fileFormat);
            // Six columns go in here; SIZE and DURATION are added when the video is saved.
            videoValues = new ContentValues(6);
            videoValues.put(MediaStore.Video.Media.TITLE, title);
            videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, title);
            videoValues.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
            videoValues.put(MediaStore.Video.Media.MIME_TYPE, mime);
            videoValues.put(MediaStore.Video.Media.DATA, filePath);
            // The resolution comes from the profile given to the recorder, after any frame-size
            // changes made by getVideoProfile.
            String resolution = Integer.toString(camcorderProfile.videoFrameWidth)
                    + "x" + Integer.toString(camcorderProfile.videoFrameHeight);
            videoValues.put(MediaStore.Video.Media.RESOLUTION, resolution);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void saveVideoToMediaStore() {
        if (videoFile != null) {
            Uri videoTable = MediaStore.Video.Media.getContentUri("external");
            // Size and duration are measured after stop, once the file is complete.
            videoValues.put(MediaStore.Video.Media.SIZE, videoFile.length());
            // The duration is the uptime since recording started, not a value read from the file.
            long duration = SystemClock.uptimeMillis() - recordStartTime;
            if (duration > 0) {
                videoValues.put(MediaStore.Video.Media.DURATION, duration);
            }
            try {
                // On failure the Uri stays null, so the send button stays hidden and the file
                // remains on disk until deleteVideoFile.
                currentVideoUri = contentResolver.insert(videoTable, videoValues);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO", currentVideoUri));
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to insert into the database " + videoFile);
                currentVideoUri = null;
            }
            // Cleared so the same values are not inserted twice; the next createOutputFile builds
            // new ones.
            videoValues = null;
        }
    }

    private void deleteVideoFile() {
        // The MediaStore row is only removed together with a file; when videoFile is null no row
        // is deleted.
        if (videoFile != null) {
            if (!videoFile.delete()) {
                Log.e(TAG, "Could not delete " + videoFile);
            }
            videoFile = null;

            if (currentVideoUri != null) {
                contentResolver.delete(currentVideoUri, null, null);
                currentVideoUri = null;
            }
        }
    }

    private void onOrientationChanged() {
        // Skipped during recording because the restart below would release the recorder.
        if (camera != null && !recording) {
            Camera.CameraInfo info = getCameraInfo(cameraId);
            int orientation = CameraUtils.getCameraDisplayOrientation(this, info);

            if (orientation != displayOrientation && isOrientationFlipped(displayOrientation, orientation)) {
                // The orientation has flipped by 180 degrees. Camera preview must be
                // restarted in order for the orientation to update.
                shutdownCamera();
                openCamera(useBackCamera);
            }
        }
    }

    /**
     * Example: 90 to 270 gives 180 and restarts the preview; 0 to 90 gives 90 and does not.
     */
    private static boolean isOrientationFlipped(int prevDisplayOrientation, int newDisplayOrientation) {
        return Math.abs(prevDisplayOrientation - newDisplayOrientation) == 180;
    }

    private void setupPreview() {
        // A TextureView is used only on Jelly Bean and later when CameraUtils.isNotSamsungNote3
        // returns true; otherwise a CameraSurfacePreview.
        if (!DeviceUtils.hasJellyBean() || !CameraUtils.isNotSamsungNote3()) {
            createSurfacePreview();
        } else {
            createTextureViewPreview();
        }
    }

    private void createSurfacePreview() {
        surfacePreview = new CameraSurfacePreview(this, camera);
        previewFrame.addView(surfacePreview);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void createTextureViewPreview() {
        // The preview starts on the texture only once it is available, inside the listener.
        final TextureView textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                try {
                    float scaleX = previewFrame.getScaleX();
                    float scaleY = previewFrame.getScaleY();
                    Matrix scaleMatrix = new Matrix();
                    // Copies the frame's scale into the texture transform.
                    scaleMatrix.setScale(scaleX, scaleY);
                    textureView.setTransform(scaleMatrix);
                    camera.setPreviewTexture(surface);
                    camera.startPreview();
                } catch (Exception e) {
                    Log.e(TAG, "Can not set the surface texture.", e);
                }
            }
        });
        previewFrame.addView(textureView);
    }

    private void updatePreviewAspectRatio() {
        CamcorderProfile cp;

        cp = getVideoProfile();
        // The frame keeps the recorded video's aspect ratio, e.g. 640x480 gives 1.333.
        previewFrame.setAspectRatio((double) cp.videoFrameWidth / (double) cp.videoFrameHeight);
    }

    private Camera.CameraInfo getCameraInfo(int id) {
        Camera.CameraInfo info = cameraInfoCache.get(id);
        if (info == null) {
            info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            cameraInfoCache.append(id, info);
        }
        return info;
    }

    /**
     * Checks if the device is a Galaxy S.
     */
    private static boolean isGalaxyS() {
        return Build.MODEL.startsWith("GT-I9000");
    }

    @Override
    public final void onDialogDismissed(String tag) {
        // Reached from the camera unavailable dialog; dismissing or canceling it closes the
        // activity.
        finish();
    }

    @Override
    public final void onDialogCanceled(String tag) {
        finish();
    }

    /**
     * Controls the timer operation while the camera is recording.
     */
    private static final class CameraHandler extends Handler {
        public static final int MESSAGE_UPDATE_TIMER = 0;
        /**
         * A weak reference, so queued timer messages do not keep a finished activity alive.
         */
        private final WeakReference<CameraActivity> activityRef;

        public CameraHandler(CameraActivity activity) {
            this.activityRef = new WeakReference<CameraActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            CameraActivity activity = activityRef.get();
            // Ticks stop once the activity is finishing or has been collected.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case MESSAGE_UPDATE_TIMER:
                        activity.updateTimer();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
