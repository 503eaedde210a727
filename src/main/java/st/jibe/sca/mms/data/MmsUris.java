/*
 * Holds the base URI of the telephony provider's stored MMS, for building message and part URIs.
 */
package st.jibe.sca.mms.data;

import android.net.Uri;

/**
 * The URIs of stored MMS: a message is content://mms/ID, one of its parts content://mms/part/ID.
 */
public final class MmsUris {

    public static final Uri CONTENT_URI = Uri.parse("content://mms");

    private MmsUris() {
    }
}
