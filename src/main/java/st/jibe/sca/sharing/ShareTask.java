/*
 * Holds what every share sends with and the path a send takes. onAccepted queues execute on one
 * static single-thread executor shared by all subclasses, while onRejected reports -1 to the
 * callback. A subclass's execute builds transfer info with createFileTransferInfo and sends. It
 * then passes each ShareResult to handleResults for logging and to reportResult, which picks
 * onSessionStarted or onSessionFailed.
 */
package st.jibe.sca.sharing;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.jibe.sca.R;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.FileUtils;
import st.jibe.sca.util.MimeUtils;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;

/**
 * Sends a file the user picked (a share helper result) to one user or to a group. The sending,
 * which subclasses supply in execute, runs off the main thread, one task after another so that
 * files go out in the order they were picked. The callback hears which sessions started.
 */
public abstract class ShareTask extends FileTransferStarter {

    private static final String TAG = ShareTask.class.getCanonicalName();

    /**
     * One thread for every share task, so queued work runs strictly in submission order;
     * SendImageShareTask relies on this so that its preview is scaled before its execute runs.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final String userId;
    private final ShareHelperResult result;
    private final ShareCallback callback;

    /**
     * @param userId the recipient, or null for a group
     */
    protected ShareTask(Context context, String userId, ShareHelperResult result, ShareCallback callback) {
        // result must not be null, since its path is read here; the MIME type is derived from that
        // path once and kept for the task's life.
        super(context, result.getFilePath(), MimeUtils.getMimeTypeForPath(result.getFilePath()));
        this.userId = userId;
        this.result = result;
        this.callback = callback;
    }

    /**
     * Sends the file: asks the service for the sessions and hands their results to the callback.
     * Runs on the calling thread.
     */
    public abstract void execute();

    /**
     * Sends the file in the background, without further checks.
     */
    public final void start() {
        runInOrder(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    /**
     * Runs the work off the main thread, after the work of earlier share tasks.
     */
    protected static void runInOrder(Runnable work) {
        EXECUTOR.execute(work);
    }

    @Override
    public long getFileSize() {
        return FileUtils.getFileSize(getFilePath());
    }

    /**
     * Checks the file size, asking the user when it is large; the file is sent once that is done.
     */
    @Override
    public void onTransferStart() {
        validateFileSize();
    }

    @Override
    public final void onAccepted() {
        // start only queues execute, so this returns at once and the callback hears the outcome
        // later, on the executor thread.
        start();
    }

    /**
     * The file is not sent: too large, or the user declined.
     */
    @Override
    public final void onRejected() {
        // -1 tells the callback that no history record exists for this file; no toast is shown on
        // this path, unlike a failed session in reportResult.
        if (callback != null) {
            callback.onSessionFailed(this, -1L);
        }
    }

    /**
     * A size warning cannot be shown to the user now, so the file is not sent without consent.
     */
    @Override
    protected void onDialogAction(DialogType dialogType) {
        Log.w(TAG, "Cannot ask about " + getFilePath() + " (" + dialogType + "), not sending it");
        onRejected();
    }

    protected final String getUserId() {
        return userId;
    }

    protected final String getFileName() {
        return AppUtils.getFileDisplayName(getFilePath());
    }

    /** @return the name the file is sent under: the service names the file after its path */
    protected final String getSentFileName() {
        // The last path segment, so /sdcard/DCIM/a.jpg is sent as a.jpg, which need not match the
        // display name from getFileName.
        return new File(getFilePath()).getName();
    }

    protected final Uri getContentUri() {
        return result.getContentUri();
    }

    protected final Uri getOriginalFileUri() {
        String originalPath = result.getOriginalFilePath();
        // A share with no original path yields null, which is handed on to the send as it is.
        return originalPath == null ? null : Uri.fromFile(new File(originalPath));
    }

    protected final byte[] getPreviewData() {
        return result.getPreviewData();
    }

    private String getPreviewContentType() {
        return result.getPreviewContentType();
    }

    /**
     * @param name the display name of the file; the service names the file after its path
     * @return the transfer info of the file, with the share's preview when it has one
     */
    protected final FileTransferInfo createFileTransferInfo(String path, String name, String mimeType) {
        byte[] preview = getPreviewData();
        // With preview bytes the info carries them and the share's own preview content type;
        // otherwise it is built without any preview.
        return preview != null
                ? new FileTransferInfo(FileTransferServiceType.FILE_TRANSFER, path, mimeType, preview,
                        getPreviewContentType())
                : new FileTransferInfo(FileTransferServiceType.FILE_TRANSFER, path, mimeType);
    }

    /**
     * Records the outcome of the requests.
     */
    protected void handleResults(ShareResult[] results) {
        for (ShareResult r : results) {
            // A negative id means the send could not store its record; the analytics below still
            // go by the service's answer alone.
            if (r.recordId < 0) {
                Log.e(TAG, "No history record stored for the transfer of " + getFilePath());
            }
            // A null service answer counts as a failure, the same as an answer that did not
            // succeed.
            if (r.serviceResult != null && r.serviceResult.succeeded()) {
                Analytics.logEvent("messaging_file_transfer_started");
            } else {
                Analytics.logErrorMessage("Failed to start file transfer");
            }
        }
    }

    /**
     * Tells the user that a session could not be started.
     */
    protected void handleFailedSession(long sessionId) {
        Log.w(TAG, "File transfer session " + sessionId + " failed to start for " + getFilePath());
        showToast(R.string.file_transfer_failed);
    }

    /**
     * Hands one request's result to the callback, as started or failed.
     */
    protected final void reportResult(ShareResult r) {
        // Same success test as handleResults, so a result logged as started is always reported to
        // the callback as started.
        if (r.serviceResult != null && r.serviceResult.succeeded()) {
            if (callback != null) {
                callback.onSessionStarted(this, r.recordId, r.serviceResult.getSessionId());
            }
        } else {
            // Without a service answer there is no session id, so -1 is logged; the toast is still
            // shown before the callback hears of the failure.
            handleFailedSession(r.serviceResult == null ? -1L : r.serviceResult.getSessionId());
            if (callback != null) {
                callback.onSessionFailed(this, r.recordId);
            }
        }
    }
}
