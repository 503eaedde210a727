/*
 * Communication item for a session, whose group-chat flag comes from a fixed 7 or from cursor
 * column 10, and which can never be resent.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.database.Cursor;

public final class SessionItem extends CommunicationItem {

    private int flags;
    private String sessionKey;

    public SessionItem(long id, long sessionStartDate, int sessionId, String sessionKey, long notificationTriggerTime,
            String message) {
        // By position, the base gets sessionId as the message type, 3 as the direction, sessionKey
        // as the user id and notificationTriggerTime as the session id; the message argument is
        // what the sessionKey field stores.
        super(id, sessionStartDate, sessionId, 3, sessionKey, notificationTriggerTime);
        this.sessionKey = message;
        this.flags = 7;
    }

    public SessionItem(Cursor cursor) {
        super(cursor);
        // Flags come from column 10 and the key from column 18.
        this.flags = cursor.getInt(10);
        this.sessionKey = cursor.getString(18);
    }

    public Type getType() {
        return Type.SESSION;
    }

    protected int getTypeLabelResId() {
        return -1;
    }

    /**
     * Only the value 7, set by the first constructor, makes it a group-chat session; values read from
     * column 10 may differ.
     */
    public boolean isGroupChatItem() {
        return this.flags == 7;
    }

    public boolean isResendable() {
        return false;
    }
}
