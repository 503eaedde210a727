/*
 * Carries a transfer's progress to clients as a Parcelable. Outside code can create one only by
 * subclassing, since the no-argument constructor is protected. CREATOR builds plain instances
 * whose private fields hold what the sender's getters returned.
 */
package st.jibe.sdk.client.filetransfer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a transfer as a client reads it: its id, the file size, the bytes transferred so
 * far and whether it completed or was canceled. The engine's provider subclasses it and answers
 * the getters from its live transfer; writeToParcel sends what the getters answer.
 */
public class FileTransferState implements Parcelable {

    private long transferId;
    private long fileSize;
    private long progress;
    private boolean completed;
    private boolean canceled;

    /**
     * Leaves every field at 0 or false; the fields are private, so a subclass supplies values only
     * by overriding the getters.
     */
    protected FileTransferState() {
    }

    /**
     * Reads in writeToParcel's order; the flags were written as 1 or 0.
     */
    private FileTransferState(Parcel in) {
        transferId = in.readLong();
        fileSize = in.readLong();
        progress = in.readLong();
        completed = in.readInt() != 0;
        canceled = in.readInt() != 0;
    }

    public long getTransferId() {
        return transferId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getProgress() {
        return progress;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value is read through its getter at the moment of writing, so a live transfer sends
        // a snapshot that does not change afterwards on the receiving side.
        dest.writeLong(getTransferId());
        dest.writeLong(getFileSize());
        dest.writeLong(getProgress());
        dest.writeInt(isCompleted() ? 1 : 0);
        dest.writeInt(isCanceled() ? 1 : 0);
    }

    public static final Parcelable.Creator<FileTransferState> CREATOR = new Parcelable.Creator<FileTransferState>() {
        @Override
        public FileTransferState createFromParcel(Parcel in) {
            return new FileTransferState(in);
        }

        @Override
        public FileTransferState[] newArray(int size) {
            return new FileTransferState[size];
        }
    };
}
