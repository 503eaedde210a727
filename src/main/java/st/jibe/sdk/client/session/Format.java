/*
 * Holds one media format as a plain string and moves it across Binder as a Parcelable.
 * writeToParcel writes only that string, and the Parcel constructor, reached through CREATOR,
 * reads it back. toString returns the raw string, which is what Media's toString shows for each
 * entry of its formats array.
 */
package st.jibe.sdk.client.session;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Media format information.
 */
public class Format implements Parcelable {
    /**
     * Constructor.
     *
     * @param format the format represented as string
     */
    public Format(String format) {
        this.format = format;
    }

    public Format(Parcel source) {
        // Reads exactly the one string writeToParcel wrote; a null format round-trips as null.
        format = source.readString();
    }

    public String getFormat() {
        return format;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel holds only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(format);
    }

    @Override
    public String toString() {
        return format;
    }

    private String format;

    public static final Parcelable.Creator<Format> CREATOR = new Parcelable.Creator<Format>() {
        @Override
        public Format createFromParcel(Parcel source) {
            return Format.fromParcel(source);
        }

        @Override
        public Format[] newArray(int size) {
            return Format.newArrayOfSize(size);
        }

    };


    private static Format fromParcel(Parcel src) {
        return new Format(src);
    }

    private static Format[] newArrayOfSize(int size) {
        return new Format[size];
    }

}
