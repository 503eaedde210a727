/*
 * Call entry of the history: it reads a call value from column 13 (number4) and the read flag from
 * column 14 (number5), and writes the read flag back to number5, so a stored row keeps its read
 * state when loaded again.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentValues;
import android.database.Cursor;

public final class CallItem extends CommunicationItem {
	private int callValue;
	
	public CallItem(Cursor cursor) {
		super(cursor);
		callValue = cursor.getInt(13);
		setRead(readBoolean(cursor, 14));
	}
	
	@Override
	public final ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		cv.put("number5", isRead() ? 1 : 0);
		return cv;
	}

	@Override
	public final Type getType() {
		return Type.CALL;
	}

	public final int getCallValue() {
		return callValue;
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
