package st.jibe.sdk.client.call;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.JibeServiceResult;

/**
 * Call service operation result.
 */

public class CallServiceResult extends JibeServiceResult {

    /**
     * The error value to be used when too many calls are running.
     */
    public static final int ERROR_TOO_MANY_SESSIONS = 101;
    /**
     * The error value to be used when accepting an already accepted call.
     */
    public static final int ERROR_ALREADY_ACCEPTED = 102;

    /**
     * The error value to be used when the network is too slow.
     */
    public static final int ERROR_NETWORK_TOO_SLOW = 103;
    /**
     * The error value to be used when a disabled feature is used.
     */
    public static final int ERROR_FEATURE_DISABLED = 104;

    /**
     * Required CREATOR field
     */
    public static final Parcelable.Creator<CallServiceResult> CREATOR
            = new Parcelable.Creator() {

        @Override
        public Object createFromParcel(Parcel in) {
            return new CallServiceResult(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new CallServiceResult[size];
        }
    };
    /**
     * Written last and read last, after the code and message inherited from the base class.
     */
    private long sessionId;

    /*
     * Required constructor with Parcel parameter
     */
    public CallServiceResult(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Creates a new operation result.
     *
     * @param sessionId      the session id
     * @param resultCode     the result code see result constants
     * @param resultMessage  the appropriate message
     */
    public CallServiceResult(long sessionId, int resultCode, String resultMessage) {
        this.sessionId = sessionId;
        this.code = resultCode;
        this.message = resultMessage;
    }

    /**
     * Creates a new operation result.
     *
     * @param sessionId  the session id
     * @param resultCode the result code see result constants
     */
    public CallServiceResult(long sessionId, int resultCode) {
        this(sessionId, resultCode, null);
    }

    /**
     * Gets session id.
     *
     * @return the session id
     */
    public long getSessionId() {
        return sessionId;
    }


    /**
     * @see st.jibe.sdk.client.JibeServiceResult#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order must match readFromParcel: code, then message, then session id.
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeLong(sessionId);

    }

    /**
     * Reads the result from a parcel.
     */

    public void readFromParcel(Parcel in) {
        // Reads fields in the same order writeToParcel writes them; changing either one alone
        // corrupts results sent across processes.
        code = in.readInt();
        message = in.readString();
        sessionId = in.readLong();
    }


}
