/*
 * Result of a file transfer call, extending JibeServiceResult and setting its inherited code and
 * message fields directly. It parcels those two first and then its own fields, and the protected
 * Parcel constructor reads them back in that order through this class's CREATOR. The four-argument
 * constructor leaves the message id null.
 */
package st.jibe.sdk.client.filetransfer;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.JibeServiceResult;

/**
 * Result of a file transfer call: the transfer's session id, the remote user and, where the
 * transfer has one, its message id.
 */
public class FileTransferServiceResult extends JibeServiceResult {

    private long sessionId;
    private String contact;
    private String messageId;

    public FileTransferServiceResult(long sessionId, String contact, int code, String message) {
        this(sessionId, contact, null, code, message);
    }

    public FileTransferServiceResult(long sessionId, String contact, String messageId, int code, String message) {
        this.sessionId = sessionId;
        this.contact = contact;
        this.messageId = messageId;
        this.code = code;
        this.message = message;
    }

    /**
     * Protected, so a subclass can extend the parcel format; it reads the inherited code and
     * message itself instead of through the superclass.
     */
    protected FileTransferServiceResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        sessionId = in.readLong();
        contact = in.readString();
        messageId = in.readString();
    }

    /**
     * Success is code 0 with the message "Success".
     */
    public static FileTransferServiceResult createSuccess(long sessionId, String contact) {
        // Example: createSuccess(7, contact) has session id 7, code 0, message Success and no
        // message id.
        return new FileTransferServiceResult(sessionId, contact, 0, "Success");
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getContact() {
        return contact;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * The order must match the Parcel constructor: code, message, session id, contact, message id.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeLong(sessionId);
        dest.writeString(contact);
        dest.writeString(messageId);
    }

    @Override
    public String toString() {
        // Appends the base class's own text after the transfer fields.
        return "Session ID: " + sessionId + ", contact: " + contact + ", message ID: " + messageId
                + ", result: " + super.toString();
    }

    /**
     * Declared here so unparceling through this type builds a FileTransferServiceResult through
     * the Parcel constructor above.
     */
    public static final Parcelable.Creator<FileTransferServiceResult> CREATOR = new Parcelable.Creator<FileTransferServiceResult>() {
        @Override
        public FileTransferServiceResult createFromParcel(Parcel in) {
            return new FileTransferServiceResult(in);
        }

        @Override
        public FileTransferServiceResult[] newArray(int size) {
            return new FileTransferServiceResult[size];
        }
    };
}
