/*
 * Base class of the engine's events, sent to observers as a Parcelable. CREATOR reads the leading
 * class name and either builds a plain Event or loads the named subclass by reflection and calls
 * its public Parcel constructor. That constructor must read the base fields through readFromParcel
 * in the order writeToParcel wrote them.
 */
package st.jibe.sdk.client.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event of the engine: a code, the id of the session or request it is about (the source) and
 * a code-dependent info value. The category is the code's ten-thousands digit (1 authentication,
 * 2 file transfer, 3 video sharing, 4 IMS, 5 call, 7 chat, 8 location sharing, 9 presence).
 * <p/>
 * A parcel starts with a class name. Events that carry no more than the base fields write this
 * class's name and arrive as plain events; subclasses with more fields override
 * {@link #writeClassName(Parcel)} and have a constructor taking a Parcel.
 */
public class Event implements Parcelable {

    private int eventCode;
    private long source;
    private long info;

    public Event(int eventCode, long source, long info) {
        this.eventCode = eventCode;
        this.source = source;
        this.info = info;
    }

    public Event(Parcel in) {
        readFromParcel(in);
    }

    public int getEventCode() {
        return eventCode;
    }

    public long getSource() {
        return source;
    }

    public long getInfo() {
        return info;
    }

    public int getCategory() {
        // Integer division keeps only the ten-thousands part: code 20012 gives category 2, file
        // transfer.
        return eventCode / 10000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Goes first because CREATOR must read the name before it knows which class to build.
        writeClassName(out);
        out.writeInt(eventCode);
        out.writeLong(source);
        out.writeLong(info);
    }

    protected void writeClassName(Parcel out) {
        out.writeString(Event.class.getName());
    }

    /**
     * Reads the fields that follow the class name, in writeToParcel's order.
     */
    public void readFromParcel(Parcel in) {
        eventCode = in.readInt();
        source = in.readLong();
        info = in.readLong();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [code=" + eventCode + ", source=" + source + ", info=" + info + "]";
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            String className = in.readString();
            if (Event.class.getName().equals(className)) {
                // Plain events skip reflection; the constructor reads the remaining fields.
                return new Event(in);
            }
            try {
                // Loads and initializes the class with Event's class loader; a missing class, a
                // missing Parcel constructor, a null name or a class that is not an Event all end
                // in IllegalStateException with the cause attached.
                Class<?> eventClass = Class.forName(className, true, Event.class.getClassLoader());
                return (Event) eventClass.getConstructor(Parcel.class).newInstance(in);
            } catch (Exception e) {
                throw new IllegalStateException("Unable to read event of class " + className, e);
            }
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
