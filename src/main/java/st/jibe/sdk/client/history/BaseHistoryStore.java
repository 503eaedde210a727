/*
 * Creates and opens the SQLite history database, and turns the intents and arguments of the
 * messaging, call, sharing and group chat flows into rows of the history table. Each insert method
 * starts a ContentValues from one of three builders: incoming values from an intent, outgoing
 * values from a user and session, or chat values from a message. It then adds the columns its type
 * needs and inserts. Calls and video shares go through insertOrUpdateSession so that a session
 * keeps a single row, and later engine events only change state and info, found by session id.
 * Subclasses parse the intents of received locations and incoming transfers, and lay out the
 * location columns.
 */
package st.jibe.sdk.client.history;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.security.InvalidParameterException;

import st.jibe.sdk.client.chatsession.message.ChatMessage;
import st.jibe.sdk.client.filetransfer.FileTransferInfo;
import st.jibe.sdk.client.locationsharing.LocationInformation;

/**
 * The communication history database ("imshistory.db"): one row per communication item in the
 * history table and one delivery state per recipient of an item in the history_item_state table.
 * <p>
 * Row types: 1 chat session, 2 chat message, 3 call, 4 file transfer, 5 video share, 7 group chat
 * message, 8 group state change, 9 location share, 10 other, 11 sticker, 12 group sticker.
 * Direction 1 is incoming, 2 outgoing. The generic columns number1..number7, text1..text9 and
 * blob1 hold what each type needs (see the items that read them).
 */
