/*
 * Stand-in for Android's call-log provider (authority call_log), which a device has and
 * Robolectric, this app's host here, lacks. A small working replacement over SQLite with the
 * calls table of CallLog.Calls and its URIs (calls, one call, calls filtered by number). The start
 * and the tests register it for its authority, as the device would have it.
 */
package host.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

public class CallLogProviderStandIn extends SqliteProviderStandIn {

    private static final int CALLS = 1;
    private static final int CALL = 2;
    private static final int CALLS_FILTER = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALL);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/filter/*", CALLS_FILTER);
    }

    public CallLogProviderStandIn() {
        super("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " presentation INTEGER NOT NULL DEFAULT 1, date INTEGER, duration INTEGER DEFAULT 0,"
                + " data_usage INTEGER, type INTEGER, features INTEGER NOT NULL DEFAULT 0,"
                + " subscription_component_name TEXT, subscription_id TEXT, new INTEGER DEFAULT 1,"
                + " name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, voicemail_uri TEXT,"
                + " is_read INTEGER, geocoded_location TEXT, lookup_uri TEXT, matched_number TEXT,"
                + " normalized_number TEXT, photo_id INTEGER NOT NULL DEFAULT 0, photo_uri TEXT,"
                + " formatted_number TEXT, transcription TEXT, last_modified INTEGER DEFAULT 0,"
                + " min_match TEXT)");
    }

    @Override
    public String getType(Uri uri) {
        // Any URI but one call, unknown ones included, gets the list type here, where Android's
        // provider throws for an unknown URI.
        return MATCHER.match(uri) == CALL ? CallLog.Calls.CONTENT_ITEM_TYPE : CallLog.Calls.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(CallLog.CONTENT_URI, "calls", named(uri), projection, selection, selectionArgs,
                sortOrder != null ? sortOrder : CallLog.Calls.DEFAULT_SORT_ORDER);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        String number = row.getAsString(CallLog.Calls.NUMBER);
        if (number != null) {
            row.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(number));
        }
        if (!row.containsKey(CallLog.Calls.DATE)) {
            row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        }
        long id = helper.getWritableDatabase().insert("calls", null, row);
        notifyChange();
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return update(CallLog.Calls.CONTENT_URI, "calls", changed(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return delete(CallLog.Calls.CONTENT_URI, "calls", changed(uri), selection, selectionArgs);
    }

    private static Named named(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALLS:
                return Named.ALL;
            case CALL:
                return new Named("_id = ?", ContentUris.parseId(uri));
            case CALLS_FILTER:
                // Numbers match by their caller-ID minimum match in the stored min_match column,
                // where Android's provider compares with PHONE_NUMBERS_EQUAL.
                return new Named("min_match = ?", PhoneNumberUtils.toCallerIDMinMatch(uri.getLastPathSegment()));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** @return the rows an update or delete of the URI changes: the calls, or one call */
    private static Named changed(Uri uri) {
        if (MATCHER.match(uri) != CALLS && MATCHER.match(uri) != CALL) {
            throw new IllegalArgumentException("Cannot change " + uri);
        }
        return named(uri);
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    }
}
