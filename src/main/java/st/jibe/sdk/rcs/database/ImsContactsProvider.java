/*
 * Exposes the Subscribers, PresenceContent and UnknownBlockedUsers tables of ContactDatabase
 * through a content provider, picking the table from the code the UriMatcher assigns to the
 * request path. Each write goes straight to its table and, when it changes at least one row,
 * notifies observers through the resolver cached in onCreate. Queries register the request URI on
 * the returned cursor so those notifications reach it. A fourth path answers only queries, with a
 * row count of Subscribers.
 */
package st.jibe.sdk.rcs.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import st.jibe.sdk.client.contacts.ContactsUris;
import st.jibe.sdk.client.presence.PresenceUris;

public class ImsContactsProvider extends ContentProvider {

    /**
     * Unmatched URIs yield NO_MATCH, which every method turns into IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String TAG = ImsContactsProvider.class.getCanonicalName();
    private ContentResolver contentResolver;

    static {
        // Codes 1, 2 and 4 map to tables of the same name; all four paths share one authority.
        URI_MATCHER.addURI("st.jibe.sdk.rcs.contacts", "Subscribers", 1);
        URI_MATCHER.addURI("st.jibe.sdk.rcs.contacts", "PresenceContent", 2);
        // Counts use their own code 3, handled by case 3 in query.
        URI_MATCHER.addURI("st.jibe.sdk.rcs.contacts", "PresenceStateCount", 3);
        URI_MATCHER.addURI("st.jibe.sdk.rcs.contacts", "UnknownBlockedUsers", 4);
    }

    /**
     * Deletes from the matched table, and code 3 is rejected. Without a database instance it
     * reports 0 rows and sends no notification.
     */
    @Override
    public int delete(Uri uri, String where, String[] args) {
        String table;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                table = "Subscribers";
                break;
            case 2:
                table = "PresenceContent";
                break;
            case 4:
                table = "UnknownBlockedUsers";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContactDatabase db = ContactDatabase.getInstance();
        int count = db == null ? 0 : db.delete(table, where, args);
        if (count > 0) {
            contentResolver.notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Code 3 has no type and throws like an unknown URI.
     */
    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/vnd.jibe.subscriber";
            case 2:
                return "vnd.jibe.presence.content";
            case 4:
                return "vnd.android.cursor.dir/vnd.jibe.unknown_blocked_user";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        long rowId;
        Uri defaultUri = null;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                table = "Subscribers";
                defaultUri = ContactsUris.SUBSCRIBERS;
                break;
            case 2:
                table = "PresenceContent";
                defaultUri = PresenceUris.CONTENT;
                break;
            case 4:
                table = "UnknownBlockedUsers";
                defaultUri = ContactsUris.BlockedUsersUris.UNKNOWN_BLOCKED_USERS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The incoming values are copied, and null becomes an empty set, before they reach the
        // database.
        ContentValues val = values != null ? new ContentValues(values) : new ContentValues();
        rowId = getWritableDatabase().insertOrThrow(table, null, val);
        // A positive row id is appended to the table's public content URI, which is both notified
        // and returned. An id of -1 returns the request URI unchanged with no notification, and
        // any other id, such as 0, raises SQLException.
        if (rowId > 0) {
            uri = ContentUris.withAppendedId(defaultUri, rowId);
            contentResolver.notifyChange(uri, null);
        } else if (rowId != -1) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return uri;
    }

    /**
     * Yields null when ContactDatabase has no instance.
     */
    private static SQLiteDatabase getWritableDatabase() {
        ContactDatabase db = ContactDatabase.getInstance();
        return db == null ? null : db.getWritableDatabase();
    }

    private static SQLiteDatabase readableDatabase() {
        ContactDatabase db = ContactDatabase.getInstance();
        return db == null ? null : db.getReadableDatabase();
    }

    @Override
    public boolean onCreate() {
        // Cached here because every write notifies through it and every cursor registers with it.
        contentResolver = getContext().getContentResolver();
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        String table;
        String[] projection2 = projection;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                table = "Subscribers";
                break;
            case 2:
                table = "PresenceContent";
                break;
            case 3:
                table = "Subscribers";
                // Replaces any caller projection, so the cursor holds one column named count: the
                // number of Subscribers rows matching the selection, for example 42 when 42
                // subscribers match.
                projection2 = new String[]{"count(*) as count"};
                break;
            case 4:
                table = "UnknownBlockedUsers";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = readableDatabase();
        // With no database the query logs a warning and returns a null cursor.
        if (db == null) {
            Log.w(TAG, "getReadableDatabase returned null!");
        } else {
            cursor = db.query(table, projection2, selection, selectionArgs, null, null, sortOrder);
            if (cursor == null) {
                Log.w(TAG, "Database query returned null cursor!");
            } else {
                // Because the cursor watches the request URI, a change notified on that URI, such
                // as by delete or update on the same path, reaches the cursor's observers.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                table = "Subscribers";
                break;
            case 2:
                table = "PresenceContent";
                break;
            case 4:
                table = "UnknownBlockedUsers";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Update notifies the request URI itself, unlike insert, which notifies the new row's URI.
        int count = getWritableDatabase().update(table, values, selection, selectionArgs);
        if (count > 0) {
            contentResolver.notifyChange(uri, null);
        }
        return count;
    }
}
