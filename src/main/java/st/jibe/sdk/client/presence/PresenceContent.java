/*
 * Carries one piece of presence content between processes as a Parcelable. writeToParcel and
 * readFromParcel move the same six fields in the same order, and CREATOR builds new instances
 * through the private Parcel constructor. An instance that already exists can be refilled in place
 * with readFromParcel. The public constructor never sets the document, so a locally built instance
 * has a null document until one is read from a parcel.
 */
package st.jibe.sdk.client.presence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A piece of presence content (such as the portrait icon): its URL and entity tag on the presence
 * server, the document it is stored as, its content type, description and data.
 */
public class PresenceContent implements Parcelable {

    private String url;
    private String etag;
    /**
     * Set only by readFromParcel; the public constructor leaves it null.
     */
    private String document;
    private String contentType;
    private String description;
    /**
     * The raw bytes of the content; a null array is written to and read from the parcel as null.
     */
    private byte[] data;

    public PresenceContent(String url, String etag, String contentType, String description, byte[] data) {
        this.url = url;
        this.etag = etag;
        this.contentType = contentType;
        this.description = description;
        this.data = data;
    }

    /**
     * Delegates to readFromParcel so that parcel decoding exists in only one place.
     */
    private PresenceContent(Parcel in) {
        readFromParcel(in);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEtag() {
        return etag;
    }

    public void setETag(String etag) {
        this.etag = etag;
    }

    /**
     * @return the document to store the content as, or null to store it under the user part of
     *         the URL
     */
    public String getDocument() {
        return document;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in readFromParcel; adding or moving a field in
        // one without the other shifts every later field.
        dest.writeString(url);
        dest.writeString(etag);
        dest.writeString(document);
        dest.writeString(contentType);
        dest.writeString(description);
        dest.writeByteArray(data);
    }

    /**
     * Reads the fields in writeToParcel's order; IPresence refreshes the caller's copy with it.
     */
    public void readFromParcel(Parcel in) {
        url = in.readString();
        etag = in.readString();
        document = in.readString();
        contentType = in.readString();
        description = in.readString();
        data = in.createByteArray();
    }

    @Override
    public String toString() {
        // Leaves out the description and data, so a large payload never ends up in a log line.
        return "URL: " + url + ", etag: " + etag + ", content type: " + contentType;
    }

    public static final Parcelable.Creator<PresenceContent> CREATOR = new Parcelable.Creator<PresenceContent>() {
        @Override
        public PresenceContent createFromParcel(Parcel in) {
            return new PresenceContent(in);
        }

        @Override
        public PresenceContent[] newArray(int size) {
            return new PresenceContent[size];
        }
    };
}
