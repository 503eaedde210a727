/*
 * Null-tolerant helpers for Android cursors. The read helpers return a value from the current row
 * only when the cursor is non-null, open and positioned on a row; otherwise, or if the read
 * throws, they log and return a fallback: an empty string for text, -1 for numbers, an empty array
 * for blobs. A null column value is passed through as the cursor returns it. close swallows any
 * exception, so it can run from finally blocks.
 */
package st.jibe.sca.jsc.dataprovider.contacts;

import android.database.Cursor;
import android.util.Log;

public class CursorUtils {

    private final static String TAG = CursorUtils.class.getCanonicalName();

    public static void close(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void closeIfExhausted(Cursor c) {
        if (c != null) {
            // Advances the cursor as a side effect, so a caller that keeps using an unclosed
            // cursor is one row further on.
            boolean hasNext = c.moveToNext();
            if (!hasNext) {
                close(c);
            }
        }
    }

    /**
     * Lets callers test reuse without a separate null check.
     */
    public static boolean isClosedOrNull(Cursor c) {
        return c == null || c.isClosed();
    }

    public static String getString2(Cursor c, String columnName) {
        String result = "";
        // The position checks stop reads before the first or after the last row, where a cursor
        // would throw; getColumnIndex returns -1 for an unknown column, and any exception from the
        // read is logged and the fallback kept.
        if (c != null && !c.isBeforeFirst() && !c.isAfterLast() && !c.isClosed()) {
            try {
                int columnIndex = c.getColumnIndex(columnName);
                result = c.getString(columnIndex);
            } catch (Exception e) {
                Log.w(TAG, "Exception calling getString() on column name " + columnName, e);
            }
        }
        return result;
    }


    public static String getStringAt(Cursor c, int columnIndex) {
        String result = "";
        if (c != null && !c.isBeforeFirst() && !c.isAfterLast() && !c.isClosed()) {
            try {
                result = c.getString(columnIndex);
            } catch (Exception e) {
                Log.w(TAG, "Exception calling getString() on column index " + columnIndex, e);
            }
        }
        return result;
    }

    public static int getInt2(Cursor c, String columnName) {
        int result = -1;
        if (c != null && !c.isBeforeFirst() && !c.isAfterLast() && !c.isClosed()) {
            try {
                int columnIndex = c.getColumnIndex(columnName);
                result = c.getInt(columnIndex);
            } catch (Exception e) {
                Log.w(TAG, "Exception calling getInt() on column name " + columnName, e);
            }
        }
        return result;
    }

    /**
     * Reads column 0, for single-column queries such as counts.
     */
    public static int getFirstInt(Cursor c) {
        int result = -1;
        if (c != null && !c.isBeforeFirst() && !c.isAfterLast() && !c.isClosed()) {
            try {
                result = c.getInt(0);
            } catch (Exception e) {
                Log.w(TAG, "Exception calling getInt() on column index 0", e);
            }
        }
        return result;
    }

    public static long getLong2(Cursor c, String columnName) {
        long result = -1;
        if (c != null && !c.isBeforeFirst() && !c.isAfterLast() && !c.isClosed()) {
            try {
                int columnIndex = c.getColumnIndex(columnName);
                result = c.getLong(columnIndex);
            } catch (Exception e) {
                Log.w(TAG, "Exception calling getLong() on column name " + columnName, e);
            }
        }
        return result;
    }

    public static long getLongAt(Cursor c, int index) {
        long result = -1;
        if (c != null && !c.isBeforeFirst() && !c.isAfterLast() && !c.isClosed()) {
            try {
                result = c.getLong(index);
            } catch (Exception e) {
                Log.w(TAG, "Exception calling getLong() on column index " + index, e);
            }
        }
        return result;
    }

    public static byte[] getBlob2(Cursor c, String columnName) {
        // The empty-array fallback is non-null; a stored null blob is still returned as null by
        // the cursor.
        byte[] result = new byte[0];
        if (c != null && !c.isBeforeFirst() && !c.isAfterLast() && !c.isClosed()) {
            try {
                int columnIndex = c.getColumnIndex(columnName);
                result = c.getBlob(columnIndex);
            } catch (Exception e) {
                Log.w(TAG, "Exception calling getBlob() on column name " + columnName, e);
            }
        }
        return result;
    }

}
