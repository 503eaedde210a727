/*
 * Stand-in for Android's SMS/MMS telephony provider (authorities sms, mms and mms-sms), which a
 * device has and Robolectric, this app's host here, lacks. A small working replacement over
 * SQLite with the tables, columns and URIs of android.provider.Telephony that the app reads and
 * writes: SMS by box, MMS with its parts (files) and addresses, threads with their canonical
 * addresses, conversations and the messages of a conversation. The start and the tests register
 * it for its three authorities, as the device would have it.
 */
package host.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thread rows are kept current by this class itself, recomputed from the messages view after each
 * insert, update and delete. A device's provider keeps them current with database triggers
 * instead.
 */
public class TelephonyProviderStandIn extends SqliteProviderStandIn {

    private static final int SMS = 1;
    private static final int SMS_BOX = 2;
    private static final int SMS_ID = 3;
    private static final int MMS = 10;
    private static final int MMS_BOX = 11;
    private static final int MMS_ID = 12;
    private static final int MMS_PARTS = 13;
    private static final int MMS_PART = 14;
    private static final int MMS_ADDR = 15;
    private static final int MMS_ALL_PARTS = 16;
    private static final int CONVERSATIONS = 20;
    private static final int CONVERSATION = 21;
    private static final int THREAD_ID = 22;
    private static final int CANONICAL_ADDRESSES = 23;
    private static final int CANONICAL_ADDRESS = 24;

