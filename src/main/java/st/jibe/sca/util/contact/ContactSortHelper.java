/*
 * Returns the sort-key column for the user's sort-order preference, read on each call, and tells
 * whether a column chosen earlier still equals it. getDefault and isValid only forward.
 */
package st.jibe.sca.util.contact;

import android.provider.ContactsContract.Contacts;

import st.jibe.sca.app.UserPreferences;

/**
 * The contacts provider column that sorts contacts as the user wants them ordered: by given name
 * or by family name. A column chosen earlier stops being valid when the user switches the order.
 */
public final class ContactSortHelper {

    private ContactSortHelper() {
    }

    public static String getSortColumn() {
        // Sorting by last name uses SORT_KEY_ALTERNATIVE, otherwise SORT_KEY_PRIMARY.
        return UserPreferences.isContactSortByLastName() ? Contacts.SORT_KEY_ALTERNATIVE : Contacts.SORT_KEY_PRIMARY;
    }

    public static String getDefault() {
        return getSortColumn();
    }

    public static boolean isValidSortColumn(String column) {
        return getSortColumn().equals(column);
    }

    public static boolean isValid(String column) {
        return isValidSortColumn(column);
    }
}
