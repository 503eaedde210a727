/*
 * Typing indicator for one sender in a session, created with id -1 and the current time, whose
 * equality uses only the session id and the user id.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.text.TextUtils;

import st.jibe.sca.R;

public final class TypingIndicatorItem extends CommunicationItem {

    private boolean typing;
    private int sessionFlag;

    public TypingIndicatorItem(long sessionId, String senderId, int sessionFlag, boolean typing) {
        // Passes 1 as both the message type and the direction.
        super(-1, System.currentTimeMillis(), 1, 1, senderId, sessionId);
        this.sessionFlag = sessionFlag;
        this.typing = typing;
    }

    public boolean isTyping() {
        return this.typing;
    }

    /**
     * The typing flag and timestamp are ignored, so a newer indicator from the same sender in the
     * same session equals the older one.
     */
    public boolean equals(Object o) {
        boolean z = true;
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TypingIndicatorItem that = (TypingIndicatorItem) o;
        if (getSessionId() != that.getSessionId()) {
            return false;
        }
        if (!TextUtils.equals(getUserId(), that.getUserId())) {
            z = false;
        }
        return z;
    }

    /**
     * Hashes the same two fields as equals, so equal indicators hash equally; a null user id adds
     * 0.
     */
    public int hashCode() {
        int i = 0;
        int result = (((int) (getSessionId() ^ (getSessionId() >>> 32))) + 31) * 31;
        if (getUserId() != null) {
            i = getUserId().hashCode();
        }
        return result + i;
    }

    public Type getType() {
        return Type.TYPING_INDICATOR;
    }

    /**
     * Only a session flag of 7 counts as group chat.
     */
    public boolean isGroupChatItem() {
        return this.sessionFlag == 7;
    }

    public boolean isResendable() {
        return false;
    }

    protected int getTypeLabelResId() {
        return R.string.cd_communication_item_type_typing_indicator;
    }
}