public abstract class BaseHistoryStore extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "imshistory.db";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes the
	 * helper call onUpgrade on an existing database, and onUpgrade leaves the schema as it is.
	 */
	private static final int DATABASE_VERSION = 1;

	public BaseHistoryStore(Context context) {
		this(context, DATABASE_NAME);
	}

	/**
	 * @param databasePath the database file name (in the app's databases directory) or full path
	 */
	public BaseHistoryStore(Context context, String databasePath) {
		// The null cursor factory gives default cursors. The helper opens or creates the file
		// lazily, on the first getWritableDatabase or getReadableDatabase call, and onConfigure
		// and onCreate run at that point.
		super(context, databasePath, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the file is first created. The fixed columns are NOT NULL with default
		// 0, so an insert that omits direction, state or info stores 0. The type column has no
		// default, so an insert without it fails. The numbered columns have no default and stay
		// null unless a builder puts them.
		db.execSQL("CREATE TABLE history ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER NOT NULL, "
				+ "direction INTEGER NOT NULL DEFAULT 0, "
				+ "locked INTEGER NOT NULL DEFAULT 0, "
				+ "state INTEGER NOT NULL DEFAULT 0, "
				+ "info INTEGER NOT NULL DEFAULT 0, "
				+ "sessionid INTEGER NOT NULL DEFAULT 0, "
				+ "creationTimestamp INTEGER NOT NULL DEFAULT 0, "
				+ "timestamp INTEGER NOT NULL DEFAULT 0, "
				+ "duration INTEGER NOT NULL DEFAULT 0, "
				+ "number1 INTEGER, number2 INTEGER, number3 INTEGER, number4 INTEGER, "
				+ "number5 INTEGER, number6 INTEGER, number7 INTEGER, "
				+ "userid TEXT, "
				+ "text1 TEXT, text2 TEXT, text3 TEXT, text4 TEXT, text5 TEXT, text6 TEXT, "
				+ "text7 TEXT, text8 TEXT, text9 TEXT, "
				+ "blob1 BLOB)");
		// sessionid is indexed because updateFileTransferSessionState, updateCallState and
		// insertOrUpdateSession all find rows by session id.
		db.execSQL("CREATE INDEX history_session ON history (sessionid)");
		db.execSQL("CREATE INDEX history_user ON history (userid)");
		// history_id ties each recipient state to its item. The ON DELETE CASCADE only acts
		// because onConfigure turns foreign key enforcement on for the connection.
		db.execSQL("CREATE TABLE history_item_state ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "history_id INTEGER NOT NULL REFERENCES history(id) ON DELETE CASCADE, "
				+ "user_id TEXT, "
				+ "history_item_state INTEGER NOT NULL DEFAULT 0, "
				+ "timestamp INTEGER NOT NULL DEFAULT 0)");
		// Lets all recipient states of one item be found by history_id without scanning the table.
		db.execSQL("CREATE INDEX history_item_state_history ON history_item_state (history_id)");
	}

	/**
	 * SQLiteOpenHelper calls this for every connection before onCreate or onUpgrade, so
	 * enforcement is already on when the schema is first built.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		// The delivery states of an item go with it when the item is deleted.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one version exists so far.
	}

	/**
	 * Inserts the row of a received location share described by a "locationReceived" intent.
	 *
	 * @return the row id, -1 on failure
	 */
	public abstract long insertLocationReceived(Intent locationReceivedIntent) throws InvalidParameterException;

	/**
	 * Inserts the row of an incoming file transfer or image share described by its intent.
	 *
	 * @return the row id, -1 on failure
	 */
	public abstract long insertIncomingFileTransfer(Intent incomingFileTransferIntent) throws InvalidParameterException;

	/**
	 * Puts the location columns (and the type) of a location share into the values.
	 */
	public abstract void fillLocationValues(ContentValues values, LocationInformation locationInformation);

	/**
	 * The values every incoming item starts with: its user, its session and the current time.
	 */
	protected ContentValues buildIncomingValues(Intent intent) {
		// Both timestamps take the same instant. insertOrUpdateSession later drops
		// creationTimestamp when it updates, so an item keeps the time it was first stored.
		long now = System.currentTimeMillis();
		// The type is not set here, and every caller must add it before inserting, because the
		// column is NOT NULL and has no default.
		ContentValues values = new ContentValues();
		// A missing userId extra stores a null userid. A missing session id extra gives 0, which
		// insertOrUpdateSession treats as having no session, so that item always gets a new row.
		values.put("userid", intent.getStringExtra("jibe.intent.extra.userId"));
		values.put("sessionid", Long.valueOf(intent.getLongExtra("jibe.intent.extra.sessionid", 0L)));
		values.put("direction", Integer.valueOf(1));
		values.put("creationTimestamp", Long.valueOf(now));
		values.put("timestamp", Long.valueOf(now));
		values.put("locked", Integer.valueOf(0));
		return values;
	}

	/**
	 * The values of a chat message: text1 its text, text2 its message id; it starts unread and
	 * not flagged.
	 */
	protected ContentValues buildChatValues(String userId, ChatMessage message, long aggregateSessionId) {
		// Sets neither type nor direction. The caller must add the type before inserting, while a
		// missing direction would be stored as 0.
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("userid", userId);
		values.put("sessionid", Long.valueOf(aggregateSessionId));
		values.put("creationTimestamp", Long.valueOf(now));
		values.put("timestamp", Long.valueOf(now));
		values.put("text1", message.getContentAsString());
		values.put("text2", message.getMessageId());
		values.put("number3", Integer.valueOf(0));
		values.put("number4", Integer.valueOf(0));
		values.put("locked", Integer.valueOf(0));
		return values;
	}

	/**
	 * Inserts a file transfer: text1 the file name, text2 its content type, text3 its path, text4
	 * the local uri, text6 the uri of the preview's origin, text5/blob1 the preview, text7 the
	 * message id, number4 the group session (null for a one-to-one transfer). Every caller records
	 * a transfer the user sends, so the row is stored outgoing (direction 2) and read, whatever the
	 * last argument (1, the group's recipient count or the source id, as the callers give it).
	 *
	 * @return the row id, -1 on failure
	 */
	public long insertFileTransfer(String userId, long sessionId, long aggregateSessionId,
								   FileTransferInfo info, String filename,
								   Uri filePath, Uri previewData, String messageId,
								   int state, int direction) {
		// One instant serves as both creation and last change time; the state is whatever the
		// caller passes.
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("type", Integer.valueOf(4));
		values.put("userid", userId);
		values.put("sessionid", Long.valueOf(sessionId));
		values.put("direction", Integer.valueOf(2));
		values.put("state", Integer.valueOf(state));
		values.put("creationTimestamp", Long.valueOf(now));
		values.put("timestamp", Long.valueOf(now));
		values.put("text1", filename);
		// Without info the row has no content type, path or preview, only the file name and
		// whichever uris and ids follow.
		if (info != null) {
			values.put("text2", info.getContentType());
			values.put("text3", info.getFilePath());
			// The preview type and bytes are stored together, and only when preview bytes exist,
			// so text5 is null whenever blob1 is.
			if (info.getPreviewData() != null) {
				values.put("text5", info.getPreviewContentType());
				values.put("blob1", info.getPreviewData());
			}
		}
		if (filePath != null) {
			values.put("text4", filePath.toString());
		}
		if (previewData != null) {
			values.put("text6", previewData.toString());
		}
		if (messageId != null) {
			values.put("text7", messageId);
		}
		// 0 or a negative value means a one-to-one transfer and leaves number4 null. For example,
		// an aggregate id of 42 stores group session 42, while sessionid holds the transfer's own
		// session.
		if (aggregateSessionId > 0L) {
			values.put("number4", Long.valueOf(aggregateSessionId));
		}
		values.put("number3", Integer.valueOf(1));
		values.put("number6", Integer.valueOf(0));
		// insert returns -1 instead of throwing when the row cannot be stored.
		return getWritableDatabase().insert("history", null, values);
	}

	/**
	 * Inserts a location share: text6 the message id, number4 the group session (null for a
	 * one-to-one share), the location columns from {@link #fillLocationValues}. Every caller
	 * records a place the user sends, so the row is stored outgoing (direction 2) and read,
	 * whatever the last argument (2, or the group's recipient count, as the callers give it).
	 *
	 * @return the row id, -1 on failure
	 */
	public long insertLocationSharing(String userId, long messageSessionId, long aggregateSessionId,
									  LocationInformation locationInformation, String messageId,
									  int state, int msgDirection) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("userid", userId);
		values.put("sessionid", Long.valueOf(messageSessionId));
		values.put("direction", Integer.valueOf(2));
		values.put("state", Integer.valueOf(state));
		values.put("creationTimestamp", Long.valueOf(now));
		values.put("timestamp", Long.valueOf(now));
		// The subclass puts the type and location columns here. locationInformation must not be
		// null, since its label is read on the next line.
		fillLocationValues(values, locationInformation);
		// Put after fillLocationValues, so the label wins over any text8 that method wrote. A null
		// label stores a null text8.
		values.put("text8", locationInformation.getLabel());
		if (messageId != null) {
			values.put("text6", messageId);
		}
		// As for file transfers: 0 or less leaves number4 null, and a positive group session id is
		// stored there.
		if (aggregateSessionId > 0L) {
			values.put("number4", Long.valueOf(aggregateSessionId));
		}
		values.put("number1", Integer.valueOf(1));
		values.put("number2", Integer.valueOf(0));
		return getWritableDatabase().insert("history", null, values);
	}

	/**
	 * Sets the state and info of the file transfer of the session.
	 *
	 * @return true if a row was updated
	 */
	public boolean updateFileTransferSessionState(long sessionId, int newState, long msgState) {
		// type=4 keeps a call or share row with the same session id out of the update. The result
		// is false when no transfer was recorded for the session.
		ContentValues values = new ContentValues(2);
		values.put("state", Integer.valueOf(newState));
		values.put("info", Long.valueOf(msgState));
		return getWritableDatabase().update("history", values, "sessionid=? AND type=4",
				new String[]{String.valueOf(sessionId)}) > 0;
	}

	/**
	 * Records an incoming (or missed, info 3) call from an "incomingCall" intent: number4 holds the
	 * media info (15 video), number5 0 until the call is seen. A call already recorded for the
	 * session is updated instead.
	 *
	 * @return the row id, -1 on failure
	 */
	public long insertIncomingCall(Intent intent) {
		// Missing info or mediaInfo extras store 0.
		ContentValues values = buildIncomingValues(intent);
		values.put("type", Integer.valueOf(3));
		values.put("info", Integer.valueOf(intent.getIntExtra("jibe.intent.extra.info", 0)));
		values.put("number4", Integer.valueOf(intent.getIntExtra("jibe.intent.extra.mediaInfo", 0)));
		values.put("number5", Integer.valueOf(0));
		// A second incomingCall intent for the same nonzero session rewrites the existing row,
		// keeping its creation time, instead of adding a row.
		return insertOrUpdateSession(3, values);
	}

	/**
	 * Records an incoming video share from an "incomingVideoShare" intent.
	 *
	 * @return the row id, -1 on failure
	 */
	public long insertVideoShare(Intent intent) {
		// Adds nothing beyond the incoming values and the type, so a repeated intent for the
		// session only refreshes userid, direction, timestamp and locked.
		ContentValues values = buildIncomingValues(intent);
		values.put("type", Integer.valueOf(5));
		return insertOrUpdateSession(5, values);
	}

	/**
	 * Records an outgoing call to the user; the state is its media info (15 video, 3 voice).
	 *
	 * @return the row id, -1 on failure
	 */
	public long recordCallState(String remoteUserId, long sessionId, int state) {
		ContentValues values = buildOutgoingValues(remoteUserId, sessionId, 3);
		values.put("number4", Integer.valueOf(state));
		// Set to 1 where an incoming call sets 0, so an outgoing call is recorded as already seen.
		values.put("number5", Integer.valueOf(1));
		return insertOrUpdateSession(3, values);
	}

	/**
	 * Records an outgoing video share to the user.
	 *
	 * @return the row id, -1 on failure
	 */
	public long linkRemoteSession(String remoteUserId, long sessionId) {
		// Follows the same path as recordCallState, but with type 5 and no extra columns.
		return insertOrUpdateSession(5, buildOutgoingValues(remoteUserId, sessionId, 5));
	}

	/**
	 * Stores the last event of a call or video share session: the event code as its state and the
	 * event info.
	 *
	 * @return true if a row was updated
	 */
	public boolean updateCallState(long sessionId, int eventCode, long info) {
		ContentValues values = new ContentValues(2);
		values.put("state", Integer.valueOf(eventCode));
		values.put("info", Long.valueOf(info));
		// Rows of both type 3 and type 5 with this session id get the new state and info.
		return getWritableDatabase().update("history", values, "sessionid=? AND (type=3 OR type=5)",
				new String[]{String.valueOf(sessionId)}) > 0;
	}

	/**
	 * Records an incoming chat session; number1 holds the chat type (2 one-to-one, 7 group).
	 *
	 * @return the row id, -1 on failure
	 */
	public long insertChatSession(String userId, long sessionId, int type) {
		return insertSession(userId, sessionId, type, 1);
	}

	/**
	 * Records an outgoing chat session; number1 holds the chat type (2 one-to-one, 7 group).
	 *
	 * @return the row id, -1 on failure
	 */
	public long insertOutgoingChatSession(String userId, long sessionId, int type) {
		return insertSession(userId, sessionId, type, 2);
	}

	private long insertSession(String userId, long sessionId, int type, int direction) {
		// Starts from the outgoing values (type 1, direction 2). The caller's direction then
		// overwrites it, so the incoming variant stores 1.
		ContentValues values = buildOutgoingValues(userId, sessionId, 1);
		values.put("direction", Integer.valueOf(direction));
		values.put("number1", Integer.valueOf(type));
		// A plain insert with no lookup, so recording the same session twice gives two rows.
		return getWritableDatabase().insert("history", null, values);
	}

	/**
	 * Records a state of the user in a group chat (6 left, 7 joined, 8 invited, 9 missed
	 * invitation).
	 *
	 * @return the row id, -1 on failure
	 */
	public long insertGroupState(String userId, long sessionId, long timestamp, int state) {
		// Passes info 0, so number1 is 0 for these states.
		return insertGroupStateChange(userId, sessionId, timestamp, state, 0L);
	}

	/**
	 * Records a change in a group chat: the state, the participants it concerns (userid, comma
	 * separated) and its info in number1; number2 and number3 start at 0.
	 *
	 * @return the row id, -1 on failure
	 */
	public long insertGroupStateChange(String userId, long sessionId, long timestamp, int state, long info) {
		ContentValues values = new ContentValues();
		values.put("type", Integer.valueOf(8));
		values.put("direction", Integer.valueOf(1));
		values.put("userid", userId);
		values.put("sessionid", Long.valueOf(sessionId));
		values.put("state", Integer.valueOf(state));
		// Both times come from the caller rather than the clock, so the row carries the moment the
		// change happened.
		values.put("creationTimestamp", Long.valueOf(timestamp));
		values.put("timestamp", Long.valueOf(timestamp));
		values.put("number1", Long.valueOf(info));
		values.put("number2", Integer.valueOf(0));
		values.put("number3", Integer.valueOf(0));
		return getWritableDatabase().insert("history", null, values);
	}

	/**
	 * Used by outgoing calls, video shares and chat sessions. Unlike buildIncomingValues it sets
	 * the type and leaves locked to its column default of 0.
	 */
	private static ContentValues buildOutgoingValues(String userId, long sessionId, int type) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("type", Integer.valueOf(type));
		values.put("direction", Integer.valueOf(2));
		values.put("userid", userId);
		values.put("sessionid", Long.valueOf(sessionId));
		values.put("creationTimestamp", Long.valueOf(now));
		values.put("timestamp", Long.valueOf(now));
		return values;
	}

	/**
	 * A call or video share has one row per session: an existing row is updated with the values,
	 * otherwise one is inserted. A call without a session id (0) is a row of its own.
	 */
	private long insertOrUpdateSession(int type, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// Every caller's builder puts sessionid, so this is the session of the item being stored.
		// For example, session 57 of a call gives the args "57" and "3".
		String[] args = {String.valueOf(values.getAsLong("sessionid")), String.valueOf(type)};
		long id = -1L;
		// SQLiteDatabase.beginTransaction is exclusive, so the lookup and the insert or update run
		// as one unit on this database.
		db.beginTransaction();
		try {
			// For example, two calls with session 0 give two rows, while two intents for session
			// 57 give one.
			Cursor cursor = db.query("history", new String[]{"id"}, "sessionid=? AND sessionid<>0 AND type=?",
					args, null, null, null);
			try {
				// If several rows match, only the first id is used.
				if (cursor.moveToFirst()) {
					id = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
			if (id == -1L) {
				id = db.insert("history", null, values);
			} else {
				// This mutates the caller's values. Every other column in them, timestamp
				// included, overwrites the existing row.
				values.remove("creationTimestamp");
				// The update count is not checked, and the existing row's id is returned.
				db.update("history", values, "id=?", new String[]{String.valueOf(id)});
			}
			// endTransaction rolls back unless this mark is reached, so an exception from query,
			// insert or update stores nothing.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// -1 only when the insert fails. After an update this is the id of the row that was found.
		return id;
	}
}
