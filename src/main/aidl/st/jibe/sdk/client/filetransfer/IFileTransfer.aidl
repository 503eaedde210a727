package st.jibe.sdk.client.filetransfer;

import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.filetransfer.FileTransferServiceResult;
import st.jibe.sdk.client.filetransfer.FileTransferState;

/**
 * The engine's file transfers and image shares, as the client FileTransferService and
 * ImageSharingService reach them. Sessions are the transfer ids the results carry.
 */
interface IFileTransfer {
    FileTransferServiceResult sendFileTransferRequest(String contact, in FileTransferInfo fileTransferInfo);

    FileTransferServiceResult[] sendGroupFileTransferRequest(long sessionId, in FileTransferInfo fileTransferInfo);

    FileTransferServiceResult sendImageSharingRequest(String contact, in FileTransferInfo imageSharingInfo);

    FileTransferServiceResult acceptFileTransferRequest(long sessionId);

    FileTransferServiceResult rejectFileTransferRequest(long sessionId);

    FileTransferServiceResult cancelFileTransfer(long sessionId);

    FileTransferServiceResult pauseFileTransfer(long sessionId);

    FileTransferServiceResult resumeFileTransfer(long sessionId);

    FileTransferServiceResult deleteFileTransfer(long sessionId);

    FileTransferState getFileTransferState(long sessionId);

    boolean isResumeable(long sessionId);

    long[] getResumeableSessions();

    long[] getActiveFileTransferSessions();

    long[] getActiveImageSharingSessions();

    String getFileTransferOption(String option);

    FileTransferServiceResult setFileTransferOption(String option, String value);
}
