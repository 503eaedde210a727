/*
 * Small static checks and one action around the device's contacts; each returns or logs instead of
 * throwing, so callers can use them without guarding.
 */
package st.jibe.sca.util;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Access to the device's contacts.
 */
public final class ContactUtils {
    private static final String TAG = ContactUtils.class.getCanonicalName();

    private ContactUtils() {
    }

    /**
     * @return true if the app may read the device's contacts
     */
    public static boolean hasContactPermission(Context context) {
        // checkCallingOrSelfPermission also counts a calling process during an IPC, not only this
        // app.
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true if the device has an account that can hold contacts
     */
    public static boolean hasContactsAccount(Context context) {
        try {
            // Any account of any type counts, so a single unrelated account makes this true; a
            // SecurityException is reported as false.
            return AccountManager.get(context).getAccounts().length > 0;
        } catch (SecurityException e) {
            Log.w(TAG, "Not allowed to list accounts", e);
            return false;
        }
    }

    /**
     * Opens the contacts app's screen for a new contact.
     */
    public static void startInsertContact(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        try {
            // When no activity handles ACTION_INSERT on contacts, the failure is only logged and
            // the user sees nothing.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No contacts app to add a contact with", e);
        }
    }
}
