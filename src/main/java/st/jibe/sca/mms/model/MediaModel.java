/*
 * Holds one MMS part's URI, content type and sent name, and sorts the part into a kind by
 * content-type prefix; subclasses add how its data is read.
 */
package st.jibe.sca.mms.model;

import android.net.Uri;

/**
 * One part of an MMS as stored by the telephony provider: its URI (content://mms/part/ID), its
 * content type and the name it was sent with.
 */
public class MediaModel {

    protected final Uri uri;
    protected final String contentType;
    protected final String name;

    public MediaModel(Uri uri, String contentType, String name) {
        this.uri = uri;
        this.contentType = contentType;
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Builds a new MmsMessagePart on each call; that object picks its save folder from this
     * content type.
     */
    public MmsMessagePart getContentInfo() {
        return new MmsMessagePart(name, contentType);
    }

    public boolean isImage() {
        return contentType != null && contentType.startsWith("image/");
    }

    public boolean isVideo() {
        return contentType != null && contentType.startsWith("video/");
    }

    public boolean isAudio() {
        return contentType != null && contentType.startsWith("audio/");
    }

    /**
     * The vCard types are compared ignoring case, while the image, video, audio and text prefixes
     * are case-sensitive.
     */
    public boolean isVCard() {
        return contentType != null
                && (contentType.equalsIgnoreCase("text/x-vcard") || contentType.equalsIgnoreCase("text/vcard"));
    }

    public boolean isText() {
        // Leaving out vCards keeps a contact from counting as message text: "text/plain" is text,
        // "text/vcard" is not.
        return contentType != null && contentType.startsWith("text/") && !isVCard();
    }
}
