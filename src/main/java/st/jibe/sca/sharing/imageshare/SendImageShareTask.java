/*
 * Sends an image share to the other party of a call, with an optional scaled preview. The caller
 * creates the task through create, calls initialize and then start. initialize queues the scaling
 * on the same single-thread executor that start uses, so the preview is ready before execute reads
 * it. execute sends through CommunicationManager.sendImageShare and reports like any ShareTask.
 */
package st.jibe.sca.sharing.imageshare;

import android.content.Context;
import android.util.Log;

import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.sharing.ShareCallback;
import st.jibe.sca.sharing.ShareResult;
import st.jibe.sca.sharing.ShareTask;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.image.scaling.ImageScalingOptions;
import st.jibe.sca.util.image.scaling.ImageScalingTask;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.imagesharing.ImageSharingService;

/**
 * Shares an image with the user on the other end of a call: the image is scaled to a preview,
 * then offered through the image sharing service. The preview goes along only when the other end
 * shows it.
 */
public final class SendImageShareTask extends ShareTask {

    private static final String TAG = SendImageShareTask.class.getCanonicalName();

    private final ImageSharingService service;
    private final boolean showPreview;
    /**
     * Written on the calling thread in initialize and by the scaling on the executor, then read in
     * execute on the executor; volatile makes those writes visible across threads.
     */
    private volatile byte[] preview;

    private SendImageShareTask(Context context, ImageSharingService service, String userId,
                               boolean showPreview, ShareHelperResult result, ShareCallback callback) {
        super(context, userId, result, callback);
        this.service = service;
        this.showPreview = showPreview;
    }

    /**
     * @param showPreview whether the other end shows the preview of an image share
     */
    public static SendImageShareTask create(Context context, ImageSharingService service, String userId,
                                            boolean showPreview, ShareHelperResult result,
                                            ShareCallback callback) {
        return new SendImageShareTask(context, service, userId, showPreview, result, callback);
    }

    /**
     * Scales the image to its preview, off the main thread and before the share is sent. A
     * preview the share already has is kept.
     */
    public final void initialize() {
        preview = getPreviewData();
        // Scaling is queued only when the share brought no preview of its own; if the scaling
        // yields null, the share goes out without one.
        if (preview == null) {
            // The background work holds the application context rather than the passed one.
            final Context appContext = context.getApplicationContext();
            runInOrder(new Runnable() {
                @Override
                public void run() {
                    preview = ImageScalingTask.scale(appContext, new ImageScalingOptions(), getFilePath());
                }
            });
        }
    }

    @Override
    public void execute() {
        FileTransferInfo info = createInfo();
        try {
            ShareResult result = CommunicationManager.getInstance().sendImageShare(service, getUserId(),
                    showPreview, getSentFileName(), info);
            handleResults(new ShareResult[] { result });
            reportResult(result);
        } catch (JibeServiceException e) {
            Log.e(TAG, "Failed to share " + getFilePath() + " with " + getUserId(), e);
            Analytics.logException(e);
            onRejected();
        }
    }

    private FileTransferInfo createInfo() {
        // Read once into a local so the null check and the use see the same array; the preview is
        // always labelled image/jpeg here.
        byte[] data = preview;
        return data != null
                ? new FileTransferInfo(FileTransferServiceType.IMAGE_SHARE, getFilePath(), getMimeType(), data,
                        "image/jpeg")
                : new FileTransferInfo(FileTransferServiceType.IMAGE_SHARE, getFilePath(), getMimeType());
    }
}
