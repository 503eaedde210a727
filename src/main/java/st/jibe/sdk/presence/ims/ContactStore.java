/*
 * Keeps per-number presence state in SQLite behind a lazily created singleton. init builds it only
 * once ContactDatabase has an instance, and the constructor creates both tables if they are
 * missing. Every row write goes through write, an update-then-insert keyed by number that stamps
 * the time, so each state setter or presence saver changes only its own columns and leaves the
 * rest of the row as stored. The bulk setters wrap their loops in one transaction, and the
 * returned cursors are for the caller to close.
 */
package st.jibe.sdk.presence.ims;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import st.jibe.sdk.client.presence.PresenceContent;
import st.jibe.sdk.client.presence.PresenceContentLink;
import st.jibe.sdk.client.presence.PresenceData;
import st.jibe.sdk.client.presence.PresenceSharingState;
import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.sync.internal.util.database.CursorCloser;

/**
 * The presence side of the engine's contact database: for each contact number the state of
 * presence sharing with it, the shared features, and the presence it published (table Presence),
 * and the presence documents fetched by their URL and ETag (table PresenceDocuments). Its tables
 * live in the database of {@link ContactDatabase}, beside Subscribers, so the auto-sharer's
 * queries can join the two.
 */
public final class ContactStore {

    private static final String PRESENCE = "Presence";

    private static final String DOCUMENTS = "PresenceDocuments";

    /**
     * This stays null until init finds a ContactDatabase, so the static methods check for null
     * before using it.
     */
    private static ContactStore instance;

    private final ContactDatabase database;

    private String localIdentity;

    private ContactStore(ContactDatabase database) {
        this.database = database;
        // This runs on construction, so the first successful getInstance also opens the writable
        // database. IF NOT EXISTS makes both statements no-ops once the tables exist.
        SQLiteDatabase db = database.getWritableDatabase();
        // number is UNIQUE, so write keeps one row per contact. sharingState defaults to UNKNOWN,
        // so a row first created by savePresence reads back as UNKNOWN.
        db.execSQL("CREATE TABLE IF NOT EXISTS Presence ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number TEXT NOT NULL UNIQUE, "
                + "sharingState TEXT NOT NULL DEFAULT 'UNKNOWN', "
                + "features TEXT, "
                + "availability TEXT, "
                + "freeText TEXT, "
                + "displayName TEXT, "
                + "favoriteLink TEXT, "
                + "iconLink TEXT, "
                + "iconEtag TEXT, "
                + "timestamp INTEGER NOT NULL DEFAULT 0)");
        // url is UNIQUE, so saveContent keeps one cached document per URL and overwrites it when a
        // new copy is saved.
        db.execSQL("CREATE TABLE IF NOT EXISTS PresenceDocuments ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "url TEXT NOT NULL UNIQUE, "
                + "etag TEXT, "
                + "contentType TEXT, "
                + "description TEXT, "
                + "data BLOB)");
    }

    /**
     * Opens the store over the contact database, which must be initialized first.
     */
    public static synchronized void init() {
        // Without a ContactDatabase instance this does nothing and getInstance returns null, so
        // callers must handle null until the contact database exists.
        if (instance == null && ContactDatabase.getInstance() != null) {
            instance = new ContactStore(ContactDatabase.getInstance());
        }
    }

    public static synchronized ContactStore getInstance() {
        // init is retried on every call, so the store appears as soon as the contact database
        // does.
        init();
        return instance;
    }

    public void setLocalIdentity(String localIdentity) {
        this.localIdentity = localIdentity;
    }

    public boolean contains(String number) {
        Cursor cursor = database.getReadableDatabase().query(PRESENCE, new String[]{"_id"}, "number=?",
                new String[]{number}, null, null, null);
        try {
            // A row made by a state setter alone also counts, so this can be true with no presence
            // stored.
            return cursor.getCount() > 0;
        } finally {
            CursorCloser.close(cursor);
        }
    }

    /**
     * @return the sharing state with a number, UNKNOWN for a number not stored
     */
    public PresenceSharingState getSharingState(String number) {
        Cursor cursor = database.getReadableDatabase().query(PRESENCE, new String[]{"sharingState"}, "number=?",
                new String[]{number}, null, null, null);
        try {
            // valueOf throws IllegalArgumentException for a name that is not a constant. This
            // class writes the column only with state.name() or the UNKNOWN default.
            return cursor.moveToFirst() ? PresenceSharingState.valueOf(cursor.getString(0)) : PresenceSharingState.UNKNOWN;
        } finally {
            CursorCloser.close(cursor);
        }
    }

