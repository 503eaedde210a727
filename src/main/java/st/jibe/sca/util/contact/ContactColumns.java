/*
 * Picks the contacts provider column for display names from the user's name-format preference,
 * read afresh on each call. It also checks whether a column chosen earlier still matches. Every
 * getter returns getDisplayNameColumn and every check calls isValid, so they all agree.
 */
package st.jibe.sca.util.contact;

import android.provider.ContactsContract.Contacts;

import st.jibe.sca.app.UserPreferences;

/**
 * The contacts provider column that holds a contact's name as the user wants it shown: given
 * name first, or family name first. A column chosen earlier stops being valid when the user
 * switches the name format.
 */
public final class ContactColumns {

    private ContactColumns() {
    }

    public static String getDisplayNameColumn() {
        // Family-name-first maps to DISPLAY_NAME_ALTERNATIVE, otherwise DISPLAY_NAME_PRIMARY.
        return UserPreferences.isContactNameLastNameFirst() ? Contacts.DISPLAY_NAME_ALTERNATIVE
                : Contacts.DISPLAY_NAME_PRIMARY;
    }

    public static String getDefault() {
        return getDisplayNameColumn();
    }

    public static String getNameColumn() {
        return getDisplayNameColumn();
    }

    public static String resolveColumn() {
        return getDisplayNameColumn();
    }

    public static boolean isValid(String column) {
        // equals is called on the current column, so a null column gives false instead of
        // throwing.
        return getDisplayNameColumn().equals(column);
    }

    public static boolean isColumnValid(String column) {
        return isValid(column);
    }

    public static boolean isCurrentDisplayNameColumn(String column) {
        return isValid(column);
    }
}
