/*
 * Forwards file transfer requests from a client to the engine's IFileTransfer interface. Every
 * method follows one pattern: checkConnected, then one remote call whose result is passed back
 * unchanged, with failure logging and wrapping any RemoteException. Outgoing transfers start from
 * a contact or a group chat session, and later calls such as accept, reject, cancel, resume and
 * delete name the transfer by its session id.
 */
package st.jibe.sdk.client.filetransfer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import st.jibe.sdk.client.JibeService;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;

/**
 * Client wrapper around IFileTransfer for file transfers. Every call fails with
 * JibeServiceException when the service is not connected or the binder call fails.
 */
public class FileTransferService extends JibeService<IFileTransfer> {

    private static final String TAG = FileTransferService.class.getCanonicalName();

    public FileTransferService(Context context, JibeServiceListener listener) {
        super(IFileTransfer.class, context, listener);
    }

    public FileTransferServiceResult sendFileTransferRequest(String contact, FileTransferInfo info)
            throws JibeServiceException {
        // Runs outside the try, so only a RemoteException from the remote call passes through
        // failure.
        checkConnected();
        try {
            // The engine's result is returned as is; its code and message tell the outcome, with
            // code 0 meaning success as in createSuccess.
            return getServiceInterface().sendFileTransferRequest(contact, info);
        } catch (RemoteException e) {
            throw failure("Error while sending file transfer request: ", e);
        }
    }

    /**
     * Sends the file to every active member of the group chat session.
     *
     * @return one result per member
     */
    public FileTransferServiceResult[] sendGroupFileTransferRequest(long sessionId, FileTransferInfo info)
            throws JibeServiceException {
        checkConnected();
        try {
            // Each entry carries its own session id, contact and code, so callers check them one
            // by one.
            return getServiceInterface().sendGroupFileTransferRequest(sessionId, info);
        } catch (RemoteException e) {
            throw failure("Error while sending group file transfer request: ", e);
        }
    }

    /**
     * @return the value of the option, such as the directory received files of a kind go to
     */
    public String getFileTransferOption(FileTransferOption option) throws JibeServiceException {
        checkConnected();
        try {
            // Crosses as the constant's name, so the engine matches options by name rather than
            // ordinal.
            return getServiceInterface().getFileTransferOption(option.name());
        } catch (RemoteException e) {
            throw failure("Error while reading file transfer option: ", e);
        }
    }

    public FileTransferServiceResult acceptFileTransferRequest(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            // Accepting, rejecting, canceling, resuming and deleting all take the session id
            // returned in an earlier result or event.
            return getServiceInterface().acceptFileTransferRequest(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while accepting file transfer: ", e);
        }
    }

    public FileTransferServiceResult rejectFileTransferRequest(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().rejectFileTransferRequest(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while rejecting file transfer: ", e);
        }
    }

    public FileTransferServiceResult cancelFileTransfer(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().cancelFileTransfer(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while canceling file transfer: ", e);
        }
    }

    public FileTransferServiceResult resumeFileTransfer(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().resumeFileTransfer(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while resuming file transfer: ", e);
        }
    }

    public FileTransferServiceResult deleteFileTransfer(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            return getServiceInterface().deleteFileTransfer(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while deleting file transfer: ", e);
        }
    }

    public boolean isResumeable(long sessionId) throws JibeServiceException {
        checkConnected();
        try {
            // Answers from the engine; nothing is cached here, so each call is a remote round
            // trip.
            return getServiceInterface().isResumeable(sessionId);
        } catch (RemoteException e) {
            throw failure("Error while checking file transfer resume: ", e);
        }
    }

    /**
     * Returns rather than throws, so callers write throw failure(...) and the compiler sees every
     * path end; the same text, the prefix plus the remote message, goes to the log and into the
     * exception, with the RemoteException as cause.
     */
    private static JibeServiceException failure(String message, RemoteException e) {
        Log.e(TAG, message + e.getMessage());
        return new JibeServiceException(message + e.getMessage(), e);
    }
}
