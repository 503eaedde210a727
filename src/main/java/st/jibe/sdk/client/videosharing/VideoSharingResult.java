/*
 * Carries the outcome of a video-sharing call across Binder as a Parcelable: the result code and
 * message from JibeServiceResult plus a session id. CREATOR rebuilds instances through the Parcel
 * constructor, which calls readFromParcel and reads the fields in the order writeToParcel writes
 * them.
 */
package st.jibe.sdk.client.videosharing;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.JibeServiceResult;

public class VideoSharingResult extends JibeServiceResult {
    /**
     * Parcel needs this for typed reads, such as createFromParcel in the proxies; newArray only
     * allocates an array of nulls of the given size.
     */
    public static final Parcelable.Creator<VideoSharingResult> CREATOR = new Parcelable.Creator<VideoSharingResult>() {
        public final VideoSharingResult createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        public final VideoSharingResult[] newArray(int size) {
            return arrayOf(size);
        }

        private VideoSharingResult fromParcel(Parcel parcel) {
            return new VideoSharingResult(parcel);
        }

        private VideoSharingResult[] arrayOf(int size) {
            return new VideoSharingResult[size];
        }
    };
    public static final int ERROR_TO_MANY_SESSIONS = 101;
    /**
     * Stays 0 unless a constructor sets it or it is read from a parcel; the service's
     * setup-failure results also use 0.
     */
    private long sessionId = 0;

    public VideoSharingResult(long sessionId, int resultCode, String message) {
        this.sessionId = sessionId;
        this.code = resultCode;
        this.message = message;
    }

    /**
     * Used by CREATOR; the parcel must be positioned at a result written by writeToParcel.
     */
    public VideoSharingResult(Parcel parcel) {
        readFromParcel(parcel);
    }

    public VideoSharingResult(long sessionId, int resultCode) {
        this(sessionId, resultCode, null);
    }

    public long getSessionId() {
        return this.sessionId;
    }

    /**
     * The field order must stay code, message, sessionId. readFromParcel reads in that same
     * order, and the Binder stubs rely on it.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.code);
        parcel.writeString(this.message);
        parcel.writeLong(this.sessionId);
    }

    public void readFromParcel(Parcel parcel) {
        this.code = parcel.readInt();
        this.message = parcel.readString();
        this.sessionId = parcel.readLong();
    }

    /**
     * Only a named form of the three-argument constructor; nothing here checks that resultCode
     * differs from the success code 0.
     */
    public static VideoSharingResult createFailure(long sessionId, int resultCode, String message) {
        return new VideoSharingResult(sessionId, resultCode, message);
    }

    public static VideoSharingResult createSuccess(long sessionId) {
        return new VideoSharingResult(sessionId, 0, "Success");
    }
}
