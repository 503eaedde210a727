/*
 * A location sharing event that adds an optional message id to the base event's type, session and
 * info. When parcelled, the id is written after the base fields.
 */
package st.jibe.sdk.client.locationsharing;

import android.os.Parcel;

import st.jibe.sdk.client.events.Event;

/**
 * A location sharing event; the source is the session id, and a share sent as a chat message
 * also carries the message id.
 */
public class LocationSharingEvent extends Event {

    /**
     * Null for a share that was not sent as a chat message.
     */
    private String messageId;

    public LocationSharingEvent(int type, long sessionId, long info, String messageId) {
        super(type, sessionId, info);
        this.messageId = messageId;
    }

    public LocationSharingEvent(Parcel in) {
        super(in);
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The message id goes after the base fields, the order in which readFromParcel reads them
        // back.
        super.writeToParcel(out, flags);
        out.writeString(messageId);
    }

    @Override
    protected void writeClassName(Parcel out) {
        // Writes the runtime class name, so a subclass writes its own name rather than this one.
        out.writeString(getClass().getName());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        messageId = in.readString();
    }
}
