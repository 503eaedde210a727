/*
 * Holds the result code and message shared by all engine results. succeeded is true only for code
 * 0, and each subclass parcels these fields itself and supplies its own CREATOR.
 */
package st.jibe.sdk.client;

import android.os.Parcelable;

/**
 * Base of the results the engine service returns. Code 0 is success; subclasses write and read
 * the code and message with their own fields.
 */
public abstract class JibeServiceResult implements Parcelable {

    protected int code;
    protected String message;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return message;
    }

    public boolean succeeded() {
        return code == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "code: " + code + ", message: " + message;
    }
}
