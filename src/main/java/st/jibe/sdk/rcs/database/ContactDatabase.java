/*
 * Keeps the engine's per-number records in an SQLite file opened through a process-wide singleton,
 * so init must run before getInstance returns anything but null. Every lookup goes through
 * getContactRecord, which turns a Subscribers row into a ContactRecord or returns a blank one.
 * getContactId, isKnown and isBlocked each read one field of that record, and isBlocked also
 * checks UnknownBlockedUsers. updateContact writes rows by update-then-insert keyed on the unique
 * number column, the same pattern ContactDatabase2 uses when it fills in phonebook ids.
 */
package st.jibe.sdk.rcs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brasavik.rcs.core.ims.service.capability.Capabilities;

/**
 * The engine's contact database: each known number (Subscribers) with its RCS state and the
 * capabilities last received, the presence content (PresenceContent) and the blocked numbers that
 * are not in the phonebook (UnknownBlockedUsers). The content provider
 * {@link ImsContactsProvider} serves these tables to the clients.
 * <p>
 * The service state of a number: 0 not known yet, 1 not an RCS user, 2 an RCS user.
 */
public class ContactDatabase extends SQLiteOpenHelper {

    /**
     * The file lives in the app's database directory. Renaming it starts a new empty database and
     * leaves the old file where it is.
     */
    private static final String DATABASE_NAME = "rcs_contacts.db";

    /**
     * Raising this makes onUpgrade drop all three tables and their rows on the next open, so every
     * stored state, block and capability is lost.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String SUBSCRIBERS = "Subscribers";

    /**
     * Set once by init and never cleared. Reads and writes happen only under the class lock, in
     * init and getInstance.
     */
    private static ContactDatabase instance;

    /**
     * A number as the database holds it. A number not in the database has a record with id 0 and
     * state 0.
     */
    public static class ContactRecord {
        /** The row id, 0 for a number not in the database. */
        public long id;
        /** The phonebook's contact id, 0 if none. */
        public long contactId;
        /**
         * The phonebook raw contact id and phone data row id that ContactDatabase2's import
         * writes. Both stay 0 until a phonebook entry with this number has been seen.
         */
        public long rawContactId;
        public long phoneId;
        /**
         * Set from the argument even when no row matches or the number is null.
         */
        public String number;
        /** 0 unknown, 1 not RCS, 2 RCS. */
        public int state;
        /**
         * Stored as integers, and read back through getBoolean, which counts any nonzero value as
         * true.
         */
        public boolean blocked;
        /**
         * Capability flags written by updateContact from a Capabilities object. All are false for
         * an unknown number and for a number never given capabilities.
         */
        public boolean chatSupported;
        public boolean fileTransferSupported;
        public boolean httpFileTransferSupported;
        public boolean imageSharingSupported;
        public boolean videoSharingSupported;
        public boolean locationPushSupported;
        public boolean mmtelCallSupported;
        public boolean mmtelVideoCallSupported;
        public boolean onlyMmtelVideoCallSupported;
        public boolean stickersSupported;
        /**
         * Taken from Capabilities.getLastActivityTimestamp; 0 until capabilities have been stored
         * for the number.
         */
        public long lastActivityTimestamp;
    }

