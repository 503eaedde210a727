/*
 * Wraps an Android hardware camera as a video source that renders its preview onto registered
 * SurfaceViews. Callers register views with addPreviewView, pick the active one with
 * switchPreviewView, then drive the lifecycle through start, pause, resume and stop. openCamera
 * and releaseCamera do the actual acquire and release, and notify an optional CameraListener at
 * each step. Each registered holder has a SurfaceReadyCallback that tracks whether its surface
 * exists, and attachPreviewHolder uses that flag either to bind the surface now or to wait for
 * surfaceCallback. Preview sizes are probed once and kept in static fields shared by every
 * instance.
 */
package st.jibe.sdk.client.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import de.norraren.dreamstream.DeviceHardwareConfiguration;
import de.norraren.dreamstream.DevicePerformanceProfile;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CameraMediaSource {

    /**
     * isRunning depends on this declaration order: STARTED and PAUSED both have ordinals at least
     * STARTED's, so both count as running, and IDLE does not.
     */
    public static enum State {
        IDLE,
        STARTED,
        PAUSED
    }

    private static final String TAG =
            CameraMediaSource.class.getCanonicalName();

    // resolutions
    public static final Point QCIF_SIZE = new Point(176, 144);
    public static final Point QVGA_SIZE = new Point(320, 240);
    public static final Point VGA_SIZE = new Point(640, 480);
    public static final Point CIF_SIZE = new Point(352, 288);

    private static final Point DEFAULT_SIZE = QCIF_SIZE;

    /**
     * Each list is in order of preference; selectPreviewSize takes the first entry the camera
     * supports. For example, a HIGH device whose camera lacks 640x480 but has 320x240 gets QVGA,
     * and a camera matching none of them gets DEFAULT_SIZE.
     */
    public static final Point[] LOW_SIZES = new Point[]{
            QCIF_SIZE,
            QVGA_SIZE,
            CIF_SIZE
    };

    public static final Point[] MEDIUM_SIZES = new Point[]{
            QVGA_SIZE,
            CIF_SIZE,
            QCIF_SIZE
    };

    public static final Point[] HIGH_SIZES = new Point[]{
            VGA_SIZE,
            QVGA_SIZE,
            CIF_SIZE,
            QCIF_SIZE
    };

    // pair of resolutions: frontCamResolution - backCamResolution
    private static Point frontPreviewSize;
    /**
     * Both sizes are static and stay null until an instance's initResolutions fills them.
     * getPreviewSize picks between them by cameraId.
     */
    private static Point backPreviewSize;


    /**
     * -1 marks "not yet queried"; getCameraCount replaces it with the platform count on first use.
     */
    private static int cameraCount = -1;

    private Context context;
    private Camera camera;
    /**
     * The surface the camera renders to, set by applyPreviewHolder even while no camera is open,
     * so the next openCamera binds it.
     */
    private SurfaceHolder previewHolder;

    // 2 = front camera, 1 = back camera
    private int cameraId;
    /**
     * Desired preview rate; configureParameters replaces it with the highest supported rate when
     * this one is unsupported, and the replacement is kept for later opens.
     */
    private int frameRate = 30;

    private CameraListener listener;

    /**
     * When true, applyPreviewHolder binds the holder directly and restarts a running preview; when
     * false it goes through setPreviewTexture or setPreviewDisplay.
     */
    private boolean useDisplayPreview;

    /**
     * Registered on a holder only when attachPreviewHolder found it not ready. It makes the camera
     * follow the surface: creation retries the attach, destruction pauses a started camera, and a
     * change resumes a paused one.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                attachPreviewHolder(holder);
            } catch (Exception e) {
                Log.e(TAG, "Failed to set preview", e);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            if (state == CameraMediaSource.State.STARTED) {
                pause();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (state == CameraMediaSource.State.PAUSED) {
                resume();
            }

        }
    };

    /**
     * Sensor orientation in degrees from CameraInfo, reread on every open so that it matches the
     * current cameraId.
     */
    private int cameraOrientation = 0;
    private State state = State.IDLE;
    /**
     * Keys are the holders allowed as previews; each value records whether that holder's surface
     * currently exists.
     */
    private HashMap<SurfaceHolder, SurfaceReadyCallback> holderCallbacks = new HashMap<>();

    /**
     * The view must be added before switchPreviewView, because attachPreviewHolder looks the
     * holder up in holderCallbacks and only logs an error when it is absent. No camera is open
     * yet, so the switch just stores previewHolder.
     */
    public CameraMediaSource(int cameraId, SurfaceView previewView) {
        addPreviewView(previewView);
        switchPreviewView(previewView);
        this.context = previewView.getContext();
        this.useDisplayPreview = true;
        this.cameraId = cameraId;
        initResolutions();
        initCameraRotation();
    }

    /**
     * A holder added twice is ignored with a warning, so its tracker is never registered twice.
     */
    public synchronized void addPreviewView(SurfaceView previewView) {
        SurfaceHolder holder = previewView.getHolder();
        SurfaceReadyCallback callback = holderCallbacks.get(holder);

        if (callback != null) { // holder has been added before
            Log.w(TAG, "surface is already added as a preview");
        } else {
            callback = new SurfaceReadyCallback();
            holderCallbacks.put(holder, callback);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            holder.addCallback(callback);
            // The surface may already exist before the tracker is registered, so the flag is
            // seeded from its current validity rather than waiting for surfaceCreated.
            callback.setReady(holder.getSurface() != null && holder.getSurface().isValid());
        }
    }

    /**
     * Detaches the callbacks but keeps the map entries, so the holders still count as added for
     * later switches.
     */
    public synchronized void removePreviewCallbacks() {
        for (SurfaceHolder holder : holderCallbacks.keySet()) {
            holder.removeCallback(holderCallbacks.get(holder));
        }

        if (previewHolder != null) {
            previewHolder.removeCallback(surfaceCallback);
        }
    }

    /**
     * The new view must already have been added through addPreviewView.
     */
    public synchronized void switchPreviewView(SurfaceView previewView) {
        if (previewHolder != null) {
            // deregister any callback from previous view to prevent changing
            // preview surface after switch
            previewHolder.removeCallback(surfaceCallback);
        }

        attachPreviewHolder(previewView.getHolder());
    }

    /**
     * If the surface is ready it is applied at once, and failures are only logged.
     */
    private synchronized void attachPreviewHolder(SurfaceHolder holder) {
        SurfaceReadyCallback readyCallback = holderCallbacks.get(holder);

        if (readyCallback == null) {
            Log.e(TAG, "surface is not added as a preview");
        } else {
            if (readyCallback.isReady()) {
                try {
                    applyPreviewHolder(holder);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to set preview: " + e.getMessage(), e);
                }
            } else {
                // The surface is not ready yet, so this waits for surfaceCreated on this holder,
                // which calls back into this method.
                holder.addCallback(surfaceCallback);
            }
        }
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    private int getPreviewWidth() {
        return getPreviewSize().x;
    }

    private int getPreviewHeight() {
        return getPreviewSize().y;
    }

    /**
     * Returns null before initResolutions has run; cameraId 2 selects the front size and any other
     * id selects the back size.
     */
    public Point getPreviewSize() {
        return cameraId == 2 ? frontPreviewSize : backPreviewSize;
    }

    public int getCameraId() {
        return cameraId;
    }

    public State getState() {
        return state;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Repeated calls while STARTED do nothing, and a PAUSED source must use resume instead. The
     * state changes only when openCamera succeeds, so a failed open leaves it IDLE.
     */
    public synchronized void start() {
        if (state == State.STARTED) {
            return;
        }

        if (state != State.IDLE) {
            throw new IllegalStateException("Could call start only in idle state!");
        }

        if (openCamera()) {
            state = State.STARTED;
        }
    }

    /**
     * Releases the camera from any state and always ends in IDLE.
     */
    public synchronized void stop() {
        if (state == State.IDLE) {
            releaseCamera();
            return;
        }

        releaseCamera();

        state = State.IDLE;
    }

    /**
     * Does nothing unless STARTED; the camera is released, but the preview holder and its
     * callbacks stay in place for resume.
     */
    public synchronized void pause() {
        if (state == State.STARTED) {
            releaseCamera();
            state = State.PAUSED;
        }
    }

    /**
     * The state becomes STARTED before openCamera runs.
     */
    public synchronized void resume() {
        if (state != State.PAUSED) {
            throw new IllegalStateException("Can only resume if previously paused!");
        }
        state = State.STARTED;

        openCamera();
    }

    /**
     * For example, PAUSED has ordinal 2, which is at least 1, so a paused source still reports
     * running.
     */
    public synchronized boolean isRunning() {
        return state.ordinal() >= State.STARTED.ordinal();
    }

    /**
     * The listener calls bracket the whole switch. onCameraSwitched receives the new camera, which
     * is null if openCamera failed, because that path releases and clears it.
     */
    public synchronized void switchCamera(int id) {
        if (cameraId == id) {
            return;
        }

        if (listener != null) {
            listener.onSwitchingCamera(this);
        }

        releaseCamera();
        this.cameraId = id;
        openCamera();

        if (listener != null) {
            listener.onCameraSwitched(this, camera);
        }
    }

    /**
     * Example: a back camera with sensor 90 and display 0 gives rotation 90, which is LANDSCAPE,
     * so this returns ordinal 1.
     */
    public int getVideoOrientationIndex() {
        return VideoOrientation.fromRotation(computeRotation(cameraOrientation)).ordinal();
    }

    /**
     * The front camera (id 2) adds the display rotation and any other id subtracts it. For
     * example, front sensor 270 with display 90 gives 0, and back sensor 90 with display 270 gives
     * (90-270+360)%360 = 180.
     */
    private int computeRotation(int imageOrientation) {
        int rotation = getDisplayRotation();

        if (cameraId == 2) {
            return (rotation + imageOrientation) % 360;
        }

        return (imageOrientation - rotation + 360) % 360;
    }

    /**
     * Turns the Surface rotation constants into degrees; any other value leaves 0.
     */
    private int getDisplayRotation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int rotation = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }

        return rotation;
    }

    public static int getCameraCount() {
        if (cameraCount < 0) { // not cached yet
            cameraCount = Camera.getNumberOfCameras();
        }

        return cameraCount;
    }

    /**
     * Does nothing and returns true when a camera is already open. With a single camera,
     * openDefaultCamera may overwrite cameraId. Rotation and parameters are applied before the
     * surface is bound. This does not call camera.startPreview; that is done by startPreview or
     * restartPreview.
     */
    private boolean openCamera() {
        boolean success = true;

        if (camera == null) {
            try {
                if (getCameraCount() > 1) {
                    camera = openCameraById(cameraId);
                } else {
                    camera = openDefaultCamera(); // Fallback to default cam if device has only 1 cam
                }

                if (listener != null) {
                    listener.onCameraOpening();
                }

                initCameraRotation(); // re-read rotation for the camera just opened
                setDisplayOrientation(cameraOrientation);
                configureParameters();

                // previewHolder is still null if no ready surface has been applied yet;
                // applyPreviewHolder binds it later.
                camera.setPreviewDisplay(previewHolder);

                if (listener != null) {
                    listener.onPreviewStarted(this, camera);
                }
            } catch (Exception e) {
                Log.e(TAG, "startCamera: Exception thrown");
                Log.e(TAG, e.getMessage(), e);

                // Any failure here releases the partly set-up camera, so the next openCamera
                // starts from a closed camera.
                releaseCamera();
                success = false;
            }
        }

        return success;
    }

    private static Camera openCameraById(int cameraId) throws Exception {
        int cameraIndex = getCameraIndex(cameraId);
        return Camera.open(cameraIndex);
    }

    /**
     * With one camera, every id maps to index 0. With more, id 2 maps to index 1 and any other id,
     * such as 1, maps to index 0.
     */
    private static int getCameraIndex(int cameraId) {
        if (CameraMediaSource.getCameraCount() > 1) {
            if (cameraId == 2) {
                return 1; // front camera is usually at index 1
            }
        }
        return 0;
    }

    /**
     * If the same holder is passed while running, it is only rebound. A different holder is stored
     * even when no camera is open, so openCamera picks it up later.
     */
    private synchronized void applyPreviewHolder(SurfaceHolder followingViewHolder) throws Exception {
        if (followingViewHolder == null) {
            Log.w(TAG, "Ignoring null-surface!");
            return;
        }

        if (followingViewHolder == previewHolder && isRunning()) {
            camera.setPreviewDisplay(followingViewHolder);

            return;
        }

        this.previewHolder = followingViewHolder;

        if (camera == null) {
            Log.w(TAG, "Camera not started.");

            return;
        }

        if (useDisplayPreview) {
            // A running preview is stopped before the surface is swapped and started again
            // afterwards.
            if (isRunning()) {
                restartPreview();
            } else {
                camera.setPreviewDisplay(previewHolder);
            }

            return;
        }

        if (supportsSurfaceTexture()) {
            setPreviewTexture();
        } else {
            setPreviewDisplay();
        }
    }

    /**
     * Listeners receive the same stopping, closed, opening and started events as a full reopen,
     * although the camera stays open. The display orientation is reapplied before the preview
     * starts again.
     */
    private void restartPreview() throws IOException {
        if (listener != null) {
            listener.onPreviewStopping(this);
        }
        camera.stopPreview();
        if (listener != null) {
            listener.onCameraClosed();
        }

        camera.setPreviewDisplay(previewHolder);

        if (listener != null) {
            listener.onCameraOpening();
        }
        setDisplayOrientation(cameraOrientation);
        camera.startPreview();
        if (listener != null) {
            listener.onPreviewStarted(this, camera);
        }
    }

    /**
     * Does nothing while no camera is open.
     */
    public synchronized void startPreview() {
        // Start camera preview
        if (camera != null) {
            camera.startPreview();
        }
    }

    public synchronized void stopPreview() {
        // Stop camera preview
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Resolves SurfaceTexture and Camera.setPreviewTexture by reflection, so neither is linked
     * directly. applyPreviewHolder calls this only when supportsSurfaceTexture reports HONEYCOMB
     * or later.
     */
    @SuppressWarnings("unchecked")
    private void setPreviewTexture() throws Exception {
        Class surfaceTextureClass = Class.forName("android.graphics.SurfaceTexture");

        Object texture = surfaceTextureClass.getConstructor(int.class).newInstance(10);

        Class[] classes = {surfaceTextureClass};
        Method method = Camera.class.getMethod("setPreviewTexture", classes);

        method.invoke(camera, texture);
    }

    private void setPreviewDisplay() throws IOException {
        camera.setPreviewDisplay(previewHolder);
    }

    /**
     * Example: a front camera with sensor 270 and display 0 gives computeRotation 270, then
     * (360-270)%360 = 90.
     */
    private void setDisplayOrientation(int orientation) {
        int rotation = computeRotation(orientation);

        // back camera keeps the rotation, others are mirrored
        if (cameraId != 1) {
            rotation = (360 - rotation) % 360;
        }

        camera.setDisplayOrientation(rotation);
    }

    /**
     * The preview size comes from the static sizes chosen by initResolutions.
     */
    private void configureParameters() {
        Camera.Parameters params = camera.getParameters();

        params.setPreviewSize(getPreviewWidth(), getPreviewHeight());
        params.setPictureFormat(ImageFormat.JPEG);
        params.setPreviewFormat(ImageFormat.NV21);

        List<Integer> supportedFrameRates = params.getSupportedPreviewFrameRates();
        // Sorting ascending makes the last entry the highest rate. For example, with supported
        // [24, 15] and a wanted 30, the list sorts to [15, 24] and 24 is chosen. An empty list
        // throws here, and openCamera catches it.
        Collections.sort(supportedFrameRates);
        if (!supportedFrameRates.contains(frameRate)) {
            frameRate = supportedFrameRates.get(supportedFrameRates.size() - 1);
        }
        params.setPreviewFrameRate(frameRate);

        camera.setParameters(params);
    }

    /**
     * Does nothing when no camera is open. Errors from stopPreview are only logged so that release
     * still runs, and camera is cleared last so openCamera can reopen.
     */
    private synchronized void releaseCamera() {
        if (camera != null) {
            if (listener != null) {
                listener.onPreviewStopping(this);
            }

            try {
                camera.stopPreview();
            } catch (Exception e) {
                Log.w(TAG, "Error while stopping preview", e);
            }

            camera.release();

            if (listener != null) {
                listener.onCameraClosed();
            }

            camera = null;
        }
    }

    /**
     * If the read fails, initDefaultRotation gets one more attempt.
     */
    private void initCameraRotation() {
        try {
            readCameraOrientation();
        } catch (Exception e) {
            Log.e(TAG, "Failed to set camera rotation, falling back to default camera", e);
            initDefaultRotation();
        }
    }

    /**
     * Retries the same read only when cameraId is not 1; if that also fails, cameraOrientation
     * keeps its earlier value, which starts at 0.
     */
    private void initDefaultRotation() {
        if (cameraId != 1) {
            try {
                readCameraOrientation();
            } catch (Exception e) {
                Log.e(TAG, "Failed to set rotation for default camera", e);
            }
        }
    }

    private static boolean supportsSurfaceTexture() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Uses the same id-to-index mapping as openCameraById, so the orientation matches the camera
     * being opened.
     */
    private void readCameraOrientation() {
        int cameraIndex = getCameraIndex(cameraId);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        cameraOrientation = info.orientation;
    }

    private void initResolutions() {
        int cameraCount = getCameraCount();

        // Two or more cameras take the dual-camera path.
        if (cameraCount >= 2) {
            initDualCamResolutions();
        } else {
            initSingleCamResolutions();
        }
    }

    // Select resolution based on known configuration or predefined detection order
    private void initSingleCamResolutions() {
        // Once any probe has stored a size, later instances skip probing.
        if (frontPreviewSize == null && backPreviewSize == null) {
            selectSingleCamResolution();
        }
    }

    /**
     * Throws unless cameraId equals the device default. The camera is released in finally, and a
     * failed probe keeps QCIF. Only the slot for cameraId is filled, so getPreviewSize for the
     * other id still returns null.
     */
    private void selectSingleCamResolution() {
        Point result = DEFAULT_SIZE;

        if (cameraId != getDefaultCameraId()) {
            throw new NullPointerException("The camera you are trying access does not exist on this phone. Use getDefaultCameraId() to check if a back or a front cam is installed.");
        }

        Camera camera = openDefaultCamera();

        try {
            result = selectPreviewSize(camera);
        } catch (Exception e) {
            Log.e(TAG, "Error while selecting single cam resolution", e);
        } finally {
            if (camera != null) {
                camera.release();
            }
        }

        if (cameraId == 2) {
            frontPreviewSize = result;
        } else {
            backPreviewSize = result;
        }
    }

    /**
     * Returns the first candidate, in profile order, that appears in the camera's supported
     * preview sizes, or QCIF when none does.
     */
    private static Point selectPreviewSize(Camera camera) {
        Point result = DEFAULT_SIZE;

        Camera.Parameters cameraParameters = camera.getParameters();

        for (Point size : getCandidateSizes()) { // iterate candidates in order of preference

            if (containsSize(cameraParameters.getSupportedPreviewSizes(), size)) { // if found in device's supported sizes, select it
                result = size;
                break;
            }
        }

        return result;
    }

    /**
     * HIGH and LOW map to their own lists, and any other profile uses MEDIUM_SIZES. Because LOW
     * lists QCIF first, LOW devices get QCIF whenever it is supported.
     */
    private static Point[] getCandidateSizes() {
        Point[] candidateSizes;
        if (DeviceHardwareConfiguration.getPerformanceProfile() == DevicePerformanceProfile.HIGH) {
            candidateSizes = HIGH_SIZES;
        } else if (DeviceHardwareConfiguration.getPerformanceProfile() == DevicePerformanceProfile.LOW) {
            candidateSizes = LOW_SIZES;
        } else {
            candidateSizes = MEDIUM_SIZES;
        }

        return candidateSizes;
    }

    private void initDualCamResolutions() {
        if (frontPreviewSize == null && backPreviewSize == null) {
            selectDualCamResolutions();

        }
    }
    /**
     * Overwrites cameraId with the device default before opening. Camera.open() returns null when
     * there is no back-facing camera, so index 0 is tried next; the result can still be null.
     */
    private Camera openDefaultCamera(){

        cameraId = getDefaultCameraId();
        Camera camera = Camera.open();

        if (camera == null) {
            try {
                camera = openCameraById(0);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open default cam.");
            }
        }

        return camera;
    }

    /**
     * The default comes from the device model through SingleCameraDeviceInfo.
     */
    public static int getDefaultCameraId() {
        return SingleCameraDeviceInfo.detect().getCameraId();
    }

    /**
     * Each size starts at QCIF, so if the front probe throws, both sizes stay QCIF. The cameras
     * are released even if probing fails.
     */
    private static void selectDualCamResolutions() {

        frontPreviewSize = DEFAULT_SIZE;
        backPreviewSize = DEFAULT_SIZE;

        Camera camera = null;
        try {
            // The front camera is probed and released before the back camera is opened, so no more
            // than one camera is held at a time.
            camera = openCameraById(2);
            frontPreviewSize = selectPreviewSize(camera);
            camera.release();
            camera = null;

            camera = openCameraById(1);
            backPreviewSize = selectPreviewSize(camera);
            camera.release();
            camera = null;
        } catch (Exception e) {
            Log.e(TAG, "Error while selecting dual cam resolution", e);
            if (camera != null) {
                camera.release();
            }
        }

    }

    /**
     * Requires an exact width and height match; an empty list gives false.
     */
    private static boolean containsSize(List<Camera.Size> supportedSizes, Point candidate) {
        boolean result = false;

        for (int i = 0; i < supportedSizes.size(); i++) {
            Camera.Size size = supportedSizes.get(i);

            if (size.width == candidate.x && size.height == candidate.y) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * detect returns the first constant in declaration order whose prefix starts Build.MODEL. A
     * model starting with the first entry's prefix yields camera id 2, and any other model yields
     * 1 through the empty prefix.
     */
    private enum SingleCameraDeviceInfo {
        NEXUS7("Nexus 7", 2), // default camera
        // The default camera needs to be the last one on the list because its prefix is ""
        // so it also matches Nexus7 names
        DEFAULT("", 1); // default camera

        private String mModelPrefix;
        private int mCameraId;

        SingleCameraDeviceInfo(String modelPrefix, int cameraId) {
            this.mModelPrefix = modelPrefix;
            this.mCameraId = cameraId;
        }

        public int getCameraId() {
            return mCameraId;
        }

        private String getModelPrefix() {
            return mModelPrefix;
        }

        public static SingleCameraDeviceInfo detect() {
            for (SingleCameraDeviceInfo deviceInfo : SingleCameraDeviceInfo.values()) {
                if (android.os.Build.MODEL.startsWith(deviceInfo.getModelPrefix())) {
                    return deviceInfo;
                }
            }

            return DEFAULT;
        }

    }

    /**
     * The flag is read and written under this tracker's own lock, apart from the lock on the
     * enclosing source.
     */
    private final class SurfaceReadyCallback implements SurfaceHolder.Callback {
        private boolean ready = false;

        public synchronized boolean isReady() {
            return ready;
        }

        private synchronized void setReady(boolean ready) {
            this.ready = ready;
        }


        public void surfaceCreated(SurfaceHolder holder) {
            setReady(true);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            setReady(false);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }


    /**
     * openCamera fires onCameraOpening and then onPreviewStarted. releaseCamera fires
     * onPreviewStopping and then onCameraClosed. switchCamera wraps one release and one open
     * between onSwitchingCamera and onCameraSwitched.
     */
    public interface CameraListener {
        void onCameraOpening();

        void onSwitchingCamera(CameraMediaSource mediaSource);

        void onCameraSwitched(CameraMediaSource mediaSource, Camera camera);

        void onCameraClosed();

        void onPreviewStopping(CameraMediaSource mediaSource);

        void onPreviewStarted(CameraMediaSource mediaSource, Camera camera);
    }

}
