/*
 * Carries the outcome of one profile lookup across Binder: the code and message fields it assigns,
 * plus the profile id and its string value. writeToParcel writes the four fields in a fixed order.
 * The Parcel constructor, reached through CREATOR, reads them back in that same order, and
 * IRcsProfile's proxy uses CREATOR to rebuild a reply.
 */
package st.jibe.sdk.client.profile;

import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.JibeServiceResult;

/**
 * The class represents the result of the service invocation for profile service.
 */
public class RcsProfileServiceResult extends JibeServiceResult {

    public RcsProfileServiceResult(int code, String message, int id, String value) {
        super();
        this.code = code;
        this.message = message;
        this.id = id;
        this.value = value;
    }

    public RcsProfileServiceResult(Parcel src) {
        super();
        // Every field is filled from the Parcel, so the defaults below are overwritten.
        readFromParcel(src);
    }

    public RcsProfileServiceResult(int id, String value) {
        // Shorthand for a result with code 0 and message "OK" around the given id and value.
        this(0, "OK", id, value);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel fields are positional, so this order of code, message, id, value must match
        // readFromParcel exactly; flags are not used.
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeInt(id);
        dest.writeString(value);
    }

    private void readFromParcel(Parcel src) {
        this.code = src.readInt();
        this.message = src.readString();
        this.id = src.readInt();
        this.value = src.readString();
    }

    /**
     * Get the profile ID
     *
     * @return profile ID
     */
    public int getId() {
        return id;
    }

    /**
     * Get the returned profile value
     *
     * @return the profile value
     */
    public String getValue() {
        return value;
    }

    /**
     * Defaults to -1 for the id and null for the value until a constructor sets them.
     */
    private int id = -1;
    private String value = null;
    public static final Parcelable.Creator<RcsProfileServiceResult> CREATOR =
            new Parcelable.Creator<RcsProfileServiceResult>() {
                public RcsProfileServiceResult createFromParcel(Parcel src) {
                    return RcsProfileServiceResult.fromParcel(src);
                }

                public RcsProfileServiceResult[] newArray(int size) {
                    return RcsProfileServiceResult.newArrayOfSize(size);
                }

            };
    public static final int ERROR_FORBIDDEN = 15;

    public static final int ERROR_ID_NOT_SUPPORTED = 16;
    public static final int ERROR_ILLEGAL_VALUE_FOR_ID = 17;
    public static final int ERROR_VALUE_NOT_SET = 18;

    /**
     * Kept as a static helper so CREATOR's anonymous class only calls into this class.
     */
    private static RcsProfileServiceResult fromParcel(Parcel src) {
        return new RcsProfileServiceResult(src);
    }

    private static RcsProfileServiceResult[] newArrayOfSize(int size) {
        return new RcsProfileServiceResult[size];
    }
}