    /**
     * Protected so that other callers go through init and share one instance.
     */
    protected ContactDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // Keeps the application context rather than an activity's, because the singleton
            // outlives any one component. The passed context is the fallback when
            // getApplicationContext returns null. Later calls are ignored, whatever context they
            // pass.
            instance = new ContactDatabase(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    /**
     * @return the database, null before {@link #init(Context)}
     */
    public static synchronized ContactDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no tables yet. number is UNIQUE in each table, which lets
        // the update-then-insert writes keep one row per number. The integer columns default to 0,
        // so a row inserted with only ids reads as state unknown with no capabilities.
        db.execSQL("CREATE TABLE Subscribers ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number TEXT NOT NULL UNIQUE, "
                + "contactId INTEGER NOT NULL DEFAULT 0, "
                + "rawContactId INTEGER NOT NULL DEFAULT 0, "
                + "phoneId INTEGER NOT NULL DEFAULT 0, "
                + "serviceStatus INTEGER NOT NULL DEFAULT 0, "
                + "blocked INTEGER NOT NULL DEFAULT 0, "
                + "chatSupported INTEGER NOT NULL DEFAULT 0, "
                + "fileTransferSupported INTEGER NOT NULL DEFAULT 0, "
                + "httpFileTransferSupported INTEGER NOT NULL DEFAULT 0, "
                + "imageSharingSupported INTEGER NOT NULL DEFAULT 0, "
                + "videoSharingSupported INTEGER NOT NULL DEFAULT 0, "
                + "locationPushSupported INTEGER NOT NULL DEFAULT 0, "
                + "mmtelCallSupported INTEGER NOT NULL DEFAULT 0, "
                + "mmtelVideoCallSupported INTEGER NOT NULL DEFAULT 0, "
                + "onlyMmtelVideoCallSupported INTEGER NOT NULL DEFAULT 0, "
                + "stickersSupported INTEGER NOT NULL DEFAULT 0, "
                + "lastActivityTimestamp INTEGER NOT NULL DEFAULT 0, "
                + "lastUpdate INTEGER NOT NULL DEFAULT 0)");
        // One row per number with the presence text, link, photo and the photo's etag. No method
        // of this class reads or writes this table.
        db.execSQL("CREATE TABLE PresenceContent ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number TEXT NOT NULL UNIQUE, "
                + "freeText TEXT, "
                + "favoriteLink TEXT, "
                + "photoEtag TEXT, "
                + "photo BLOB, "
                + "authorized INTEGER NOT NULL DEFAULT 0, "
                + "timestamp INTEGER NOT NULL DEFAULT 0)");
        // Holds only numbers. isBlocked consults it after the blocked flag of Subscribers.
        db.execSQL("CREATE TABLE UnknownBlockedUsers ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops run before onCreate so that its CREATE TABLE statements do not fail on
        // existing tables. All stored rows are discarded.
        db.execSQL("DROP TABLE IF EXISTS Subscribers");
        db.execSQL("DROP TABLE IF EXISTS PresenceContent");
        db.execSQL("DROP TABLE IF EXISTS UnknownBlockedUsers");
        onCreate(db);
    }

    /**
     * Deletes the rows of a table that match.
     *
     * @return the number of rows deleted
     */
    public int delete(String table, String where, String[] args) {
        // A null where deletes every row of the table, as SQLiteDatabase.delete does.
        return getWritableDatabase().delete(table, where, args);
    }

    /**
     * @return the record of a number; never null: an unknown number has id 0 and state 0
     */
    public ContactRecord getContactRecord(String number) {
        // A new record is returned on every path, so callers never need a null check.
        ContactRecord record = new ContactRecord();
        record.number = number;
        // A null number skips the query, because a null selection argument cannot be bound.
        if (number == null) {
            return record;
        }
        // Selects all columns. The UNIQUE number column means at most one row matches, so only the
        // first row is read.
        Cursor cursor = getReadableDatabase().query(SUBSCRIBERS, null, "number=?", new String[]{number},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // Columns are found by name, so their order in onCreate does not matter. A missing
                // column throws IllegalArgumentException rather than reading the wrong field.
                record.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                record.contactId = cursor.getLong(cursor.getColumnIndexOrThrow("contactId"));
                record.rawContactId = cursor.getLong(cursor.getColumnIndexOrThrow("rawContactId"));
                record.phoneId = cursor.getLong(cursor.getColumnIndexOrThrow("phoneId"));
                record.state = cursor.getInt(cursor.getColumnIndexOrThrow("serviceStatus"));
                record.blocked = getBoolean(cursor, "blocked");
                record.chatSupported = getBoolean(cursor, "chatSupported");
                record.fileTransferSupported = getBoolean(cursor, "fileTransferSupported");
                record.httpFileTransferSupported = getBoolean(cursor, "httpFileTransferSupported");
                record.imageSharingSupported = getBoolean(cursor, "imageSharingSupported");
                record.videoSharingSupported = getBoolean(cursor, "videoSharingSupported");
                record.locationPushSupported = getBoolean(cursor, "locationPushSupported");
                record.mmtelCallSupported = getBoolean(cursor, "mmtelCallSupported");
                record.mmtelVideoCallSupported = getBoolean(cursor, "mmtelVideoCallSupported");
                record.onlyMmtelVideoCallSupported = getBoolean(cursor, "onlyMmtelVideoCallSupported");
                record.stickersSupported = getBoolean(cursor, "stickersSupported");
                record.lastActivityTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastActivityTimestamp"));
            }
        } finally {
            // Closed in finally so that a failed read does not leak the cursor.
            cursor.close();
        }
        return record;
    }

