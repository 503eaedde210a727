/*
 * Describes a file to send and travels to the engine as a Parcelable. The service crosses as its
 * enum name and is restored with valueOf, so renaming a FileTransferServiceType constant breaks
 * reading parcels written under the old name. The preview and its content type may both be null.
 */
package st.jibe.sdk.client.filetransfer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What to send: the service, the file's path and content type, and an optional preview with its
 * content type.
 */
public class FileTransferInfo implements Parcelable {

    private FileTransferServiceType service;
    private String filePath;
    private String contentType;
    private byte[] previewData;
    private String previewContentType;

    public FileTransferInfo(FileTransferServiceType service, String filePath, String contentType) {
        // Passes null for both preview fields, the same state that createCopyWithoutPreview
        // produces.
        this(service, filePath, contentType, null, null);
    }

    public FileTransferInfo(FileTransferServiceType service, String filePath, String contentType,
            byte[] previewData, String previewContentType) {
        this.service = service;
        this.filePath = filePath;
        this.contentType = contentType;
        this.previewData = previewData;
        this.previewContentType = previewContentType;
    }

    private FileTransferInfo(Parcel in) {
        // valueOf throws for a name that no constant has, so both sides must know the same
        // constants.
        service = FileTransferServiceType.valueOf(in.readString());
        filePath = in.readString();
        contentType = in.readString();
        // A null array written by writeByteArray comes back as null here, so a transfer without a
        // preview keeps no preview.
        previewData = in.createByteArray();
        previewContentType = in.readString();
    }

    public FileTransferServiceType getService() {
        return service;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the stored array itself, so changes the caller makes show through in this object.
     */
    public byte[] getPreviewData() {
        return previewData;
    }

    public String getPreviewContentType() {
        return previewContentType;
    }

    /**
     * @return the same transfer without its preview
     */
    public FileTransferInfo createCopyWithoutPreview() {
        return new FileTransferInfo(service, filePath, contentType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // service must not be null here, since name() is called on it.
        dest.writeString(service.name());
        dest.writeString(filePath);
        dest.writeString(contentType);
        dest.writeByteArray(previewData);
        dest.writeString(previewContentType);
    }

    @Override
    public String toString() {
        // Shows only the preview's content type, or none when there is no preview data.
        return "Service: " + service + ", file: " + filePath + ", content type: " + contentType
                + ", preview: " + (previewData == null ? "none" : previewContentType);
    }

    public static final Parcelable.Creator<FileTransferInfo> CREATOR = new Parcelable.Creator<FileTransferInfo>() {
        @Override
        public FileTransferInfo createFromParcel(Parcel in) {
            return new FileTransferInfo(in);
        }

        @Override
        public FileTransferInfo[] newArray(int size) {
            return new FileTransferInfo[size];
        }
    };
}
