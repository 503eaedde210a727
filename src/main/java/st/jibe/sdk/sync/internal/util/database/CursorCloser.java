/*
 * Closes a cursor only when it exists and is still open, so callers can use it from any finally
 * block.
 */
package st.jibe.sdk.sync.internal.util.database;

import android.database.Cursor;

/**
 * Closes cursors that may be null or closed already.
 */
public final class CursorCloser {

    private CursorCloser() {
    }

    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
