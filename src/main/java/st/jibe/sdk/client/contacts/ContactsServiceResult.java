/*
 * Adds a request id to the result code and message, and parcels all three in the order code,
 * message, request id. The private Parcel constructor reads them back in that same order for
 * CREATOR.
 */
package st.jibe.sdk.client.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.JibeServiceResult;

/**
 * Result of a capabilities request: the request id, which the CapabilitiesUpdateEvent that
 * answers it carries as its source.
 */
public class ContactsServiceResult extends JibeServiceResult {

    private long requestId;

    public ContactsServiceResult(int code, String message) {
        // With no request id the id is 0, the same source a CapabilitiesUpdateEvent carries when
        // no request asked for it.
        this(0L, code, message);
    }

    public ContactsServiceResult(long requestId, int code, String message) {
        this.requestId = requestId;
        this.code = code;
        this.message = message;
    }

    private ContactsServiceResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        requestId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeLong(requestId);
    }

    @Override
    public String toString() {
        // For example, request 5 with code 0 and no message prints "Request ID: 5, result: code:
        // 0, message: null".
        return "Request ID: " + requestId + ", result: " + super.toString();
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild results read from a
     * parcel.
     */
    public static final Parcelable.Creator<ContactsServiceResult> CREATOR = new Parcelable.Creator<ContactsServiceResult>() {
        @Override
        public ContactsServiceResult createFromParcel(Parcel in) {
            return new ContactsServiceResult(in);
        }

        @Override
        public ContactsServiceResult[] newArray(int size) {
            return new ContactsServiceResult[size];
        }
    };
}
