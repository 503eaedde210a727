/*
 * Adds the id of the user concerned to a generic Event. It writes and reads that id after Event's
 * own fields, so the subclass data always follows the base data in the parcel.
 */
package st.jibe.sdk.client.presence;

import android.os.Parcel;

import st.jibe.sdk.client.events.Event;

/**
 * A presence event about a user, such as new presence data (90050).
 */
public class PresenceEvent extends Event {

    private String userId;

    public PresenceEvent(int type, String userId) {
        // Passes zero for both long values of Event.
        super(type, 0L, 0L);
        this.userId = userId;
    }

    public PresenceEvent(Parcel in) {
        super(in);
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Appended after the base fields; readFromParcel reads it in the same position.
        out.writeString(userId);
    }

    @Override
    protected void writeClassName(Parcel out) {
        // Writes the runtime class name, so an instance of a subclass records that subclass's
        // name.
        out.writeString(getClass().getName());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        userId = in.readString();
    }
}
