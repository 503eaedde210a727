/*
 * Sends one file to a single user over the file transfer service and reports how it went. execute,
 * normally run on the shared share executor through start, builds the transfer info from the
 * file's path, display name and MIME type, then asks CommunicationManager for the session. The
 * ShareResult goes first to handleResults for logging and then to reportResult for the callback; a
 * JibeServiceException goes to onRejected instead.
 */
package st.jibe.sca.sharing;

import android.content.Context;
import android.util.Log;

import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.util.Analytics;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;

/**
 * Sends a file to one user over joyn: starts the transfer session and stores its history record.
 */
public final class InitializeJoynFileTransferTask extends ShareTask {

    private static final String TAG = InitializeJoynFileTransferTask.class.getCanonicalName();

    public InitializeJoynFileTransferTask(Context context, String userId, ShareHelperResult result,
                                          ShareCallback callback) {
        super(context, userId, result, callback);
    }

    @Override
    public void execute() {
        FileTransferInfo info = createFileTransferInfo(getFilePath(), getFileName(), getMimeType());
        try {
            ShareResult result = CommunicationManager.getInstance().sendFileTransfer(getUserId(),
                    getSentFileName(), getContentUri(), getOriginalFileUri(), info);
            handleResults(new ShareResult[] { result });
            reportResult(result);
        } catch (JibeServiceException e) {
            Log.e(TAG, "Failed to send " + getFilePath() + " to " + getUserId(), e);
            Analytics.logException(e);
            onRejected();
        }
    }
}
