/*
 * Parcels a capabilities update for one number with the fixed event type 40013 and info 0. After
 * the Event fields it writes the raw contact and phone row ids, then the number, then an
 * ImsCapabilities object.
 */
package st.jibe.sdk.client.contacts;

import android.os.Parcel;

import st.jibe.sdk.client.events.Event;

/**
 * New capabilities of a contact number (IMS event 40013). The source is the id of the request
 * that asked for them, 0 when none did; an update for a number stored in the address book also
 * carries the raw contact and phone row ids.
 */
public class CapabilitiesUpdateEvent extends Event {

    private long rawContactId;
    private long phoneId;
    private String number;
    private ImsCapabilities capabilities;

    public CapabilitiesUpdateEvent(long requestId, String number, ImsCapabilities capabilities) {
        // Used for a number outside the address book, so both row ids are 0.
        this(requestId, 0L, 0L, number, capabilities);
    }

    public CapabilitiesUpdateEvent(long requestId, long rawContactId, long phoneId, String number,
            ImsCapabilities capabilities) {
        super(40013, requestId, 0L);
        this.rawContactId = rawContactId;
        this.phoneId = phoneId;
        this.number = number;
        this.capabilities = capabilities;
    }

    public CapabilitiesUpdateEvent(Parcel in) {
        super(in);
    }

    public String getNumber() {
        return number;
    }

    public ImsCapabilities getCapabilities() {
        return capabilities;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(rawContactId);
        out.writeLong(phoneId);
        out.writeString(number);
        // writeParcelable stores the object's class name along with it and accepts null
        // capabilities.
        out.writeParcelable(capabilities, flags);
    }

    @Override
    protected void writeClassName(Parcel out) {
        // Writes the runtime class name, as ChatSessionEvent does.
        out.writeString(getClass().getName());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        rawContactId = in.readLong();
        phoneId = in.readLong();
        number = in.readString();
        // The ImsCapabilities class loader is passed so the class named by writeParcelable can be
        // found when reading.
        capabilities = in.readParcelable(ImsCapabilities.class.getClassLoader());
    }
}
