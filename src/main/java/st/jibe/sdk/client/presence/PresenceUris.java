/*
 * Holds the content URI under which the engine's contacts provider exposes fetched presence
 * content.
 */
package st.jibe.sdk.client.presence;

import android.net.Uri;

/**
 * Content URIs of the presence data in the engine's contacts provider.
 */
public final class PresenceUris {

    /**
     * Presence content (icons and other documents) fetched from the presence server.
     */
    public static final Uri CONTENT = Uri.parse("content://st.jibe.sdk.rcs.contacts/PresenceContent");

    /**
     * Holds constants only, so it is never instantiated.
     */
    private PresenceUris() {
    }
}
