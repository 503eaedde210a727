/*
 * Applies the outcomes of MMS send and download transactions to the MMS content provider.
 * initialize registers one receiver for the service's sent and downloaded broadcasts. Each
 * broadcast names the message row and possibly a temporary file, goes to onSent or onDownloaded,
 * and then the file is deleted. onDownloaded hands the parsed message to store, which writes
 * parts, sender and headers under the announcement row, and reports failures to DownloadManager.
 * markFailed produces the same outcomes for transactions that could not start.
 */
package st.jibe.sca.mms.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import st.jibe.sca.mms.util.DownloadManager;

/**
 * Takes the results of the MMS transactions that the TransactionService started: a sent message
 * moves to the sent box (keeping the message id the MMS centre gave it, which its delivery and
 * read reports refer to) or to the failed box; a downloaded message is read and stored in place
 * of its announcement.
 */
public final class TransactionHelper {

    private static final String TAG = TransactionHelper.class.getCanonicalName();

    /**
     * msg_box values written by onSent: BOX_SENT on success, BOX_FAILED otherwise.
     */
    private static final int BOX_SENT = 2;
    private static final int BOX_FAILED = 5;
    /**
     * Written as the type column of the address row that store adds for the sender.
     */
    private static final int ADDRESS_FROM = 0x89;

    /**
     * The registered receiver and the context it was registered on. Both are assigned only inside
     * the synchronized initialize, so repeated calls do not leave two receivers registered.
     */
    private static BroadcastReceiver receiver;
    private static Context registered;

    private TransactionHelper() {
    }

