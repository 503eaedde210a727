/*
 * Gathers the content URIs of the engine's contacts provider as constants, and neither the class
 * nor its nested class can be instantiated, so callers only read the static fields.
 */
package st.jibe.sdk.client.contacts;

import android.net.Uri;

/**
 * Content URIs of the engine's contacts provider (authority st.jibe.sdk.rcs.contacts).
 */
public final class ContactsUris {

    /**
     * The RCS state of each known contact number.
     */
    public static final Uri SUBSCRIBERS = Uri.parse("content://st.jibe.sdk.rcs.contacts/Subscribers");

    /**
     * The same Uri object as SUBSCRIBERS, reachable under a second name.
     */
    public static final Uri uri = SUBSCRIBERS;

    private ContactsUris() {
    }

    public static final class BlockedUsersUris {

        /**
         * Blocked addresses that belong to no contact.
         */
        public static final Uri UNKNOWN_BLOCKED_USERS = Uri.parse("content://st.jibe.sdk.rcs.contacts/UnknownBlockedUsers");

        public static final Uri uri = UNKNOWN_BLOCKED_USERS;

        private BlockedUsersUris() {
        }
    }
}
