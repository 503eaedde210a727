/*
 * Client calls for image sharing during a call. Each method checks the service connection, then
 * forwards to the engine's file transfer binder. The engine's FileTransferServiceResult is wrapped
 * in an ImageSharingServiceResult. A RemoteException from the binder goes through the failure
 * helper, which logs it and turns it into a JibeServiceException that keeps the cause.
 */
package st.jibe.sdk.client.imagesharing;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.IFileTransfer;

/**
 * Shares images during a call. The engine serves image shares through its file transfer binder,
 * so this client binds to IFileTransfer.
 */
public class ImageSharingService extends JibeService<IFileTransfer> {

    private static final String TAG = ImageSharingService.class.getCanonicalName();

    public ImageSharingService(Context context, JibeServiceListener listener) {
        super(IFileTransfer.class, context, listener);
    }

    public ImageSharingServiceResult sendImageSharingRequest(String contact, FileTransferInfo info)
            throws JibeServiceException {
        // Runs before any binder use in every method, so the interface is only touched after the
        // connection check.
        checkConnected();
        try {
            // Only sending has an image-specific binder call; it takes the contact and the image
            // described as a FileTransferInfo.
            return new ImageSharingServiceResult(getServiceInterface().sendImageSharingRequest(contact, info));
        } catch (RemoteException e) {
            throw failure("Error while sending image sharing request: ", e);
        }
    }

    public ImageSharingServiceResult acceptImageSharingRequest(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            // Accept, reject and cancel reuse the generic transfer calls, keyed by session id.
            return new ImageSharingServiceResult(getServiceInterface().acceptFileTransferRequest(sessionId));
        } catch (RemoteException e) {
            throw failure("Error while accepting image share: ", e);
        }
    }

    public ImageSharingServiceResult rejectImageSharingRequest(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            return new ImageSharingServiceResult(getServiceInterface().rejectFileTransferRequest(sessionId));
        } catch (RemoteException e) {
            throw failure("Error while rejecting image share: ", e);
        }
    }

    public ImageSharingServiceResult cancelImageSharing(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            return new ImageSharingServiceResult(getServiceInterface().cancelFileTransfer(sessionId));
        } catch (RemoteException e) {
            throw failure("Error while canceling image share: ", e);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw failure(...)" and the
     * compiler sees each method end. The message is the prefix followed by the remote exception's
     * text.
     */
    private static JibeServiceException failure(String message, RemoteException e) {
        Log.e(TAG, message + e.getMessage());
        return new JibeServiceException(message + e.getMessage(), e);
    }
}
