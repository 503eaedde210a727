/*
 * Turns the current row of a call-log or history cursor into a RecentCall, translating each
 * source's raw type codes into the shared Type values. The loader uses readTimestamp to compare
 * the two cursors cheaply and readCall to build the chosen row. Neither method moves the cursor.
 * Columns are read by position, so they must match the projections in RecentCallLoader.
 */
package st.jibe.sca.recentcall;

import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import st.jibe.sca.recentcall.RecentCall.MediaType;
import st.jibe.sca.recentcall.RecentCall.Origin;
import st.jibe.sca.recentcall.RecentCall.Type;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.contact.ContactInfo;

public class RecentCallReader {
    private static final String TAG = RecentCallReader.class.getCanonicalName();

    public final RecentCall readCall(Origin origin, Cursor cursor) {
        switch (origin) {
            case NATIVE:
                return readNativeCall(cursor);
            case JOYN:
                return readJoynCall(cursor);
            default:
                throw new IllegalArgumentException("Unsupported type: " + origin);
        }
    }

    /**
     * Static and reads a single column, so the loader can peek at a row's time without building a
     * RecentCall.
     */
    public static long readTimestamp(Origin origin, Cursor cursor) {
        switch (origin) {
            case NATIVE:
                return readNativeTimestamp(cursor);
            case JOYN:
                return readJoynTimestamp(cursor);
            default:
                throw new IllegalArgumentException("Unsupported type: " + origin);
        }
    }

    private static long readNativeTimestamp(Cursor cursor) {
        return cursor.getLong(2);
    }

    private static long readJoynTimestamp(Cursor cursor) {
        return cursor.getLong(3);
    }

    private static RecentCall readNativeCall(Cursor cursor) {
        String name = cursor.getString(0);
        boolean isHidden = false;
        boolean isUnknown = false;
        // "-1" marks a private number, "-2" an unknown one
        if (TextUtils.isEmpty(name)) {
            // An empty number is replaced by the unknown marker, so later code always sees a
            // non-empty value.
            name = String.valueOf(-2);
            isUnknown = true;
        } else if (String.valueOf(-1).equals(name)) {
            isHidden = true;
        } else if (String.valueOf(-2).equals(name)) {
            isUnknown = true;
        }
        RecentCall.Type callType = toNativeType(
                cursor.getInt(1),
                cursor.getInt(3));
        long date = readNativeTimestamp(cursor);
        // The NUMBER column serves as both the displayed name and the source of the user id. Media
        // type is always CS for call-log rows.
        String userId = PhoneNumbers.toUserId(name);
        long rowId = cursor.getLong(4);

        return new RecentCall(Origin.NATIVE, userId, name, callType, MediaType.CS, date,
                isHidden, isUnknown, rowId);
    }

    private static Type toNativeType(
            int nativeType, int duration) {
        Type type;
        switch (nativeType) {
            case CallLog.Calls.OUTGOING_TYPE:
                type = Type.OUTGOING;
                break;
            case CallLog.Calls.INCOMING_TYPE:
                // An incoming row with zero duration becomes REJECTED: INCOMING_TYPE with duration
                // 0 gives REJECTED, while any nonzero duration stays INCOMING.
                type = (duration == 0)
                    ? Type.REJECTED
                    : Type.INCOMING;
                break;
            case CallLog.Calls.MISSED_TYPE:
                type = Type.MISSED;
                break;
            case 4:
            case CallLog.Calls.REJECTED_TYPE:
            case 10:
                type = Type.FAILED;
                break;
            default:
                // Unlisted codes become UNKNOWN after an error log, rather than failing the whole
                // load.
                Log.e(TAG, "Detected unknown call type. Needs handling. Type=" + nativeType);
                type = Type.UNKNOWN;
                break;
        }
        return type;
    }

    private static RecentCall readJoynCall(Cursor cursor) {
        String userId = cursor.getString(0);
        RecentCall.Type type = toJoynType(
                cursor.getInt(1),
                cursor.getInt(2));
        long date = readJoynTimestamp(cursor);
        // Passed as raw media info to RecentCall, which maps 3 to VOIP, 15 to VIDEO and anything
        // else to VOIP.
        int mediaInfo = cursor.getInt(4);
        long rowId = cursor.getLong(5);
        // The display name comes from ContactInfo for the user id, and hidden and unknown stay
        // false.
        String name = ContactInfo.fromUserId(userId).getDisplayName();

        return new RecentCall(Origin.JOYN, userId, name, type, mediaInfo, date, rowId);
    }

    /**
     * Direction 2 always gives OUTGOING, direction 1 is refined by state, and any other direction
     * gives UNKNOWN.
     */
    private static RecentCall.Type toJoynType(int direction, int state) {
        Type callType;
        switch (direction) {
            case 2:
                callType = RecentCall.Type.OUTGOING;
                break;
            case 1:
                callType = toJoynDirectionType(state);
                break;
            default:
                // unhandled direction
                callType = RecentCall.Type.UNKNOWN;
                break;
        }
        return callType;
    }

    private static Type toJoynDirectionType(int state) {
        Type type;
        // States 3 and 5 give MISSED, 4 gives REJECTED, and every other state is treated as
        // INCOMING.
        switch (state) {
            case 3:
            case 5:
                type = Type.MISSED;
                break;
            case 4:
                type = Type.REJECTED;
                break;
            default:
                type = Type.INCOMING;
                break;
        }
        return type;
    }
}