    public static synchronized void initialize(Context context) {
        // The application context is preferred so the registration is not tied to the caller's
        // lifetime. A context whose getApplicationContext returns null is used itself.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (receiver != null) {
            // Calling again with the same application context does nothing. A different context
            // first unregisters the old receiver so that broadcasts are not handled twice.
            if (registered == appContext) {
                return;
            }
            registered.unregisterReceiver(receiver);
        }
        registered = appContext;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The handlers below use the appContext captured here, not the ctx passed to
                // onReceive.
                String uri = intent.getStringExtra(TransactionService.EXTRA_URI);
                String path = intent.getStringExtra(TransactionService.EXTRA_FILE);
                // Without a message uri nothing can be updated, and any temporary file is left in
                // place.
                if (uri == null) {
                    return;
                }
                // getResultCode is the code the broadcast was sent with; anything other than
                // RESULT_OK counts as a failure.
                boolean ok = getResultCode() == Activity.RESULT_OK;
                // The filter admits only the two actions, so any action that is not ACTION_SENT is
                // a download.
                if (TransactionService.ACTION_SENT.equals(intent.getAction())) {
                    onSent(appContext, Uri.parse(uri), ok,
                            intent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA));
                } else {
                    onDownloaded(appContext, Uri.parse(uri), ok, path);
                }
                // Deletion comes after the handler because onDownloaded reads the retrieved PDU
                // from this file.
                if (path != null) {
                    new File(path).delete();
                }
            }
        };
        IntentFilter filter = new IntentFilter(TransactionService.ACTION_SENT);
        filter.addAction(TransactionService.ACTION_DOWNLOADED);
        // The overload that takes flags exists from API 33; RECEIVER_NOT_EXPORTED keeps other
        // apps' broadcasts from reaching the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * Only a successful send that has a response gets the confirmation's message id. An unreadable
     * confirmation is logged, and the row still moves to the sent box.
     */
    static void onSent(Context context, Uri uri, boolean ok, byte[] response) {
        ContentValues values = new ContentValues(2);
        values.put("msg_box", ok ? BOX_SENT : BOX_FAILED);
        if (ok && response != null) {
            try {
                String messageId = PduCodec.parse(response).messageId;
                if (messageId != null) {
                    values.put("m_id", messageId);
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unreadable send confirmation for " + uri, e);
            }
        }
        // The update runs whether or not an id was found, so the box change does not depend on the
        // parse.
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * A failure before any file exists is transient, so the download can be tried again. A file
     * that cannot be read, parsed or stored is marked permanent. When DownloadManager.getInstance
     * returns null, no state is recorded.
     */
    static void onDownloaded(Context context, Uri uri, boolean ok, String path) {
        DownloadManager manager = DownloadManager.getInstance();
        if (!ok || path == null) {
            if (manager != null) {
                manager.markState(uri, DownloadManager.STATE_TRANSIENT_FAILURE);
            }
            return;
        }
        try {
            // The whole file is read into memory before parsing.
            store(context.getContentResolver(), uri, PduCodec.parse(Files.readAllBytes(new File(path).toPath())));
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot store downloaded MMS " + uri, e);
            if (manager != null) {
                manager.markState(uri, DownloadManager.STATE_PERMANENT_FAILURE);
            }
        }
    }

    /** A transaction that could not start: a message to send fails, a download may be retried. */
    static void markFailed(Context context, Uri uri, int type) {
        if (type == TransactionService.TYPE_SEND) {
            onSent(context, uri, false, null);
        } else {
            DownloadManager manager = DownloadManager.getInstance();
            if (manager != null) {
                manager.markState(uri, DownloadManager.STATE_TRANSIENT_FAILURE);
            }
        }
    }

    /** The name of a part's charset, given as its IANA MIBenum; UTF-8 when none or unknown. */
    private static String charsetName(int mibEnum) {
        // Example: 4 gives ISO-8859-1 and 12 gives ISO-8859-9; 0 or any other unlisted value falls
        // through to UTF-8.
        if (mibEnum == 3) {
            return "US-ASCII";
        } else if (mibEnum >= 4 && mibEnum <= 12) {
            return "ISO-8859-" + (mibEnum - 3);
        } else if (mibEnum == 1000) {
            return "UTF-16BE";
        } else if (mibEnum == 1015) {
            return "UTF-16";
        }
        return "UTF-8";
    }

    /** Stores a retrieved message's parts and sender under the announcement's row. */
    private static void store(ContentResolver resolver, Uri uri, PduCodec.Message message) throws IOException {
        long id = ContentUris.parseId(uri);
        Uri partsUri = Uri.parse("content://mms/" + id + "/part");
        int seq = 0;
        for (PduCodec.Part part : message.parts) {
            ContentValues values = new ContentValues();
            // seq numbers the parts from 0, in the order the message lists them.
            values.put("seq", seq++);
            values.put("ct", part.contentType);
            // The content id is stored in angle brackets, so img1 becomes <img1>.
            values.put("cid", part.contentId == null ? null : "<" + part.contentId + ">");
            values.put("cl", part.contentLocation);
            values.put("name", part.name);
            // Text and SMIL parts are decoded into the text column using their charset. Every
            // other part is inserted without data, and its raw bytes are then written to the new
            // part's uri.
            boolean text = part.contentType != null && (part.contentType.startsWith("text/")
                    || part.contentType.equals("application/smil"));
            if (text) {
                values.put("chset", part.charset);
                // new String throws UnsupportedEncodingException, an IOException, for a charset
                // name the runtime does not support, and that ends the whole store.
                values.put("text", new String(part.data, charsetName(part.charset)));
            }
            Uri partUri = resolver.insert(partsUri, values);
            if (!text && partUri != null) {
                try (OutputStream out = resolver.openOutputStream(partUri)) {
                    if (out != null) {
                        out.write(part.data);
                    }
                }
            }
        }
        if (message.from != null) {
            ContentValues from = new ContentValues(2);
            from.put("address", message.from);
            from.put("type", ADDRESS_FROM);
            resolver.insert(Uri.parse("content://mms/" + id + "/addr"), from);
        }
        // The row is rewritten as a retrieved message only after all parts and the sender are
        // inserted, so an exception while storing parts leaves it an announcement.
        ContentValues values = new ContentValues();
        values.put("m_type", PduCodec.MESSAGE_TYPE_RETRIEVE_CONF);
        values.put("ct_t", message.contentType);
        values.put("st", DownloadManager.STATE_UNKNOWN);
        if (message.messageId != null) {
            values.put("m_id", message.messageId);
        }
        if (message.subject != null) {
            values.put("sub", message.subject);
        }
        // A date of 0 or less keeps the row's existing date.
        if (message.date > 0) {
            values.put("date", message.date);
        }
        resolver.update(uri, values, null, null);
    }
}
