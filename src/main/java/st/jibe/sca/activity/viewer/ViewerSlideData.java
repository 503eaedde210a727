package st.jibe.sca.activity.viewer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base model class for navigable fragment in viewer.
 */
public abstract class ViewerSlideData implements Parcelable {

    /**
     * Represents extra data type.
     */
    public enum SlideType {
        /**
         * Ordinals are written to parcels, so adding or reordering constants changes how existing
         * parcels are decoded.
         */
        MMS, FILE, LOCATION
    }

    /** Slide event timestamp. */
    private long timestamp = -1;
    /** Name of sender. */
    private String senderName;
    /** Represents slide direction - incoming (1) or outgoing (2). */
    private int direction;

    /** Parcelable creator. */
    public static final Parcelable.Creator<ViewerSlideData> CREATOR
            = new Parcelable.Creator<ViewerSlideData>() {

        public ViewerSlideData[] newArray(final int size) {
            return new ViewerSlideData[size];
        }

        public ViewerSlideData createFromParcel(final Parcel in) {
            // The type ordinal comes first because writeToParcel writes it before the shared
            // fields; it picks which subclass to create.
            int typeInt = in.readInt();
            SlideType type = SlideType.values()[typeInt];
            ViewerSlideData base = createSlide(type);
            // The new instance is passed as both receiver and target, so subclass overrides fill
            // in their own fields on it.
            base.readFromParcel(in, base);
            return base;
        }

        /**
         * Creates suitable slide item depending on its type.
         * @param type type of slide
         * @return data model for the slide item
         * @throws IllegalArgumentException if slide item is not supported
         */
        private ViewerSlideData createSlide(SlideType type) {
            ViewerSlideData item;
            switch (type) {
                case FILE:
                    item = new ViewerFileSlideData();
                    break;
                case MMS:
                    item = new ViewerMmsSlideData();
                    break;
                case LOCATION:
                    item = new ViewerLocationSlideData();
                    break;
                default:
                    // Cannot happen with the current enum, since every constant has a case above.
                    throw new IllegalArgumentException("Unsupported type: " + type);
            }
            return item;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Subclasses must call this first and then append their own fields, so the creator can
        // read the type before anything else.
        out.writeInt(getType().ordinal());
        out.writeLong(timestamp);
        out.writeString(senderName);
        out.writeInt(direction);
    }

    /**
     * Reads slide information from parcel.
     * @param in    input
     * @param base  data to initialize
     */
    protected void readFromParcel(final Parcel in, ViewerSlideData base) {
        base.timestamp = in.readLong();
        base.senderName = in.readString();
        base.direction = in.readInt();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isIncoming() {
        return direction == 1;
    }

    public boolean isOutgoing() {
        return direction == 2;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Request slide type.
     * @return type of slide
     */
    public abstract SlideType getType();

}
