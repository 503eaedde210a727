/*
 * Sends one shared file to an existing group chat session and reports the outcome for each
 * request. The constructor checks the group session id and keeps the name, callback and transfer
 * flags. execute() builds transfer info from the inherited file path, name and MIME type, sends it
 * through the CommunicationManager singleton, and lets the inherited handleResults process the
 * returned results before each one goes to the callback. A JibeServiceException stops the whole
 * send: it is logged to Analytics and onRejected() runs, with no callback for any request.
 */
package st.jibe.sca.sharing.group;

import android.content.Context;

import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.sharing.ShareCallback;
import st.jibe.sca.sharing.ShareResult;
import st.jibe.sca.sharing.ShareTask;
import st.jibe.sca.util.Analytics;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;

/**
 * Task for sharing file to group chat session.
 */
public final class GroupFileShareTask extends ShareTask {

	private long groupSessionId;
	private String sessionName;
	private ShareCallback callback;

    private int transferFlags;

	/**
	 * @param context
	 * @param groupSessionId The ID of the group session
	 * @param sessionName Name of the session
	 * @param result The result from Share helper
	 */
	public GroupFileShareTask(Context context, long groupSessionId, String sessionName, ShareHelperResult result,
                              ShareCallback callback, int transferFlags) {
		super(context, null, result, callback);
		// Only positive ids are accepted, so 0 or -5 throws here before any field is set.
		if (groupSessionId <= 0) {
			throw new IllegalArgumentException("Invalid group session ID: " + groupSessionId);
		}
		this.groupSessionId = groupSessionId;
		this.sessionName = sessionName;
		this.callback = callback;
        // The flags are passed through unchanged to sendFileToGroup.
        this.transferFlags = transferFlags;
	}

	@Override
	public final void execute() {
		try {
            ShareResult[] results = sendRequests();
			handleResults(results);
			// Without a callback, the results are still handled but are not reported.
			if (callback != null) {
                for (ShareResult r : results) {
                    int code = r.serviceResult.getCode();
                    // This local id comes from each service result and hides the field of the same
                    // name, so handleFailedSession and the callback get the id the service
                    // returned.
                    long groupSessionId = r.serviceResult.getSessionId();
                    long requestId = r.recordId;

                    // A code of 0 means the session was started
                    if (code == 0) {
			    		callback.onSessionStarted(this, requestId, groupSessionId);
			    	} else {
			    		handleFailedSession(groupSessionId);
			    		callback.onSessionFailed(this, requestId);
			    	}
                }
			}
		} catch (JibeServiceException e) {
			Analytics.logException(e);
			onRejected();
		}
	}
    
    private ShareResult[] sendRequests() throws JibeServiceException {
    	CommunicationManager cm = CommunicationManager.getInstance();
    	FileTransferInfo fti = createFileTransferInfo(getFilePath(), getFileName(), getMimeType());
    	return cm.sendFileToGroup(groupSessionId, sessionName, getSentFileName(), getContentUri(),
    			getOriginalFileUri(), fti, transferFlags);
    }
    
}
