/*
 * The part that the stand-ins for Android's own providers (contacts, SMS/MMS, call log) share:
 * an in-memory SQLite database made from a schema, and the small query helpers over it.
 */
package host.providers;

import android.content.ContentProvider;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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

    /** The selection narrowed to what the URI names. */
    static String where(String base, String selection) {
        return selection == null || selection.length() == 0 ? base : base + " AND (" + selection + ")";
    }
}
