/*
 * In-memory group entry marking that an invite finished for a session, with id -1 and a timestamp
 * of its creation time. Equality and hashing use only the session id and user id, so two instances
 * made at different times still compare equal.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.text.TextUtils;

public final class InviteCompletedItem extends CommunicationItem {
	public InviteCompletedItem(long sessionId) {
		// The user id is left null for invites that are not tied to one user.
		this(null, sessionId);
	}

	public InviteCompletedItem(String userId, long sessionId) {
		// The timestamp is the current time, but equals ignores it.
		super(-1, System.currentTimeMillis(), 1, 3, userId, sessionId);
	}

	@Override
	public final boolean equals(Object other) {
		boolean result;
		if (this == other) {
			// Optimization
			result = true;
		} else if (other != null && getClass() == other.getClass()) {
			InviteCompletedItem that = (InviteCompletedItem) other;
			// Compare members that define the object equality.
			result = (getSessionId() == that.getSessionId()
					&& android.text.TextUtils.equals(getUserId(), that.getUserId()));
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public final int hashCode() {
		// Example: session id 5 with a null user id hashes to (31 + 5) * 31 + 0 = 1116.
		int result = 31 + (int) (getSessionId() ^ (getSessionId() >>> 32));
		result = 31 * result;
		result += (getUserId() == null ? 0 : getUserId().hashCode());
		return result;
	}

	@Override
	public final Type getType() {
		return Type.INVITE_COMPLETED;
	}

	@Override
	public final boolean isGroupChatItem() {
		return true;
	}

	@Override
	public final boolean isResendable() {
		return false;
	}

	@Override
	protected final int getTypeLabelResId() {
		// no label provided
		return -1;
	}
}
