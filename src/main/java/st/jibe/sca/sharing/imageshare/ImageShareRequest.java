/*
 * A FileTransferTask for one incoming image share that answers the request through the
 * ImageSharingService supplied by the manager, keyed by the item's session id. A
 * JibeServiceException on accept or reject is logged and sent to Analytics but not rethrown, so
 * the caller gets no sign that the answer failed.
 */
package st.jibe.sca.sharing.imageshare;

import android.content.Context;
import android.util.Log;

import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.sharing.FileTransferTask;
import st.jibe.sca.util.Analytics;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.imagesharing.ImageSharingService;

public final class ImageShareRequest extends FileTransferTask {
	
    private static final String TAG = FileTransferTask.class.getCanonicalName();
    
    /**
     * The same service instance that the manager connected in its constructor and disconnects in
     * destroy.
     */
    ImageSharingService service;

    public ImageShareRequest(Context context, FileTransferItem fti, ImageSharingService service) {
	super(context, fti);
	this.service = service;
    }

    @Override
    protected void acceptRequest(FileTransferItem item) {
	try {
	    service.acceptImageSharingRequest(item.getSessionId());
	} catch (JibeServiceException e) {
	    Log.e(TAG, "Jibe service exception while accepting image share.");
	    Analytics.logException(e);
	}
    }

    @Override
    protected void rejectRequest(FileTransferItem item) {
	try {
	    service.rejectImageSharingRequest(item.getSessionId());
	} catch (JibeServiceException e) {
	    Log.e(TAG, "Jibe service exception while rejecting image share.");
	    Analytics.logException(e);
	}
    }

}