    /**
     * @see #getContactRecord(String)
     */
    public ContactRecord getContact(String number) {
        return getContactRecord(number);
    }

    /**
     * @return the phonebook's contact id of a number, 0 if none
     */
    public long getContactId(String number) {
        // Reads a whole row to return one field. A number absent from Subscribers gives 0.
        return getContactRecord(number).contactId;
    }

    /**
     * @return true for a number known as an RCS user
     */
    public boolean isKnown(String number) {
        // Only state 2 counts. A number seen in the phonebook but never checked (0), or found not
        // to be RCS (1), gives false.
        return getContactRecord(number).state == 2;
    }

    /**
     * @return true for a number the user blocked, in the phonebook or not
     */
    public boolean isBlocked(String number) {
        if (number == null) {
            return false;
        }
        // The Subscribers flag is checked first, and UnknownBlockedUsers is queried only when that
        // flag is false. A number blocked in either table gives true.
        if (getContactRecord(number).blocked) {
            return true;
        }
        Cursor cursor = getReadableDatabase().query("UnknownBlockedUsers", new String[]{"_id"}, "number=?",
                new String[]{number}, null, null, null);
        try {
            // Any matching row is enough. The UNIQUE constraint keeps the count at 0 or 1.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the service state of a number, with the capabilities received for it. Without
     * capabilities only the state changes, and the capabilities stored before are kept.
     */
    public synchronized void updateContact(String number, int state, Capabilities capabilities) {
        if (number == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // serviceStatus and lastUpdate are written on every call, so a state-only update still
        // stamps the row with the current time.
        values.put("serviceStatus", state);
        values.put("lastUpdate", System.currentTimeMillis());
        // With null capabilities the capability columns are left out of the values. An update then
        // keeps their old contents, and an insert gets their 0 defaults.
        if (capabilities != null) {
            // Booleans are stored as SQLite integers 1 or 0, which is what getBoolean reads.
            // fileTransferSupported holds the MSRP transfer flag, kept apart from the HTTP flag.
            values.put("chatSupported", capabilities.isChatSupported());
            values.put("fileTransferSupported", capabilities.isMsrpFileTransferSupported());
            values.put("httpFileTransferSupported", capabilities.isHttpFileTransferSupported());
            values.put("imageSharingSupported", capabilities.isImageSharingSupported());
            values.put("videoSharingSupported", capabilities.isVideoSharingSupported());
            values.put("locationPushSupported", capabilities.isLocationPushSupported());
            values.put("mmtelCallSupported", capabilities.isMMTelVoiceCallSupported());
            values.put("mmtelVideoCallSupported", capabilities.isMMTelVideoCallSupported());
            values.put("onlyMmtelVideoCallSupported", capabilities.isOnlyMMTelVideoCallSupported());
            values.put("stickersSupported", capabilities.areStickersSupported());
            values.put("lastActivityTimestamp", capabilities.getLastActivityTimestamp());
        }
        SQLiteDatabase db = getWritableDatabase();
        // Tries an update first and inserts only when no row matched. The insert uses the same
        // values plus number, and leaves the phonebook ids at 0 until the import fills them.
        // Example: updateContact(n, 2, null) for an absent n inserts a row with state 2 and every
        // flag 0.
        if (db.update(SUBSCRIBERS, values, "number=?", new String[]{number}) == 0) {
            values.put("number", number);
            db.insert(SUBSCRIBERS, null, values);
        }
    }

    /**
     * Throws IllegalArgumentException through getColumnIndexOrThrow when the column is absent.
     */
    private static boolean getBoolean(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }
}
