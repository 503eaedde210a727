/*
 * An immutable record that parse builds from an incoming chat message and that an incoming
 * transfer keeps. handlePushMessage reads the contact and the file's size and type, and download
 * reads the file's URL. parse fills in the sender and message id, and always passes null for the
 * remote instance.
 */
package st.jibe.sdk.filetransfer.http.message;

/**
 * A file sent over HTTP as its peer announces it in a chat message: who sent it, in which message,
 * from which of the peer's devices, and the file and its thumbnail on the content server.
 */
public class HttpFileTransferPushMessage {

    private final String contact;
    private final String messageId;
    /**
     * Always null when built by parse.
     */
    private final String remoteInstance;
    private final FileInfo fileInfo;
    private final FileInfo thumbnailInfo;

    public HttpFileTransferPushMessage(String contact, String messageId, String remoteInstance,
                                       FileInfo fileInfo, FileInfo thumbnailInfo) {
        this.contact = contact;
        this.messageId = messageId;
        this.remoteInstance = remoteInstance;
        this.fileInfo = fileInfo;
        this.thumbnailInfo = thumbnailInfo;
    }

    public String getContact() {
        return contact;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getRemoteInstance() {
        return remoteInstance;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * @return the thumbnail, or null when the message has none
     */
    public FileInfo getThumbnailInfo() {
        return thumbnailInfo;
    }
}
