/*
 * Adds Parcelable transport to the generic service result for presence calls. The parcel holds
 * just the code and then the message.
 */
package st.jibe.sdk.client.presence;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.JibeServiceResult;

/**
 * Result of a presence call: a code (0 success, else an error or the presence server's status
 * code) and a message.
 */
public class PresenceServiceResult extends JibeServiceResult {

    public PresenceServiceResult(int code) {
        // A bare null is unambiguous here, because only one two-argument constructor exists.
        this(code, null);
    }

    public PresenceServiceResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Reads in writeToParcel's order: the int code first, then the message.
     */
    private PresenceServiceResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<PresenceServiceResult> CREATOR = new Parcelable.Creator<PresenceServiceResult>() {
        @Override
        public PresenceServiceResult createFromParcel(Parcel in) {
            return new PresenceServiceResult(in);
        }

        @Override
        public PresenceServiceResult[] newArray(int size) {
            return new PresenceServiceResult[size];
        }
    };
}
