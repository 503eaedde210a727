/*
 * The result the location sharing service returns for a push. It holds the base code and message
 * plus the session, the contact and an optional message id, and crosses the binder in a fixed
 * parcel order.
 */
package st.jibe.sdk.client.locationsharing;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.JibeServiceResult;

/**
 * Result of a location share: the session id, the remote user and, for a share sent as a chat
 * message, the message id.
 */
public class LocationSharingResult extends JibeServiceResult {

    private long sessionId;
    private String contact;
    private String messageId;

    /**
     * For a share not sent as a chat message; the message id stays null.
     */
    public LocationSharingResult(long sessionId, String contact, int code, String message) {
        this(sessionId, contact, null, code, message);
    }

    /**
     * code and message are base class fields and are set here directly.
     */
    public LocationSharingResult(long sessionId, String contact, String messageId, int code, String message) {
        this.sessionId = sessionId;
        this.contact = contact;
        this.messageId = messageId;
        this.code = code;
        this.message = message;
    }

    /**
     * If this order drifts from writeToParcel, for example by reading the session id before the
     * message, every later field is read from the wrong bytes.
     */
    private LocationSharingResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        sessionId = in.readLong();
        contact = in.readString();
        messageId = in.readString();
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getContact() {
        return contact;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * The order must match the Parcel constructor: code, message, session id, contact, message id.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeLong(sessionId);
        dest.writeString(contact);
        dest.writeString(messageId);
    }

    @Override
    public String toString() {
        // Ends with the base class's toString.
        return "Session ID: " + sessionId + ", contact: " + contact + ", message ID: " + messageId
                + ", result: " + super.toString();
    }

    /**
     * Required by Parcelable; unparcelling goes through the private Parcel constructor.
     */
    public static final Parcelable.Creator<LocationSharingResult> CREATOR = new Parcelable.Creator<LocationSharingResult>() {
        @Override
        public LocationSharingResult createFromParcel(Parcel in) {
            return new LocationSharingResult(in);
        }

        @Override
        public LocationSharingResult[] newArray(int size) {
            return new LocationSharingResult[size];
        }
    };
}
