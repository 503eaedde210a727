/*
 * A group state-change history item that stores its participants as a comma-joined user id,
 * accepts only states 1 to 3 when built from values, and takes its identity from session id,
 * timestamp and info.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.List;

import st.jibe.sca.util.helpers.AppUtils;

public final class GroupStateChangeItem extends GroupStateChangeItem2
{
    public static boolean isValidState(int state)
    {
        // CommunicationHistory.updateItem uses this check to decide whether to overwrite an
        // existing item.
        return state == 1 || state == 2 || state == 3;
    }
    
    public GroupStateChangeItem(long id, long sessionId, String participants, int state, long timestamp, long info)
    {
        super(id, timestamp, participants, sessionId, state, info);
        
        // Rejects other states once the superclass is built; the Cursor constructor does no such
        // check.
        if (!isValidState(state))
            throw new IllegalArgumentException("invalid state: " + state);
    }
    
    public GroupStateChangeItem(Cursor cursor)
    {
        super(cursor);
    }

    public final void setParticipants(List<String> participants)
    {
        // Joined with commas into the user id, which getParticipantList splits back into a list.
        setUserId(TextUtils.join(",", participants));
    }

    public final List<String> getParticipantList()
    {
        return AppUtils.splitToList(getUserId());
    }
    
    @Override
    public final boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        // Compares only session id, timestamp and info; id, state and participants take no part.
        GroupStateChangeItem2 item = (GroupStateChangeItem2) o;
        return getSessionId() == item.getSessionId()
                && getTimestamp() == item.getTimestamp()
                && getInfo() == item.getInfo();
    }

    /**
     * Folds in each long that equals compares as high word XOR low word, as Long.hashCode does.
     */
    @Override
    public final int hashCode()
    {
        int hash = 1;
        hash = hash * 31 + (int) (getSessionId() ^ (getSessionId() >>> 32));
        hash = hash * 31 + (int) (getTimestamp() ^ (getTimestamp() >>> 32));
        hash = hash * 31 + (int) (getInfo() ^ (getInfo() >>> 32));

        return hash;
    }
}
