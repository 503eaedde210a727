/*
 * Base of every history entry. It holds the shared row fields (id, timestamps, direction, state,
 * user, session and flags) and maps them to and from the generic history table laid out in
 * ColumnNames.COLUMNS. fromCursor reads the type column and passes the row to the matching
 * subclass. That subclass's cursor constructor runs this one first and then reads its own columns
 * by index, and toContentValues is extended the same way. getLabel builds a type label with a
 * direction prefix from string resources and caches it.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import st.jibe.sca.R;
import st.jibe.sca.activity.viewer.ViewerSlideData;
import st.jibe.sca.util.contact.ContactInfo;

public abstract class CommunicationItem {

	public abstract boolean isGroupChatItem();
	public abstract boolean isResendable();
	public abstract Type getType();
	protected abstract int getTypeLabelResId();

	
	private static final String TAG = CommunicationItem.class.getCanonicalName();
	
	public interface ColumnNames {
		/**
		 * The hard-coded cursor indexes in these classes match positions in this array (0 id, 1
		 * type, 4 state, 7 creationTimestamp, 17 userid), so reordering it breaks them.
		 */
		String[] COLUMNS = {
				"id", "type", "direction", "locked", "state", "info", "sessionid", "creationTimestamp", "timestamp", "duration",
				"number1", "number2", "number3", "number4", "number5", "number6", "number7",
				"userid", "text1", "text2", "text3", "text4", "text5", "text6", "text7", "text8", "text9", "blob1"
		};
		/**
		 * Comma-joined form of COLUMNS, built once when the interface is initialised.
		 */
		String columnList = TextUtils.join(",", COLUMNS);
	}
	
	public interface LongValueSource {
		long getValue();
	}

	/**
	 * An item that belongs to a conversation other than its session: file transfers and location
	 * shares give the id it is known by there.
	 */
	public interface IdProvider {
		long getGroupSessionId();
	}
	
	private long id;
	/**
	 * Set to the current time when the item is built from values, or read from column 7 when it is
	 * built from a cursor, so a reloaded item keeps its first creation time.
	 */
	private final long creationTime;
	
	private long timestamp;
	private int direction;

	/**
	 * Volatile, so a state change made on one thread is seen by other threads that call getState
	 * or isFailed.
	 */
	private volatile int state;
	private long info;

	private String userId;
	private long sessionId;
	private long duration;
	private boolean read;
	private boolean flagged;
	private boolean locked;
	
	 /** Cached label of the item.*/
    private String cachedLabel;

	public CommunicationItem() {
		this.creationTime = System.currentTimeMillis();
	}
	
	public CommunicationItem(long id, long timestamp, int direction, int state, String userId, long sessionId) {
		this.id = id;
		this.timestamp = timestamp;
		this.creationTime = System.currentTimeMillis();
		this.direction = direction;
		this.state = state;
		this.userId = userId;
		this.sessionId = sessionId;
		// Items built from values start with zero duration and with read and flagged set;
		// ChatMessageItem resets both flags.
		this.duration = 0;
		this.read = true;
		this.flagged = true;
	}

	public CommunicationItem(Cursor cursor) {
		id = cursor.getInt(0);

		creationTime = cursor.getLong(CREATION_TIME_INDEX);
		timestamp = cursor.getLong(8);
		direction = cursor.getInt(2);
		state = cursor.getInt(4);
		info = cursor.getLong(5);
		userId = cursor.getString(17);
		sessionId = cursor.getLong(6);
		duration = cursor.getLong(9);
		// read and flagged are not taken from this row; the subclasses that store them read their
		// own columns.
		read = true;
		flagged = true;
		locked = readBoolean(cursor, 3);
	}
	
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		// An id below 0 is left out, so the map then carries no id column.
		if (id > -1) cv.put("id", id);
		cv.put("timestamp", timestamp);
		cv.put("creationTimestamp", creationTime);
		cv.put("direction", direction);
		cv.put("state", state);
		cv.put("info", info);
		cv.put("userid", userId);
		cv.put("sessionid", sessionId);
		cv.put("duration", duration);
		cv.put("locked", locked);

		return cv;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getDirection() {
		return direction;
	}

	public boolean isIncoming() {
		return direction == 1;
	}

	public boolean isOutgoing() {
		return direction == 2;
	}

	public final String getLabel(Context ctx) {
		 // Built on first use and reused after that, so a later change of direction does not alter
		 // it. Direction 1 adds the incoming prefix and direction 2 the outgoing prefix; any other
		 // direction leaves the bare type label.
		 if (cachedLabel == null) {
		    int typeResId = getTypeLabelResId();
		    String label = ctx.getString(typeResId);
		    if (isIncoming()) {
		        label = String.format("%s %s", ctx.getString(R.string.cd_communication_item_incoming), label);
		    } else if (isOutgoing()) {
		        label = String.format("%s %s", ctx.getString(R.string.cd_communication_item_outgoing), label);
		    }

		    // the loading label of an MMS message is returned without being cached
		    if (typeResId == R.string.cd_communication_item_type_mms_message_loading) {
		        return label;
		    }

		    cachedLabel = label;
		}
		return cachedLabel;
	}

	public int getState() {
	    return state;
	}

	public void setState(int state) {
	    this.state = state;
	}

	public long getInfo() {
	    return info;
	}

	public void setInfo(long info) {
	    this.info = info;
	}

	public String getUserId() {
	    return userId;
	}

	public final ContactInfo getContact() {
		return ContactInfo.fromUserId(getUserId());
	}
	
	public final ContactInfo getContactGroup() {
		return ContactInfo.groupFromUserId(getUserId());
	}

	protected void setUserId(String userId) {
	    this.userId = userId;
	}

	public long getSessionIdValue() {
	    return getSessionId();
	}

	public final long getSessionId() {
	    return sessionId;
	}

	public final void setSessionId(long sessionId) {
	    this.sessionId = sessionId;
	}

	public boolean isRead() {
	    return read;
	}

	public void setRead(boolean read) {
	    this.read = read;
	}

	public boolean isFailed() {
	    return state == 2;
	}

	public final boolean isRichItem() {
	    // Rich means any type other than SMS or MMS, such as CHAT_MESSAGE or CALL.
	    return getType() != Type.SMS_MESSAGE && getType() != Type.MMS_MESSAGE;
	}

	public final boolean isFlagged() {
	    return flagged;
	}

	public final void setFlagged(boolean flagged) {
	    this.flagged = flagged;
	}

	public boolean isLocked() {
	    return locked;
	}

	public void setLocked(boolean locked) {
	    this.locked = locked;
	}

	public boolean isSelectable() {
	    return false;
	};

	/**
	 * Whether delivery and display reports are sent for the item; only reportable items are.
	 */
	public boolean isReportable() {
	    return false;
	}

	/**
	 * An item is shown among the visible items while it is unread.
	 */
	public boolean isVisible() {
	    return !isRead();
	}

	@Override
	public boolean equals(Object o) {
	    if (this == o) return true;
	    if (o == null || getClass() != o.getClass()) return false;
	    
	    CommunicationItem that = (CommunicationItem) o;
	
	    // Equality uses only class and id, so two loads of the same row compare equal; hashCode
	    // also uses only id, which keeps the two consistent.
	    if (id != that.id) return false;
	    
	    return true;
	}

	@Override
	public int hashCode() {
	    // Folds the 64-bit id into 32 bits by XOR of its halves and then adds 31; for example, id
	    // 5 gives 36.
	    return (int) (id ^ (id >>> 32)) + 31;
	}

	protected static boolean readBoolean(Cursor cursor, int index) {
		// A stored 0 reads as false and any other number as true.
		Integer val = cursor.getInt(index);
		return val != null && val != 0;
	}
	
	public ViewerSlideData getSlideData() {
		return null;
	}
	
	public Uri getUri() {
		return null;
	}
	
	/**
	 * @return number of media items to preview for this item
	 */
	public int getPreviewCount() {
		return 0;
	}
	
	/**
	 * @return if item has preview files
	 */
	public boolean hasPreview() { 
		return false; 
	}
	
	public enum Type {
	    CALL,
	    CHAT_MESSAGE,
	    SMS_MESSAGE,
	    MMS_MESSAGE,
	    SESSION,
	    FILE_TRANSFER,
	    GROUP_STATE_CHANGE,
	    INVITE_COMPLETED,
	    TYPING_INDICATOR,
	    VIDEO_SHARING,
	    LOCATION_SHARING,
	    STICKER,
	};

	/**
	 * Creates an item of the matching subclass from the cursor row.
	 */
	public static CommunicationItem fromCursor(Cursor cursor) {
		CommunicationItem item = null;
		
		// Switches on the row type in column 1; an unlisted type such as 6 or 10 yields null, so
		// callers must check the result.
		switch (cursor.getInt(1)) {
	    case 2:
	    case 7:
	        item = new ChatMessageItem(cursor);
	        break;
	    case 1:
	        item = new SessionItem(cursor);
	        break;
	    case 4:
	        item = new FileTransferItem(cursor);
	        break;
	    case 5:
	        item = new GroupInfoItem(cursor);
	        break;
	    case 8:
	        // A type 8 row becomes a GroupStateChangeItem when its state check accepts the state
	        // in column 4, and a GroupStateChangeItem2 otherwise.
	        if (GroupStateChangeItem.isValidState(cursor.getInt(4))) {
	            item = new GroupStateChangeItem(cursor);
	        } else {
	            item = new GroupStateChangeItem2(cursor);
	        }
	        break;
	    case 3:
	        item = new CallItem(cursor);
	        break;
	    case 9:
	        item = new LocationSharingItem(cursor);
	        break;
	    case 11:
	    case 12:
	        item = new StickerItem(cursor);
	        break;
		}

		return item;
	}
	
	private static final int CREATION_TIME_INDEX = 7;

	/**
	 * Reads just the creation time, for callers that need it without building an item.
	 */
	public static long getCreationTimeFromCursor(Cursor cursor) {
		return cursor.getLong(CREATION_TIME_INDEX);
	}


}