    private static final String[] SMS_BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final String[] MMS_BOXES = {"", "inbox", "sent", "drafts", "outbox"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "#/part", MMS_PARTS);
        MATCHER.addURI("mms", "part", MMS_ALL_PARTS);
        MATCHER.addURI("mms", "part/#", MMS_PART);
        MATCHER.addURI("mms", "#/addr", MMS_ADDR);
        for (int box = 1; box < SMS_BOXES.length; box++) {
            MATCHER.addURI("sms", SMS_BOXES[box], SMS_BOX);
            MATCHER.addURI("sms", SMS_BOXES[box] + "/#", SMS_ID);
        }
        for (int box = 1; box < MMS_BOXES.length; box++) {
            MATCHER.addURI("mms", MMS_BOXES[box], MMS_BOX);
            MATCHER.addURI("mms", MMS_BOXES[box] + "/#", MMS_ID);
        }
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS);
    }

    private static final String SCHEMA = "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
            + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
            + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
            + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
            + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0);"
            + "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
            + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
            + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
            + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
            + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
            + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
            + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0);"
            + "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
            + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER,"
            + " ctt_t TEXT, _data TEXT, text TEXT);"
            + "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
            + " address TEXT, type INTEGER, charset INTEGER);"
            + "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT);"
            + "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
            + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
            + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
            + " has_attachment INTEGER DEFAULT 0);"
            + "CREATE VIEW conversations AS SELECT t._id AS _id, t._id AS thread_id, t.date AS date,"
            + " t.date AS normalized_date, t.message_count AS message_count, t.recipient_ids AS recipient_ids,"
            + " t.snippet AS snippet, t.snippet_cs AS snippet_cs, t.read AS read, t.archived AS archived,"
            + " t.type AS type, t.error AS error, t.has_attachment AS has_attachment,"
            + " (SELECT address FROM canonical_addresses WHERE _id = CAST(t.recipient_ids AS INTEGER)) AS address"
            + " FROM threads t;"
            + "CREATE VIEW messages AS SELECT 'sms' AS transport_type, _id, thread_id, address, body, NULL AS sub,"
            + " date, date AS normalized_date, date_sent, read, seen, type, NULL AS msg_box, status, locked,"
            + " error_code, NULL AS m_type, NULL AS ct_t, NULL AS m_id, NULL AS tr_id, NULL AS st, sub_id FROM sms"
            + " UNION ALL SELECT 'mms' AS transport_type, _id, thread_id, NULL AS address, NULL AS body, sub,"
            + " date, date * 1000 AS normalized_date, date_sent, read, seen, NULL AS type, msg_box, NULL AS status,"
            + " locked, NULL AS error_code, m_type, ct_t, m_id, tr_id, st, sub_id FROM pdu";

    public TelephonyProviderStandIn() {
        super(SCHEMA);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case SMS_ID:
                return "vnd.android.cursor.item/sms";
            // MMS URIs get cursor-style types here. A device's MmsProvider answers vnd.android/mms
            // for a single message and vnd.android-dir/mms for a list.
            case MMS_ID:
                return "vnd.android.cursor.item/mms";
            case MMS_PART:
                return queryString("SELECT ct FROM part WHERE _id = ?", uri.getLastPathSegment());
            default:
                return "vnd.android.cursor.dir/" + uri.getAuthority();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String defaultOrder = "date DESC";
        switch (MATCHER.match(uri)) {
            case MMS_PARTS:
            case MMS_ALL_PARTS:
                table = "part";
                defaultOrder = "seq";
                break;
            case MMS_PART:
            case MMS_ADDR:
                table = tableFor(uri);
                defaultOrder = null;
                break;
            // This always returns rows of the threads view, carrying only the first recipient's
            // address. On a device, a conversations query without simple=true returns the newest
            // message of each thread instead.
            case CONVERSATIONS:
                table = "conversations";
                break;
            case CONVERSATION:
                table = "messages";
                defaultOrder = "normalized_date";
                break;
            case THREAD_ID: {
                MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
                cursor.addRow(new Object[] {threadIdFor(uri.getQueryParameters("recipient"))});
                return cursor;
            }
            case CANONICAL_ADDRESSES:
            case CANONICAL_ADDRESS:
                table = "canonical_addresses";
                defaultOrder = null;
                break;
            default:
                table = tableFor(uri);
                break;
        }
        return query(uri, table, named(uri), projection, selection, selectionArgs,
                sortOrder != null ? sortOrder : defaultOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        List<String> segments = uri.getPathSegments();
        long id;
        Uri result;
        switch (MATCHER.match(uri)) {
            case SMS:
            case SMS_BOX: {
                if (MATCHER.match(uri) == SMS_BOX) {
                    row.put("type", box(SMS_BOXES, segments.get(0)));
                }
                if (!row.containsKey("date")) {
                    row.put("date", System.currentTimeMillis());
                }
                if (row.getAsLong("thread_id") == null && row.getAsString("address") != null) {
                    row.put("thread_id", threadIdFor(Collections.singletonList(row.getAsString("address"))));
                }
                if (!row.containsKey("read") && row.getAsInteger("type") != null && row.getAsInteger("type") != 1) {
                    row.put("read", 1);
                }
                id = db.insert("sms", null, row);
                updateThread(row.getAsLong("thread_id"));
                result = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
                break;
            }
            case MMS:
            case MMS_BOX: {
                if (MATCHER.match(uri) == MMS_BOX) {
                    row.put("msg_box", box(MMS_BOXES, segments.get(0)));
                }
                if (!row.containsKey("date")) {
                    row.put("date", System.currentTimeMillis() / 1000);
                }
                id = db.insert("pdu", "sub", row);
                updateThread(row.getAsLong("thread_id"));
                result = ContentUris.withAppendedId(Uri.parse("content://mms"), id);
                break;
            }
            case MMS_PARTS: {
                row.put("mid", Long.parseLong(segments.get(0)));
                id = db.insert("part", "ct", row);
                String type = row.getAsString("ct");
                if (row.getAsString("text") == null && type != null && !type.startsWith("text/")
                        && !"application/smil".equals(type)) {
                    File dir = new File(getContext().getFilesDir(), "mms-parts");
                    dir.mkdirs();
                    ContentValues data = new ContentValues();
                    data.put("_data", new File(dir, "part-" + id).getAbsolutePath());
                    db.update("part", data, "_id = ?", new String[] {String.valueOf(id)});
                }
                result = Uri.parse("content://mms/part/" + id);
                break;
            }
            case MMS_ADDR:
                row.put("msg_id", Long.parseLong(segments.get(0)));
                id = db.insert("addr", "address", row);
                result = Uri.parse("content://mms/" + segments.get(0) + "/addr/" + id);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChange();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only URIs that tableFor knows can be updated, so conversations/# throws
        // IllegalArgumentException here. A device's provider applies such an update to the
        // messages of that thread.
        String table = tableFor(uri);
        Named named = named(uri);
        int count = helper.getWritableDatabase().update(table, values, named.where(selection),
                named.args(selectionArgs));
        if (count > 0) {
            refreshThreads();
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        Named named = named(uri);
        String where = named.where(selection);
        String[] args = named.args(selectionArgs);
        if (MATCHER.match(uri) == CONVERSATIONS || MATCHER.match(uri) == CONVERSATION) {
            count = db.delete("sms", where, args);
            count += deleteMms(db, where, args);
        } else if ("pdu".equals(tableFor(uri))) {
            count = deleteMms(db, where, args);
        } else {
            count = db.delete(tableFor(uri), where, args);
        }
        if (count > 0) {
            refreshThreads();
            notifyChange();
        }
        return count;
    }

    private static int deleteMms(SQLiteDatabase db, String where, String[] args) {
        Cursor ids = db.query("pdu", new String[] {"_id"}, where, args, null, null, null);
        try {
            while (ids.moveToNext()) {
                String[] id = {ids.getString(0)};
                Cursor files = db.query("part", new String[] {"_data"}, "mid = ? AND _data IS NOT NULL", id, null, null,
                        null);
                while (files.moveToNext()) {
                    new File(files.getString(0)).delete();
                }
                files.close();
                db.delete("part", "mid = ?", id);
                db.delete("addr", "msg_id = ?", id);
            }
        } finally {
            ids.close();
        }
        return db.delete("pdu", where, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != MMS_PART) {
            throw new FileNotFoundException(uri.toString());
        }
        String path = queryString("SELECT _data FROM part WHERE _id = ?", uri.getLastPathSegment());
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** The thread of exactly these recipients, made with their canonical addresses if it is new. */
    private long threadIdFor(List<String> recipients) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<Long> ids = new ArrayList<Long>();
        for (String recipient : recipients) {
            long id = -1;
            Cursor known = db.query("canonical_addresses", new String[] {"_id", "address"}, null, null, null, null, null);
            try {
                while (known.moveToNext()) {
                    if (PhoneNumberUtils.compare(known.getString(1), recipient)) {
                        id = known.getLong(0);
                        break;
                    }
                }
            } finally {
                known.close();
            }
            if (id < 0) {
                ContentValues address = new ContentValues();
                address.put("address", recipient);
                id = db.insert("canonical_addresses", null, address);
            }
            ids.add(id);
        }
        Collections.sort(ids);
        StringBuilder recipientIds = new StringBuilder();
        for (Long id : ids) {
            recipientIds.append(recipientIds.length() == 0 ? "" : " ").append(id);
        }
        String existing = queryString("SELECT _id FROM threads WHERE recipient_ids = ?", recipientIds.toString());
        if (existing != null) {
            return Long.parseLong(existing);
        }
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", recipientIds.toString());
        thread.put("date", System.currentTimeMillis());
        return db.insert("threads", null, thread);
    }

    /**
     * A thread whose messages are all gone stays here with a count of zero and a null snippet. A
     * device's provider deletes a thread once it has no messages left.
     */
    private void updateThread(Long threadId) {
        if (threadId == null) {
            return;
        }
        String[] id = {String.valueOf(threadId)};
        helper.getWritableDatabase().execSQL("UPDATE threads SET"
                + " message_count = (SELECT count(*) FROM messages WHERE thread_id = threads._id),"
                + " date = coalesce((SELECT max(normalized_date) FROM messages WHERE thread_id = threads._id), date),"
                + " snippet = (SELECT coalesce(body, sub) FROM messages WHERE thread_id = threads._id"
                + " ORDER BY normalized_date DESC, _id DESC LIMIT 1),"
                + " read = NOT EXISTS (SELECT 1 FROM messages WHERE thread_id = threads._id AND read = 0),"
                + " has_attachment = EXISTS (SELECT 1 FROM pdu WHERE thread_id = threads._id)"
                + " WHERE _id = ?", id);
    }

    private void refreshThreads() {
        Cursor threads = helper.getReadableDatabase().rawQuery("SELECT _id FROM threads", null);
        try {
            while (threads.moveToNext()) {
                updateThread(threads.getLong(0));
            }
        } finally {
            threads.close();
        }
    }

    private static String tableFor(Uri uri) {
        switch (MATCHER.match(uri)) {
            case SMS:
            case SMS_BOX:
            case SMS_ID:
                return "sms";
            case MMS:
            case MMS_BOX:
            case MMS_ID:
                return "pdu";
            case MMS_PARTS:
            case MMS_PART:
            case MMS_ALL_PARTS:
                return "part";
            case MMS_ADDR:
                return "addr";
            case CONVERSATIONS:
                return "threads";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** @return the rows a URI names within its table */
    private static Named named(Uri uri) {
        List<String> segments = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case SMS_ID:
            case MMS_ID:
            case MMS_PART:
            case CANONICAL_ADDRESS:
                return new Named("_id = ?", ContentUris.parseId(uri));
            case SMS_BOX:
                return new Named("type = ?", box(SMS_BOXES, segments.get(0)));
            case MMS_BOX:
                return new Named("msg_box = ?", box(MMS_BOXES, segments.get(0)));
            case MMS_PARTS:
                return new Named("mid = ?", Long.parseLong(segments.get(0)));
            case MMS_ADDR:
                return new Named("msg_id = ?", Long.parseLong(segments.get(0)));
            case CONVERSATION:
                return new Named("thread_id = ?", ContentUris.parseId(uri));
            default:
                return Named.ALL;
        }
    }

    private static int box(String[] boxes, String name) {
        for (int box = 1; box < boxes.length; box++) {
            if (boxes[box].equals(name)) {
                return box;
            }
        }
        return 0;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://sms/"), null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms/"), null);
    }
}
