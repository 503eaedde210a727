/*
 * Fixes the traits of a history entry whose fields the base class reads from the cursor: video
 * sharing type, outside group chat, never resendable, and -1 as its type label resource id.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.database.Cursor;

/**
 * A video share made during a call, as the history holds it (rows of type 5). Like a call, it
 * marks a session and is neither deleted nor resent on its own.
 */
public final class GroupInfoItem extends CommunicationItem {

	public GroupInfoItem(Cursor cursor) {
		super(cursor);
	}

	@Override
	public final Type getType() {
		return Type.VIDEO_SHARING;
	}

	@Override
	public final boolean isGroupChatItem() {
		return false;
	}

	@Override
	public final boolean isResendable() {
		return false;
	}

	@Override
	protected final int getTypeLabelResId() {
		return -1;
	}
}
