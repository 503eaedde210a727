/*
 * Reads and writes the engine's ContactDatabase through one process-wide instance made by
 * getInstance. Queries run raw SQL on the Subscribers and UnknownBlockedUsers tables and collect
 * column 0 into hash sets, so results have no order and no duplicates. Every block or unblock ends
 * with notifyChange, so observers of ContactsUris.uri see the blocked list change. A service
 * status of 2 marks an RCS user throughout.
 */
package st.jibe.sdk.client.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import st.jibe.sdk.rcs.database.ContactDatabase;
import st.jibe.sdk.sync.internal.util.database.CursorCloser;

/**
 * The app's view of the engine's contact database: which numbers and phonebook contacts are RCS
 * (joyn) users, the capabilities last stored for a number, and the blocked numbers and contacts.
 * A phonebook contact is blocked through the blocked flag of its numbers in Subscribers; a number
 * that is not in the phonebook is blocked in UnknownBlockedUsers.
 */
public final class ContactsManager2 {

    /** The flag of a number known as an RCS user in {@link Capabilities#capabilityFlags}. */
    public static final int CAPABILITY_IMS = 0x01;

    private static ContactsManager2 instance;

    private final ContactDatabase database;

    /**
     * Holds the application context, so the singleton never keeps an activity alive.
     */
    private final Context context;

    /**
     * A number's row of the contact database.
     */
    public static final class ContactRecord {
        /** 0 not known yet, 1 not an RCS user, 2 an RCS user. */
        public int serviceStatus;
        public boolean isJibeEnabled;
        public boolean stickersSupported;
        public boolean httpFileTransferSupported;
        public boolean locationPushSupported;
        public boolean mmtelCallSupported;
        public boolean onlyMmtelVideoCallSupported;
        public long lastActivityTimestamp;
    }

    /**
     * The capabilities of a number as flags ({@link #CAPABILITY_IMS}).
     */
    public static final class Capabilities {
        public int capabilityFlags;
    }

    private ContactsManager2(Context context, ContactDatabase database) {
        this.context = context;
        this.database = database;
    }

    /** Tells the observers of the contact database (the blocked list) that it changed. */
    private void notifyChange() {
        // A null observer argument means no registered observer is skipped, including one that
        // caused the change.
        context.getContentResolver().notifyChange(ContactsUris.uri, null);
    }

    /**
     * The first call initialises ContactDatabase before asking for its instance; later calls
     * ignore their context and return the same object. Synchronized, so two concurrent first calls
     * cannot build two managers.
     */
    public static synchronized ContactsManager2 getInstance(Context context) {
        if (instance == null) {
            ContactDatabase.init(context);
            instance = new ContactsManager2(context.getApplicationContext(), ContactDatabase.getInstance());
        }
        return instance;
    }

    public ContactRecord getContactRecord(String number) {
        // Copies the database row field by field. For a row whose state is 1, serviceStatus is 1
        // and isJibeEnabled is false; state 2 sets isJibeEnabled true.
        ContactDatabase.ContactRecord row = database.getContactRecord(number);
        ContactRecord record = new ContactRecord();
        record.serviceStatus = row.state;
        record.isJibeEnabled = row.state == 2;
        record.stickersSupported = row.stickersSupported;
        record.httpFileTransferSupported = row.httpFileTransferSupported;
        record.locationPushSupported = row.locationPushSupported;
        record.mmtelCallSupported = row.mmtelCallSupported;
        record.onlyMmtelVideoCallSupported = row.onlyMmtelVideoCallSupported;
        record.lastActivityTimestamp = row.lastActivityTimestamp;
        return record;
    }

    public ContactRecord getContact(String number) {
        return getContactRecord(number);
    }

    public Capabilities getCapabilities(String number) {
        Capabilities capabilities = new Capabilities();
        // Only the IMS flag is ever set, and only when the database reports the number as known;
        // otherwise the flags stay 0.
        if (database.isKnown(number)) {
            capabilities.capabilityFlags |= CAPABILITY_IMS;
        }
        return capabilities;
    }

    public boolean isBlocked(String number) {
        return database.isBlocked(number);
    }

