package st.jibe.sca.util.scale;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import st.jibe.sca.util.AsyncTask;

/**
 * The task to scale the video.
 */
public class VideoScaleTask extends AsyncTask {

    /**
     * The transcoder reports this value only when the job is finished; polling stops when it is
     * reached.
     */
    private static final int PROGRESS_SUCCESS = 100;

    private static final String TAG = VideoScaleTask.class.getCanonicalName();

    /**
     * Time between progress polls, in milliseconds.
     */
    private static final long REFRESH_DELAY = 300;

    private final Context context;
    private Transcoder transcoder;

    private TranscodeRequest request;

    private ScaleTaskListener listener;

    /**
     * Creates scale task with default transcoder.
     * @param context the {@link Context} object.
     * @param request the scale request.
     * @param listener the task listener.
     */
    public VideoScaleTask(final Context context, final TranscodeRequest request, ScaleTaskListener listener) {
        this(context, new FfmpegTranscoder(context), request, listener);
    }

    private VideoScaleTask(final Context context, final Transcoder transcoder, final TranscodeRequest request,
            ScaleTaskListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }

        this.transcoder = transcoder;
        this.context = context;
        this.request = request;
        this.listener = listener;
    }

    public final void execute() {
        // Runs on the shared executor so that it does not queue behind other tasks on the serial
        // default.
        super.executeOnExecutor(AsyncTask.EXECUTOR, new String[0]);
    }

    @Override
    protected final void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected final Object doInBackground(Object[] os) {
        Boolean result = false;

        // do check before scaling to fail earlier
        try {
            if (!isCancelled()) {
                result = scaleVideo();
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception in the video scale task for " + request);
        }
        return result;
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();

        // The remote process is told to exit, then the service is unbound and stopped.
        this.transcoder.forceStop();
        this.transcoder.stop();

        listener.onCancel();
    }

    @Override
    protected final void onPostExecute(Object result) {
        onResult((Boolean)result);
    }

    @Override
    protected final void onProgressUpdate(Object[] obj) {
        onProgress((Integer[])obj);
    }

    private void onResult(Boolean result) {
        // Unbinds and stops the service before listeners are told the outcome.
        this.transcoder.stop();

        if (result) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }

    private void onProgress(Integer... values) {
        super.onProgressUpdate(values);

        int value = values[0];
        Log.d(TAG, "onProgressUpdate " + value);

        listener.onProgress(value);
    }

    private boolean scaleVideo() {

        Log.d(TAG, "Scaling video : " + request);
        boolean success = false;

        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager powerMgmt = ((PowerManager)context.getSystemService(Context.POWER_SERVICE));
            // A partial wake lock keeps the CPU running while the screen is off during the long
            // blocking transcode.
            wakeLock = powerMgmt.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();

            if (!isCancelled()) {
                success = this.transcoder.transcode(this.request);
                if (success) {
                    success = waitForProgress();
                }
            }

            // A cancel that comes during transcoding reports failure, even if progress reached
            // 100.
            if (isCancelled()) {
                success = false;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Scaling run exception.", t);
            success = false;
        } finally {
            // Released on every path, including exceptions, so that the lock never outlives the
            // task.
            if (wakeLock != null) { wakeLock.release(); }
            Log.d(TAG, "Video scale task is finished. for " + request);
        }
        return success;
    }

    private boolean waitForProgress() {
        int progress;
        boolean scaleSuccess = true;
        do {
            try {
                Thread.sleep(REFRESH_DELAY);
            } catch (InterruptedException e) {
                // ignored
            }
            progress = transcoder.getProgress();
            // -1 marks a failure and is not published as progress.
            final boolean isProgressValid = (progress >= 0);
            if (isProgressValid) {
                publishProgress(new Integer[]{Integer.valueOf(progress)});
            } else {
                Log.d(TAG, "progress is " + progress + ", not publishing");
            }
        } while (!(progress == PROGRESS_SUCCESS || progress == -1 || isCancelled()));

        if (progress == -1) {
            scaleSuccess = false;
        }
        return scaleSuccess;
    }

    /**
     * Listener for scale task.
     * Can notify that the task has started, made any progress, successfully finished,
     * failed or has been canceled.
     */
    public interface ScaleTaskListener {
        /**
         * Callback when task has started.
         */
        void onStart();

        /**
         * Callback when some progress was made.
         * @param progress progress value.
         */
        void onProgress(int progress);

        /**
         * Callback when task finished successfully.
         */
        void onSuccess();

        /**
         * Callback when task finished with an error.
         */
        void onFailure();

        /**
         * Callback when task was canceled.
         */
        void onCancel();
    }
}
