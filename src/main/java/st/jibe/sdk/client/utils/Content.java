/*
 * Carries a MIME type and a byte array between processes as a Parcelable. The type and then the
 * bytes are written in the order that the private Parcel constructor reads them.
 */
package st.jibe.sdk.client.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A piece of binary content with its MIME type, such as the preview image of a location or file.
 */
public class Content implements Parcelable {

    private String contentType;
    private byte[] content;

    public Content(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    private Content(Parcel in) {
        contentType = in.readString();
        // createByteArray reads back the array that writeByteArray wrote, giving null when null
        // was written.
        content = in.createByteArray();
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contentType);
        dest.writeByteArray(content);
    }

    @Override
    public String toString() {
        // Reports only the length, never the bytes: a 2048-byte array prints "length: 2048" and a
        // null array prints "length: 0".
        return "Content type: " + contentType + ", length: " + (content == null ? 0 : content.length);
    }

    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
}
