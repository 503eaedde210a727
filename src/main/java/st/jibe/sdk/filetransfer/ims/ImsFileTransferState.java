/*
 * Holds one IMS file transfer: fixed facts about the file and its direction, mutable progress and
 * flags, and the current session. The public constructor takes a live session, and setSession
 * copies the transfer id and remote user from it. The package-private constructor, used only by
 * ImsFileTransferDatabase, rebuilds a state from a row with no session and sets those ids from the
 * stored values. Only the fields that insert and update write survive a restart.
 */
package st.jibe.sdk.filetransfer.ims;

import com.brasavik.rcs.core.ims.service.sharing.transfer.ContentSharingTransferSession;

import st.jibe.sdk.client.filetransfer.FileTransferServiceType;
import st.jibe.sdk.client.filetransfer.FileTransferState;

/**
 * The state of one IMS file transfer: the file, the progress, the session it runs on (none while
 * paused or after a restart) and what is needed to resume it. Uncompleted transfers are kept in
 * ImsFileTransferDatabase.
 */
public class ImsFileTransferState extends FileTransferState {

    /**
     * 0 until insert, then the row id (-1 if the insert failed), and 0 again after delete.
     */
    private long dbId;
    /**
     * Also serves as the transfer id returned by getTransferId.
     */
    private final long sessionId;
    private final long associatedGroupSessionId;
    private ContentSharingTransferSession session;
    /**
     * Not final because setSession and the database constructor both overwrite them.
     */
    private String fileTransferId;
    private String remoteUserId;
    private final String url;
    private final String filename;
    private final long fileSize;
    private final String contentType;
    private final FileTransferServiceType serviceType;
    private final ImsFileTransferRole role;
    private long progress;
    /**
     * offset and resume are never written to the database, so a restored state starts at offset 0
     * with resume false.
     */
    private long offset;
    private boolean resume;
    /**
     * completed, the canceled flags and the listener are not persisted either.
     */
    private boolean completed;
    private boolean canceled;
    private boolean canceledByRemote;
    private FileTransferSessionListener listener;

    /**
     * @param sessionId the SDK id of the transfer
     * @param associatedGroupSessionId the group chat the transfer belongs to, 0 or less for none
     * @param url where the file is read from (sender) or written to (receiver)
     */
    public ImsFileTransferState(long sessionId, long associatedGroupSessionId,
                                ContentSharingTransferSession session, String url, String filename,
                                long fileSize, String contentType, FileTransferServiceType serviceType,
                                ImsFileTransferRole role) {
        this.sessionId = sessionId;
        this.associatedGroupSessionId = associatedGroupSessionId;
        this.url = url;
        this.filename = filename;
        this.fileSize = fileSize;
        this.contentType = contentType;
        this.serviceType = serviceType;
        this.role = role;
        // With a non-null session this already fills fileTransferId and remoteUserId.
        setSession(session);
    }

    /**
     * A transfer read back from the database, without a session.
     */
    ImsFileTransferState(long dbId, long sessionId, long associatedGroupSessionId,
                         String fileTransferId, String remoteUserId, String url, String filename,
                         long fileSize, String contentType, FileTransferServiceType serviceType,
                         ImsFileTransferRole role, long progress) {
        this(sessionId, associatedGroupSessionId, null, url, filename, fileSize, contentType,
                serviceType, role);
        // Done after the delegating call, where the null session set no ids, so the stored values
        // are the ones kept.
        this.dbId = dbId;
        this.fileTransferId = fileTransferId;
        this.remoteUserId = remoteUserId;
        this.progress = progress;
    }

    public final long getDbId() {
        return dbId;
    }

    /**
     * Package-private so that only ImsFileTransferDatabase assigns it.
     */
    final void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public final long getSessionId() {
        return sessionId;
    }

    @Override
    public final long getTransferId() {
        return sessionId;
    }

    /**
     * @return the transfer id both sides know the file by, which a resumed session carries again
     */
    public final String getFileTransferId() {
        return fileTransferId;
    }

    public final long getAssociatedGroupSessionId() {
        return associatedGroupSessionId;
    }

    public final ContentSharingTransferSession getSession() {
        return session;
    }

    /**
     * A new session takes over the transfer id and the remote user of the transfer.
     */
    public final void setSession(ContentSharingTransferSession session) {
        // A null session clears the reference but keeps the ids of the previous session, so they
        // remain for a resume and for the stored row.
        this.session = session;
        if (session != null) {
            fileTransferId = session.c().h();
            remoteUserId = session.U();
        }
    }

    public final String getRemoteUserId() {
        return remoteUserId;
    }

    public final String getUrl() {
        return url;
    }

    public final String getFilename() {
        return filename;
    }

    @Override
    public final long getFileSize() {
        return fileSize;
    }

    public final String getContentType() {
        return contentType;
    }

    public final FileTransferServiceType getServiceType() {
        return serviceType;
    }

    public final boolean isImageSharing() {
        // False for any other type, including a null service type.
        return serviceType == FileTransferServiceType.IMAGE_SHARE;
    }

    public final ImsFileTransferRole getRole() {
        return role;
    }

    @Override
    public final long getProgress() {
        return progress;
    }

    public final void setProgress(long progress) {
        this.progress = progress;
    }

    public final long getOffset() {
        return offset;
    }

    public final void setOffset(long offset) {
        this.offset = offset;
    }

    public final boolean isResume() {
        return resume;
    }

    public final void setResume(boolean resume) {
        this.resume = resume;
    }

    @Override
    public final boolean isCompleted() {
        return completed;
    }

    public final void setComplete(boolean completed) {
        this.completed = completed;
    }

    @Override
    public final boolean isCanceled() {
        return canceled;
    }

    public final void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public final boolean isCanceledByRemote() {
        return canceledByRemote;
    }

    public final void setCanceledByRemote(boolean canceledByRemote) {
        this.canceledByRemote = canceledByRemote;
    }

    public final FileTransferSessionListener getListener() {
        return listener;
    }

    public final void setListener(FileTransferSessionListener listener) {
        this.listener = listener;
    }
}