    /**
     * Stores the presence a contact published; its sharing state is kept.
     */
    public void savePresence(PresenceData data) {
        // presenceValues carries no sharingState, so an existing row keeps its state and a new row
        // gets the UNKNOWN default.
        write(data.getPresentity(), presenceValues(data));
    }

    public void savePresenceWithState(PresenceData data, PresenceSharingState state) {
        ContentValues values = presenceValues(data);
        // The state is added to the same values, so the presence and the state go in one upsert.
        values.put("sharingState", state.name());
        write(data.getPresentity(), values);
    }

    public void setUserState(String number, PresenceSharingState state) {
        ContentValues values = new ContentValues();
        values.put("sharingState", state.name());
        // Only the state and the timestamp change; the presence and features columns keep what is
        // stored.
        write(number, values);
    }

    public void setUserSharingState(String number, PresenceSharingState state, List<String> features) {
        // features is replaced as well, and a null list clears it to NULL.
        write(number, sharingValues(state, features));
    }

    public void setState(Collection<String> numbers, PresenceSharingState state) {
        SQLiteDatabase db = database.getWritableDatabase();
        // If setTransactionSuccessful is not reached, endTransaction rolls back every row written
        // in the loop.
        db.beginTransaction();
        try {
            for (String number : numbers) {
                setUserState(number, state);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setSharingState(Collection<String> numbers, PresenceSharingState state, List<String> features) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String number : numbers) {
                // Each number gets a fresh ContentValues because write adds the number and the
                // timestamp to the object it is given.
                write(number, sharingValues(state, features));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves the numbers that are in state {@code from} to state {@code to}; the others keep
     * theirs.
     */
    public void changeStates(Collection<String> numbers, PresenceSharingState to, PresenceSharingState from) {
        // Each number is checked and moved on its own, outside a transaction, so numbers already
        // moved stay moved if a later one fails.
        for (String number : numbers) {
            changeStateFrom(number, to, from);
        }
    }

    /**
     * Moves a number to state {@code to} when its state is one of {@code from}; a number not
     * stored is in state UNKNOWN.
     *
     * @return true when the state changed
     */
    public synchronized boolean changeStateFrom(String number, PresenceSharingState to, PresenceSharingState... from) {
        // The method lock is the same object that write locks, so no upsert through this store
        // lands between this read and the write. Example: from {UNKNOWN, REQUESTED} with a number
        // that is not stored gives current UNKNOWN, so a row is created in state to.
        PresenceSharingState current = getSharingState(number);
        for (PresenceSharingState state : from) {
            if (state == current) {
                setUserState(number, to);
                return true;
            }
        }
        return false;
    }

    /**
     * The same per-number state write as setState, keyed by the map instead, all in one
     * transaction.
     */
    public void updateSharingStates(Map<String, PresenceSharingState> states) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, PresenceSharingState> entry : states.entrySet()) {
                setUserState(entry.getKey(), entry.getValue());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves each presence and keeps the stored states, all in one transaction.
     */
    public void updateSharingData(Collection<PresenceData> data) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            for (PresenceData presence : data) {
                savePresence(presence);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the document stored for the URL when its ETag is the one given, else null
     */
    public PresenceContent findContent(String url, String etag) {
        // A null URL never matches and returns no query.
        if (url == null) {
            return null;
        }
        Cursor cursor = database.getReadableDatabase().query(DOCUMENTS,
                new String[]{"url", "etag", "contentType", "description", "data"}, "url=?", new String[]{url},
                null, null, null);
        try {
            // TextUtils.equals treats two nulls as equal, so a null ETag matches a stored null. A
            // stored copy with another ETag is reported as not found.
            if (cursor.moveToFirst() && TextUtils.equals(etag, cursor.getString(1))) {
                return new PresenceContent(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getBlob(4));
            }
            return null;
        } finally {
            CursorCloser.close(cursor);
        }
    }

    public void saveContent(PresenceContent content) {
        ContentValues values = new ContentValues();
        values.put("etag", content.getEtag());
        values.put("contentType", content.getContentType());
        values.put("description", content.getDescription());
        values.put("data", content.getData());
        SQLiteDatabase db = database.getWritableDatabase();
        // An unknown URL updates 0 rows and is then inserted, with the url column added only for
        // the insert.
        if (db.update(DOCUMENTS, values, "url=?", new String[]{content.getUrl()}) == 0) {
            values.put("url", content.getUrl());
            db.insert(DOCUMENTS, null, values);
        }
    }

    /**
     * The numbers presence is shared with (ACTIVE or REQUESTED: column 0 is 1) or not (0), column
     * 1 the number, for the numbers that are no longer RCS contacts of the phonebook.
     */
    public static Cursor queryAuthorizedContacts() {
        // This is static and goes through getInstance, so it returns null while no store can be
        // made.
        ContactStore store = getInstance();
        if (store == null) {
            return null;
        }
        // The LEFT JOIN keeps presence rows without any Subscribers row (s._id IS NULL); other
        // rows pass when contactId is 0 or serviceStatus is not 2. Example: an ACTIVE number with
        // no subscriber row gives (1, number).
        return store.database.getReadableDatabase().rawQuery(
                "SELECT CASE WHEN p.sharingState IN (?, ?) THEN 1 ELSE 0 END, p.number FROM Presence p "
                        + "LEFT JOIN Subscribers s ON s.number = p.number "
                        + "WHERE s._id IS NULL OR s.contactId = 0 OR s.serviceStatus <> 2",
                new String[]{PresenceSharingState.ACTIVE.name(), PresenceSharingState.REQUESTED.name()});
    }

    /**
     * @return the RCS contacts of the phonebook presence is not shared with yet, column 0 the
     *         number
     */
    public Cursor queryNewContacts() {
        // A row that savePresence created, still UNKNOWN, also counts here as not shared yet.
        return database.getReadableDatabase().rawQuery(
                "SELECT s.number FROM Subscribers s LEFT JOIN Presence p ON p.number = s.number "
                        + "WHERE s.serviceStatus = 2 AND s.contactId <> 0 AND (p._id IS NULL OR p.sharingState = ?)",
                new String[]{PresenceSharingState.UNKNOWN.name()});
    }

    /**
     * Drops the presence rows of the numbers.
     */
    public static void removeContacts(Set<String> numbers) {
        ContactStore store = getInstance();
        if (store == null || numbers == null) {
            return;
        }
        // One delete per number, outside a transaction; a number without a row deletes nothing,
        // and an empty set does nothing.
        for (String number : numbers) {
            store.database.delete(PRESENCE, "number=?", new String[]{number});
        }
    }

    private void write(String number, ContentValues values) {
        // A null number, such as a PresenceData without a presentity, is dropped silently.
        if (number == null) {
            return;
        }
        values.put("timestamp", System.currentTimeMillis());
        SQLiteDatabase db = database.getWritableDatabase();
        // The lock keeps the update and the insert together within this store, so two writers of a
        // new number do not both insert; the second insert would fail on the UNIQUE number column.
        synchronized (this) {
            if (db.update(PRESENCE, values, "number=?", new String[]{number}) == 0) {
                // number is added only for the insert, because the update matches by the where
                // clause; this changes the caller's values object.
                values.put("number", number);
                db.insert(PRESENCE, null, values);
            }
        }
    }

    private static ContentValues sharingValues(PresenceSharingState state, List<String> features) {
        ContentValues values = new ContentValues();
        values.put("sharingState", state.name());
        // Features are stored comma-joined, e.g. [chat, ft] becomes "chat,ft"; a null list stays
        // NULL and clears the column.
        values.put("features", features == null ? null : TextUtils.join(",", features));
        return values;
    }

    private static ContentValues presenceValues(PresenceData data) {
        ContentValues values = new ContentValues();
        values.put("availability", data.getAvailability());
        values.put("freeText", data.getFreeText());
        values.put("displayName", data.getDisplayName());
        values.put("favoriteLink", data.getFavouriteLink());
        // A null portrait link clears both icon columns.
        PresenceContentLink icon = data.getPortraitIconLink();
        values.put("iconLink", icon == null ? null : icon.getLink());
        values.put("iconEtag", icon == null ? null : icon.getEtag());
        return values;
    }
}
