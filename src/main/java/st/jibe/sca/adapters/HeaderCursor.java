package st.jibe.sca.adapters;

import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * <p>Adds a header row at position 0; positions of the wrapped cursor
 * are shifted by one.
 */
public final class HeaderCursor extends CursorWrapper {

    /**
     * The wrapped row for header position p is p - 1. For 3 wrapped rows, getCount is 4 and
     * moveToPosition(2) puts the wrapped cursor on row 1.
     */
    private Cursor wrappedCursor;
    private int position;

    public HeaderCursor(Cursor cursor) {
        super(cursor);
        this.wrappedCursor = cursor;
        this.position = -1;
    }

    /**
     * On the header row the buffer is left untouched.
     */
    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        if (position != 0) {
            wrappedCursor.copyStringToBuffer(columnIndex, buffer);
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return position == 0 ? null : wrappedCursor.getBlob(columnIndex);
    }

    @Override
    public int getCount() {
        return 1 + wrappedCursor.getCount();
    }

    @Override
    public long getLong(int columnIndex) {
        // The header reports -1 for any long column.
        return position == 0 ? -1 : wrappedCursor.getLong(columnIndex);
    }

    @Override
    public int getPosition() {
        return position;
    }

    /**
     * The header itself is never after last; the check defers to the wrapped cursor only past
     * position 0.
     */
    @Override
    public boolean isAfterLast() {
        return position > 0 && wrappedCursor.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() {
        return position < 0;
    }

    @Override
    public boolean isFirst() {
        return position == 0;
    }

    @Override
    public boolean isLast() {
        // With an empty wrapped cursor, the header is the only and so the last row.
        return wrappedCursor.getCount() == 0 ? position == 0 : wrappedCursor.isLast();
    }

    @Override
    public boolean move(int offset) {
        return this.moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return this.moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return this.moveToPosition(wrappedCursor.getCount());
    }

    @Override
    public boolean moveToNext() {
        return this.moveToPosition(position + 1);
    }

    /**
     * Returns false for positions above the wrapped count, which clamp to after last, with the
     * wrapped cursor moved past its end; otherwise returns true.
     */
    @Override
    public boolean moveToPosition(int newPosition) {

        if (newPosition < 0) {
            // move to before first
            this.position = -1;
        } else if (newPosition == 0) {
            // the list header position
            this.position = 0;
        } else if (newPosition > wrappedCursor.getCount()) {
            // move to after last
            this.position = wrappedCursor.getCount() + 1;
            wrappedCursor.moveToLast();
            wrappedCursor.moveToNext();
            return false;
        } else {
            // move the wrapped cursor to the matching position
            this.position = newPosition;
            wrappedCursor.moveToPosition(newPosition - 1);
        }
        return true;
    }

    @Override
    public boolean moveToPrevious() {
        return this.moveToPosition(position - 1);
    }

    @Override
    public boolean requery() {
        // Back to before first, matching the constructor.
        position = -1; // Reset cursor to initial state
        return wrappedCursor.requery();
    }
}
