/*
 * Gives the telephony provider's SMS URIs and message type codes, and sets a stored SMS's type,
 * read flag and error code in a single provider update.
 */
package st.jibe.sca.mms.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * The SMS URIs of the telephony provider, and moving a stored SMS between its folders.
 */
public final class SmsUris {

    public static final Uri CONTENT_URI = Uri.parse("content://sms");

    /** Messages waiting to be sent. */
    public static final class OUTBOX {
        public static final Uri CONTENT_URI = Uri.parse("content://sms/outbox");

        private OUTBOX() {
        }
    }

    /**
     * Values of the provider's type column; moveToOutbox accepts only these.
     */
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;

    private SmsUris() {
    }

    /**
     * Moves the SMS at the URI to a folder (a message type), with the error code of its last
     * sending. Messages moved to the outbox or sent count as read, failed or queued ones as
     * unread, so that the user sees them.
     *
     * @return true if the message was moved
     */
    public static boolean moveToOutbox(Context context, Uri messageUri, int folder, int errorCode) {
        if (messageUri == null) {
            return false;
        }
        ContentValues values = new ContentValues(3);
        // Example: MESSAGE_TYPE_FAILED with error 1 writes read=0, type=5 and error_code=1. Inbox
        // and draft leave the read flag as it was, and any other folder returns false without an
        // update.
        switch (folder) {
            case MESSAGE_TYPE_INBOX:
            case MESSAGE_TYPE_DRAFT:
                break;
            case MESSAGE_TYPE_OUTBOX:
            case MESSAGE_TYPE_SENT:
                values.put("read", 1);
                break;
            case MESSAGE_TYPE_FAILED:
            case MESSAGE_TYPE_QUEUED:
                values.put("read", 0);
                break;
            default:
                return false;
        }
        values.put("type", folder);
        values.put("error_code", errorCode);
        // True only when exactly one row changed, so a URI matching no rows or several rows gives
        // false.
        return context.getContentResolver().update(messageUri, values, null, null) == 1;
    }
}
