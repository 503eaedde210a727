/*
 * History entry for a change in a group session, built either from a cursor row or in memory from
 * a state value. The state value is stored as number1 and exposed through getInfo, and the subject
 * as text1. Equality uses session id, timestamp, subject and state value, while hashing uses only
 * the subject and state value.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentValues;
import android.database.Cursor;

import st.jibe.sca.R;

public class GroupStateChangeItem2 extends CommunicationItem {
	private String subject;
	private long stateValue;
	private boolean number2Flag, number3Flag;

	public GroupStateChangeItem2(Cursor cursor) {
		super(cursor);

		// Columns are read by fixed index, so the query projection must match these positions.
		subject = cursor.getString(18);
		stateValue = cursor.getLong(10);
		number2Flag = cursor.getInt(11) > 0;
		number3Flag = cursor.getInt(12) > 0;
	}

	public GroupStateChangeItem2(long id,
	                             long timestamp,
	                             String sender,
	                             long group,
	                             int direction,
	                             long state) {
		// The subject stays null here, so getSubject may return null.
		super(id, timestamp, 1, direction, sender, group);

		subject = null;
		stateValue = state;
	}

	@Override
	public final ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		// A null subject is stored as a null value.
		values.put("text1", subject);
		values.put("number1", stateValue);

		return values;
	}

	public final String getSubject() {
		return subject;
	}

	@Override
	public final long getInfo() {
		return stateValue;
	}

	/**
	 * The participants are the item's user ids, comma separated.
	 */
	public final String getParticipants() {
		return getUserId();
	}

	@Override
	public final Type getType() {
		return Type.GROUP_STATE_CHANGE;
	}

	@Override
	public final boolean isFailed() {
		return false;
	}

	@Override
	public boolean equals(Object other) {
		// Subjects are compared null-safely, so two null subjects count as equal.
		boolean result = true;
		if (this == other) {
			// Optimization
		} else if (other == null || getClass() != other.getClass()) {
			result = false;
		} else {
			GroupStateChangeItem2 that = (GroupStateChangeItem2) other;
			// Compare members that define the object equality.
			result = (getSessionId() == that.getSessionId()
					&& getTimestamp() == that.getTimestamp()
					&& (getSubject() == null ? that.getSubject() == null : getSubject().equals(that.getSubject()))
					&& getInfo() == that.getInfo());
		}
		return result;
	}

	@Override
	public int hashCode() {
		// The hash uses a subset of the fields equals compares, so equal items always hash alike.
		// A null subject adds nothing, giving 31 + the state hash.
		int result = 1;
		if (subject != null) {
			result = 31 * result + subject.hashCode();
		}
		result = 31 * result + (int) (stateValue ^ (stateValue >>> 32));
		return result;
	}

	@Override
	public final boolean isGroupChatItem() {
		return true;
	}

	@Override
	public final boolean isResendable() {
		// State change entries cannot be sent again.
		return false;
	}

	@Override
	protected final int getTypeLabelResId() {
		return R.string.cd_communication_item_type_group_state_change;
	}
}