    /**
     * Blocks a number: its phonebook rows when it has some, else as an unknown user.
     *
     * @return true when it is blocked now
     */
    public boolean blockAddress(String number) {
        // A null number blocks nothing and returns false without touching the database.
        if (number == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("blocked", 1);
        SQLiteDatabase db = database.getWritableDatabase();
        // Marks the number blocked only on its phonebook rows. Rows with contactId 0 are skipped,
        // so such a number falls through to UnknownBlockedUsers.
        if (db.update("Subscribers", values, "number=? AND contactId<>0", new String[]{number}) > 0) {
            notifyChange();
            return true;
        }
        ContentValues unknown = new ContentValues();
        unknown.put("number", number);
        // With CONFLICT_IGNORE, a number already in the table makes the insert return -1, so
        // isBlocked then decides the result. A repeated block of an unknown number therefore still
        // returns true when isBlocked reports it blocked.
        boolean blocked = db.insertWithOnConflict("UnknownBlockedUsers", null, unknown, SQLiteDatabase.CONFLICT_IGNORE) != -1
                || database.isBlocked(number);
        notifyChange();
        return blocked;
    }

    /**
     * Blocks every number of a phonebook contact.
     *
     * @return true when the contact has a number in the database
     */
    public boolean blockId(long contactId) {
        ContentValues values = new ContentValues();
        values.put("blocked", 1);
        // A contact that is already blocked still matches its rows, so the update counts them and
        // this returns true again.
        boolean blocked = database.getWritableDatabase().update("Subscribers", values, "contactId=?",
                new String[]{String.valueOf(contactId)}) > 0;
        notifyChange();
        return blocked;
    }

    public void unblockAddress(String number) {
        if (number == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("blocked", 0);
        // Clears the flag on every row with this number, phonebook or not, and also removes it
        // from UnknownBlockedUsers, because blockAddress may have put it in either place.
        database.getWritableDatabase().update("Subscribers", values, "number=?", new String[]{number});
        database.delete("UnknownBlockedUsers", "number=?", new String[]{number});
        notifyChange();
    }

    public void unblockId(long contactId) {
        ContentValues values = new ContentValues();
        values.put("blocked", 0);
        database.getWritableDatabase().update("Subscribers", values, "contactId=?",
                new String[]{String.valueOf(contactId)});
        notifyChange();
    }

    /**
     * @return the blocked numbers, in the phonebook or not
     */
    public Set<String> getBlockedAddresses() {
        // getBlockedNumbers returns a new set, so adding the Subscribers rows to it changes
        // nothing stored; a number blocked in both places appears once.
        Set<String> numbers = getBlockedNumbers();
        numbers.addAll(queryStrings("SELECT number FROM Subscribers WHERE blocked=1", new String[0]));
        return numbers;
    }

    public Set<Long> getBlockedIds() {
        return getBlockedContactIds();
    }

    public Set<Long> getBlockedContactIds() {
        // DISTINCT collapses a contact with several blocked numbers to one id. contactId 0 is left
        // out because those rows belong to no phonebook contact.
        return queryLongs("SELECT DISTINCT contactId FROM Subscribers WHERE blocked=1 AND contactId<>0", new String[0]);
    }

    /**
     * @return the blocked numbers that are not in the phonebook
     */
    public Set<String> getBlockedNumbers() {
        return queryStrings("SELECT number FROM UnknownBlockedUsers", new String[0]);
    }

    /**
     * @return the phonebook contacts with a number that is an RCS user
     */
    public Set<Long> getJoynContactIds() {
        return queryLongs("SELECT DISTINCT contactId FROM Subscribers WHERE serviceStatus=? AND contactId<>0",
                new String[]{"2"});
    }

    public Set<Long> getJoynIds() {
        return getJoynContactIds();
    }

    public Set<String> getJoynNumbers() {
        // Unlike getJoynContactIds, this includes numbers with contactId 0.
        return queryStrings("SELECT number FROM Subscribers WHERE serviceStatus=?", new String[]{"2"});
    }

    /**
     * @return the RCS numbers of a phonebook contact
     */
    public Set<String> getUserIds(long contactId) {
        return queryStrings("SELECT number FROM Subscribers WHERE contactId=? AND serviceStatus=?",
                new String[]{String.valueOf(contactId), "2"});
    }

    /**
     * @return the numbers that belong to a phonebook contact
     */
    public Set<String> getContactNumbers() {
        return queryStrings("SELECT number FROM Subscribers WHERE contactId<>0", new String[0]);
    }

    /**
     * @return the blocked numbers, in the phonebook or not (the conversations tab's blocked rows)
     */
    public Set<String> getKnownNumbers() {
        return getBlockedAddresses();
    }

    /**
     * @return the numbers of the phonebook that are RCS users
     */
    public List<String> getImsContacts() {
        // Copies the set into a list, so the order is the hash set's iteration order, not the
        // query's.
        return new ArrayList<String>(queryStrings(
                "SELECT number FROM Subscribers WHERE serviceStatus=? AND contactId<>0", new String[]{"2"}));
    }

    private Set<String> queryStrings(String sql, String[] args) {
        Set<String> values = new HashSet<String>();
        // An empty result gives an empty set, never null.
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // Reads column 0 only, so each query must select the wanted value first; a NULL
                // value is kept as one null entry.
                values.add(cursor.getString(0));
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading throws.
            CursorCloser.close(cursor);
        }
        return values;
    }

    private Set<Long> queryLongs(String sql, String[] args) {
        Set<Long> values = new HashSet<Long>();
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getLong(0));
            }
        } finally {
            CursorCloser.close(cursor);
        }
        return values;
    }
}
