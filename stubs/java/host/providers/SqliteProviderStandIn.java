/*
 * The part that the stand-ins for Android's own providers (contacts, SMS/MMS, call log, media)
 * share: an in-memory SQLite database made from a schema, and the small query and change helpers
 * over it.
 */
package host.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

/**
 * Each subclass hands its schema to the constructor, and onCreate builds the helper. The helper
 * creates the database on first use by running the schema's statements, split at every semicolon.
 * A URI becomes a Named clause, whose where and args put the clause and its values ahead of the
 * caller's selection and arguments. update and delete notify the given URI only when at least one
 * row changed.
 */
abstract class SqliteProviderStandIn extends ContentProvider {

    private final String schema;

    SQLiteOpenHelper helper;

    SqliteProviderStandIn(String schema) {
        this.schema = schema;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema.split(";")) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    String queryString(String sql, String... args) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The rows of a table that a URI names, narrowed by the caller's selection, in a cursor told of
     * the changes under the notification URI.
     */
    Cursor query(Uri notificationUri, String table, Named named, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table, projection, named.where(selection),
                named.args(selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), notificationUri);
        return cursor;
    }

    /**
     * Updates the rows of a table that a URI names, narrowed by the caller's selection, and tells of
     * a change under the notification URI.
     */
    int update(Uri notificationUri, String table, Named named, ContentValues values, String selection,
            String[] selectionArgs) {
        return notified(notificationUri, helper.getWritableDatabase().update(table, values,
                named.where(selection), named.args(selectionArgs)));
    }

    /** Deletes as update changes. */
    int delete(Uri notificationUri, String table, Named named, String selection, String[] selectionArgs) {
        return notified(notificationUri, helper.getWritableDatabase().delete(table, named.where(selection),
                named.args(selectionArgs)));
    }

    /** @return the count of rows changed, once told of a change, if any, under the URI */
    private int notified(Uri notificationUri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(notificationUri, null);
        }
        return count;
    }

    /** What a URI names within its table: a clause whose values are its arguments, or all rows. */
    static final class Named {

        static final Named ALL = new Named(null);

        private final String clause;
        private final String[] values;

        Named(String clause, Object... values) {
            this.clause = clause;
            this.values = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                this.values[i] = String.valueOf(values[i]);
            }
        }

        /** @return the caller's selection narrowed to what the URI names */
        String where(String selection) {
            if (clause == null) {
                return selection;
            }
            return selection == null || selection.length() == 0 ? clause : clause + " AND (" + selection + ")";
        }

        /** @return the rows that this and the other name */
        Named and(Named other) {
            return new Named(where(other.clause), (Object[]) args(other.values));
        }

        /** @return the clause's values, then the caller's selection arguments */
        String[] args(String[] selectionArgs) {
            if (selectionArgs == null || selectionArgs.length == 0) {
                return values.length == 0 ? selectionArgs : values;
            }
            String[] args = Arrays.copyOf(values, values.length + selectionArgs.length);
            System.arraycopy(selectionArgs, 0, args, values.length, selectionArgs.length);
            return args;
        }
    }
}
