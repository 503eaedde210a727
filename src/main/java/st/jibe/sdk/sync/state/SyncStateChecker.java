/*
 * Static lookups for numbers without stored RCS state: the phonebook name through a phone-number
 * lookup, and the global SDK switch from the default preferences.
 */
package st.jibe.sdk.sync.state;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Answers from the phonebook and the engine's settings about a number whose RCS state is not
 * stored: its name in the phonebook, and whether RCS is off for it.
 */
public final class SyncStateChecker {

    private SyncStateChecker() {
    }

    /**
     * @return the number's name in the phonebook, or the number itself when it has none
     */
    public static String getDisplayName(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        // Uri.encode keeps characters such as '+' and '#' in the number from breaking the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            // A failing query, such as a SecurityException without contacts permission, is caught
            // below and the number is returned.
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // Only the first match is used; a null or empty name falls through to the number.
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // No phonebook to ask: the number stands for the name.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return number;
    }

    /**
     * @return true when RCS is switched off (the SDK disabled in the settings), so no number can
     *         be reached over it
     */
    public static boolean isRcsDisabled(Context context, String userId) {
        // Reads the same sdkEnabled flag as SdkState, where missing means enabled, so this stays
        // false until the flag is set to false.
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sdkEnabled", true);
    }
}
