/*
 * Holds a link and entity tag pair as a Parcelable value object whose equals and hashCode compare
 * both strings with null-safe checks. That makes it usable as a map key and lets a caller tell
 * whether a link still points at the same version of the content.
 */
package st.jibe.sdk.client.presence;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A link to presence content on the presence server, with the entity tag of the version linked.
 */
public class PresenceContentLink implements Parcelable {

    private String link;
    private String etag;

    public PresenceContentLink(String link, String etag) {
        this.link = link;
        this.etag = etag;
    }

    /**
     * Reads link and then etag, the order writeToParcel writes them.
     */
    private PresenceContentLink(Parcel in) {
        link = in.readString();
        etag = in.readString();
    }

    public String getLink() {
        return link;
    }

    public String getEtag() {
        return etag;
    }

    /**
     * Links are equal when link and entity tag are.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PresenceContentLink)) {
            return false;
        }
        PresenceContentLink other = (PresenceContentLink) o;
        // TextUtils.equals treats two nulls as equal, so two links that both have no entity tag
        // compare equal when their links match.
        return TextUtils.equals(link, other.link) && TextUtils.equals(etag, other.etag);
    }

    @Override
    public int hashCode() {
        // Follows equals: null fields add 0, so a link with only an etag of "a" hashes to
        // "a".hashCode(), and equal links always share a hash.
        return (link == null ? 0 : link.hashCode()) * 31 + (etag == null ? 0 : etag.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(link);
        dest.writeString(etag);
    }

    @Override
    public String toString() {
        return "Link: " + link + ", etag: " + etag;
    }

    public static final Parcelable.Creator<PresenceContentLink> CREATOR = new Parcelable.Creator<PresenceContentLink>() {
        @Override
        public PresenceContentLink createFromParcel(Parcel in) {
            return new PresenceContentLink(in);
        }

        @Override
        public PresenceContentLink[] newArray(int size) {
            return new PresenceContentLink[size];
        }
    };
}
