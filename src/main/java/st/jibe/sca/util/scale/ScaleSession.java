package st.jibe.sca.util.scale;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;

/**
 * Adapter for video scale task.
 * Provides listener-based access to task execution.
 */
public final class ScaleSession {
    /**
     * Listener for the scale session.
     */
    public interface ScaleSessionListener {
        /**
         * Notifies the listener about the scaling start.
         * @param item the {@link FileTransferItem} related to the scaling process.
         */
        void onScaleStarted(FileTransferItem item);

        /**
         * Notifies the listener about the scaling progress.
         * @param item the {@link FileTransferItem} related to the scaling process.
         */
        void onScaleProgress(FileTransferItem item);

        /**
         * Notifies the listener about the scaling cancel operation.
         * @param item the {@link FileTransferItem} related to the scaling process.
         */
        void onScaleCanceled(FileTransferItem item);

        /**
         * Notifies the listener about the scaling error.
         * @param item the {@link FileTransferItem} related to the scaling process.
         */
        void onScaleFailed(FileTransferItem item);

        /**
         * Notifies the listener about the scaling finish.
         * @param item the {@link FileTransferItem} related to the scaling process.
         */
        void onScaleFinished(FileTransferItem item);
    }

    /**
     * Live sessions keyed by item id; a session is present from onStart until it is cancelled,
     * fails or finishes.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Long, ScaleSession> sessions = Collections.synchronizedMap(
            new HashMap<Long, ScaleSession>());

    private FileTransferItem item;

    private VideoScaleTask task;

    private ScaleSessionListener listener;

    private VideoScaleTask.ScaleTaskListener taskListener = new VideoScaleTask.ScaleTaskListener() {
        @Override
        public void onStart() {
            // The session is registered only once the task starts, not when it is created.
            sessions.put(item.getId(), ScaleSession.this);

            // The item's state is changed before listeners are called, so they see the new state.
            item.setState(15);
            listener.onScaleStarted(item);
        }

        @Override
        public void onCancel() {
            item.setState(9);
            // Every terminal callback removes the session, so hasSession is false once the
            // listener is notified.
            sessions.remove(item.getId());
            listener.onScaleCanceled(item);
        }

        @Override
        public void onFailure() {
            item.setState(4);
            sessions.remove(item.getId());
            listener.onScaleFailed(item);
        }

        @Override
        public void onSuccess() {
            item.setState(16);
            sessions.remove(item.getId());
            listener.onScaleFinished(item);
        }

        @Override
        public void onProgress(final int progress) {
            item.setAckProgress(progress);
            listener.onScaleProgress(item);
        }
    };

    /**
     * Creates scale session for the given item and listener.
     * @param context the {@link Context} object.
     * @param item the item for scaling.
     * @param request the scale request.
     * @param listener the callback.
     */
    public ScaleSession(final Context context, final FileTransferItem item, final TranscodeRequest request,
            final ScaleSessionListener listener) {
        item.getFilePath();
        // taskListener is an instance field initialised before the constructor body runs, so it is
        // non-null here.
        VideoScaleTask task = new VideoScaleTask(context, request, taskListener);
        this.init(item, task, listener);
    }

    private void init(final FileTransferItem item, final VideoScaleTask task, final ScaleSessionListener listener) {
        // VideoScaleTask already rejects a null task listener; this check covers the session
        // listener.
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }

        this.item = item;
        this.listener = listener;
        this.task = task;
    }

    /**
     * Starts scaling.
     */
    public void start() {
        task.execute();
    }

    /**
     * Cancels the video scaling.
     */
    public void cancel() {
        // Interrupts a running doInBackground; the task's onCancelled then asks the transcoder to
        // stop.
        task.cancel(true);
    }

    public static boolean hasSession(final long taskId) {
        return sessions.containsKey(taskId);
    }

    public static ScaleSession getSession(final long taskId) {
        return sessions.get(taskId);
    }
}
