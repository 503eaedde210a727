/*
 * Parcels a chat session event together with the id of the user it concerns, writing the Event
 * fields first and the user id after them.
 */
package st.jibe.sdk.client.chatsession;

import android.os.Parcel;

import st.jibe.sdk.client.events.Event;

/**
 * A chat session event about a user of the session (invited, joined, typing, ...). The source is
 * the session id.
 */
public class ChatSessionEvent extends Event {

    private String userId;

    public ChatSessionEvent(int type, long sessionId, long info) {
        // No user is named, so userId stays null and is parcelled as null.
        this(type, sessionId, info, null);
    }

    public ChatSessionEvent(int type, long sessionId, long info, String userId) {
        super(type, sessionId, info);
        this.userId = userId;
    }

    public ChatSessionEvent(Parcel in) {
        super(in);
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(userId);
    }

    @Override
    protected void writeClassName(Parcel out) {
        // Writes the runtime class name, so subclasses that do not override this write their own
        // name, not ChatSessionEvent's.
        out.writeString(getClass().getName());
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        userId = in.readString();
    }
}
