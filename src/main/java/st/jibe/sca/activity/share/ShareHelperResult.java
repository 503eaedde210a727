/*
 * Carries what the share flow has prepared for sending: paths, content and contact URIs, optional
 * preview bytes, a media type and an optional file-transfer id. Factories fill it from a forwarded
 * FileTransferItem or from contact data, and as a Parcelable it travels in intents under
 * EXTRA_SHARE_DATA. writeToParcel and readFromParcel must keep the same field order. The media
 * type is not written to the parcel; it is recomputed from originalFilePath when read back.
 */
package st.jibe.sca.activity.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;
import st.jibe.sca.share.MediaType;

public class ShareHelperResult implements Parcelable {
    /**
     * The key under which instances are put into intents and read back by fromIntent.
     */
    public static final String EXTRA_SHARE_DATA = "jibe.intent.extra.share.data";

    private String filePath;
    private String originalFilePath;
    private boolean disposable;
    private Uri contentUri;
    private Uri contactLookupUri;
    private byte[] previewData;
    private String previewContentType;
    private boolean scalingRequired;
    private MediaType type;

    /**
     * -1 means the result was not forwarded from an existing transfer; getSendPath depends on this
     * sentinel.
     */
    private long fileTransferId = -1;

    public static ShareHelperResult fromIntent(Intent intent) {
        // Returns null when the intent has no extra under this key.
        return intent.getParcelableExtra(EXTRA_SHARE_DATA);
    }

    public static ShareHelperResult fromFileTransferItem(FileTransferItem item) {
        ShareHelperResult result = new ShareHelperResult();

        // The item's MIME type and path fill the two path fields, and its local URI goes into the
        // contact lookup field. fileTransferId stays -1 until a caller sets it.
        result.setType(item.getMediaType());
        result.setFilePath(item.getMimeType());
        result.setOriginalFilePath(item.getFilePath());
        result.setContentUri(item.getContentUri());
        result.setContactLookupUri(item.getLocalUri());
        return result;
    }

    public static ShareHelperResult createContactShareData(Uri contactLookup, String dataType, byte[] previewData) {
        ShareHelperResult result = new ShareHelperResult();
        result.setContactLookupUri(contactLookup);
        // The data type fills both path fields, and the preview type is set only when preview
        // bytes are given.
        result.setFilePath(dataType);
        result.setOriginalFilePath(dataType);
        if (previewData != null) {
            result.setPreviewData(previewData);
            result.setPreviewContentType("image/jpeg");
        }
        // Set here, but after a trip through a parcel the type is recomputed from
        // originalFilePath, which in this case holds the data type.
        result.setType(MediaType.CONTACT);
        return result;
    }

    public long getFileTransferId() {
        return fileTransferId;
    }

    public void setFileTransferId(long fileTransferId) {
        this.fileTransferId = fileTransferId;
    }

    /** The file to send: a forwarded file's real path, since its filePath holds its MIME type. */
    public String getSendPath() {
        // Example: with fileTransferId 42 this returns originalFilePath, and with the default of
        // -1 it returns filePath.
        return fileTransferId != -1 ? originalFilePath : filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
    }

    public boolean isDisposable() {
        return disposable;
    }

    public void setDisposable(boolean disposable) {
        this.disposable = disposable;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public MediaType getType()
    {
        return type;
    }

    public void setType(MediaType type)
    {
        this.type = type;
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    public Uri getContactLookupUri() {
        return contactLookupUri;
    }

    public void setContactLookupUri(Uri contactLookupUri) {
        this.contactLookupUri = contactLookupUri;
    }

    public byte[] getPreviewData() {
        return previewData;
    }

    public void setPreviewData(byte[] previewData) {
        this.previewData = previewData;
    }

    public String getPreviewContentType() {
        return previewContentType;
    }

    public void setPreviewContentType(String previewContentType) {
        this.previewContentType = previewContentType;
    }

    public boolean isScalingRequired() {
        return scalingRequired;
    }

    public void setScalingRequired(boolean scalingRequired) {
        this.scalingRequired = scalingRequired;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(originalFilePath);
        // Booleans are written as 1 or 0 and read back by comparing with 1.
        dest.writeInt(disposable ? 1 : 0);
        dest.writeParcelable(contentUri, 0);
        dest.writeParcelable(contactLookupUri, 0);
        // a length of -1 marks missing preview data
        if (previewData != null) {
            // The explicit length lets readFromParcel allocate an array of exactly the size
            // readByteArray expects. The content type is written only together with the bytes.
            dest.writeInt(previewData.length);
            dest.writeByteArray(previewData);
            dest.writeString(previewContentType);
        } else {
            dest.writeInt(-1);
        }
        dest.writeInt(scalingRequired ? 1 : 0);
        dest.writeLong(fileTransferId);
    }

    private void readFromParcel(Parcel source) {
        filePath = source.readString();
        originalFilePath = source.readString();
        disposable = source.readInt() == 1;
        // Both URIs are read with this class's loader, in the same order they were written.
        contentUri = source.readParcelable(getClass().getClassLoader());
        contactLookupUri = source.readParcelable(getClass().getClassLoader());

        int previewDataSize = source.readInt();
        // When the length is -1, previewData and previewContentType keep their null defaults.
        if (previewDataSize != -1) {
            previewData = new byte[previewDataSize];
            source.readByteArray(previewData);
            previewContentType = source.readString();
        }

        scalingRequired = source.readInt() == 1;
        fileTransferId = source.readLong();
        // type is not in the parcel, so it is derived from the original path once the other fields
        // have been restored.
        type = MediaType.fromPath(originalFilePath);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(ShareHelperResult.class.getName());
        sb.append(" =\n{");
        sb.append("mFilePath: \"").append(filePath).append("\";\n");
        sb.append("mOriginalFilePath: \"").append(originalFilePath).append("\";\n");
        sb.append("mIsDisposable: ").append(disposable).append(";\n");
        sb.append("mContentUri: ").append(contentUri).append(";\n");
        sb.append("mContactLookupUri: ").append(contactLookupUri).append(";\n");
        // Only prints whether preview bytes exist, not their content.
        sb.append("mPreviewData: ").append(previewData != null).append(";\n");
        sb.append("mPreviewContentType: ").append(previewContentType).append(";\n");
        sb.append("mScale: ").append(scalingRequired);
        sb.append("mType: ").append(type).append(";");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Parcelable requires this; createFromParcel delegates to the private constructor, which reads
     * the fields.
     */
    public static final Parcelable.Creator<ShareHelperResult> CREATOR = new Parcelable.Creator<ShareHelperResult>() {
        @Override
        public ShareHelperResult createFromParcel(Parcel source) {
            return new ShareHelperResult(source);
        }

        @Override
        public ShareHelperResult[] newArray(int size) {
            return new ShareHelperResult[size];
        }
    };
    
    /**
     * An empty result that the factories and callers fill through setters; fileTransferId starts
     * at -1.
     */
    public ShareHelperResult() {
    }

    private ShareHelperResult(Parcel source) {
        readFromParcel(source);
    }
}
