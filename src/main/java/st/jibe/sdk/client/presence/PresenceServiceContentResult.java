/*
 * Extends the generic service result with the PresenceContent that a content call returns. Only
 * the content constructor fills the content; the code-only and message constructors leave it null.
 * The parcel holds code, message and content in that order.
 */
package st.jibe.sdk.client.presence;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.JibeServiceResult;

/**
 * Result of a presence content call, with the content on success.
 */
public class PresenceServiceContentResult extends JibeServiceResult {

    private PresenceContent content;

    public PresenceServiceContentResult(int code) {
        // The cast picks the String overload, because a bare null would match both two-argument
        // constructors and fail to compile.
        this(code, (String) null);
    }

    public PresenceServiceContentResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Leaves the message null; a content result carries no text.
     */
    public PresenceServiceContentResult(int code, PresenceContent content) {
        this.code = code;
        this.content = content;
    }

    private PresenceServiceContentResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        // Null content, as written for an error result, reads back as null.
        content = in.readParcelable(PresenceContent.class.getClassLoader());
    }

    public PresenceContent getContent() {
        return content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeParcelable(content, flags);
    }

    public static final Parcelable.Creator<PresenceServiceContentResult> CREATOR = new Parcelable.Creator<PresenceServiceContentResult>() {
        @Override
        public PresenceServiceContentResult createFromParcel(Parcel in) {
            return new PresenceServiceContentResult(in);
        }

        @Override
        public PresenceServiceContentResult[] newArray(int size) {
            return new PresenceServiceContentResult[size];
        }
    };
}
