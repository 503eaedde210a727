/*
 * Runs each MMS transaction on one background thread, in the order the start requests arrive, and
 * ends each request with its own start id. A send reads the outbox row, its recipients and its
 * parts from the MMS provider. It composes a send request with PduCodec, writes it to a cache file
 * and passes the file to SmsManager. A download looks up the announcement's content location and
 * asks SmsManager to write the body into a cache file. Either outcome arrives later as a broadcast
 * to TransactionHelper, and errors raised before then go to TransactionHelper.markFailed.
 */
package st.jibe.sca.mms.transaction;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.jibe.sca.mms.util.DownloadManager;

/**
 * Hands MMS to the carrier through SmsManager, off the main thread: sends a message stored in
 * the outbox (type 0) or downloads the body of an announced one (type 1). The intent carries the
 * message's URI as "uri". The PDU goes to and from the phone's MMS service through a content URI
 * of the app's FileProvider, which the phone's process can read. TransactionHelper stores what
 * comes back.
 */
public class TransactionService extends Service {

    private static final String TAG = TransactionService.class.getCanonicalName();

    public static final int TYPE_SEND = 0;
    public static final int TYPE_RETRIEVE = 1;

    /**
     * Actions and extras of the result broadcasts; TransactionHelper's receiver filters on these
     * actions and reads these extras.
     */
    static final String ACTION_SENT = "st.jibe.sca.mms.transaction.MMS_SENT";
    static final String ACTION_DOWNLOADED = "st.jibe.sca.mms.transaction.MMS_DOWNLOADED";
    static final String EXTRA_URI = "uri";
    static final String EXTRA_FILE = "file";
    /** The FileProvider's authority (see the manifest), which serves the PDU files of the cache. */
    private static final String FILES = "st.jibe.sca.files";

    /**
     * Address type of the recipient rows read from a message's addr table.
     */
    private static final int ADDRESS_TO = 0x97;

    /**
     * A single thread, so transactions never overlap, and two requests for the same row run one
     * after the other.
     */
    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A restart without an intent, or a request without a row URI, has nothing to do, so that
        // request is finished at once.
        if (intent == null || intent.getStringExtra(EXTRA_URI) == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Uri uri = Uri.parse(intent.getStringExtra(EXTRA_URI));
        // A missing type reads as -1, which matches neither transaction; it is only logged, and
        // the row is not marked.
        final int type = intent.getIntExtra("type", -1);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (type == TYPE_SEND) {
                        send(uri);
                    } else if (type == TYPE_RETRIEVE) {
                        retrieve(uri);
                    } else {
                        Log.w(TAG, "Unknown transaction type " + type);
                    }
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "MMS transaction failed for " + uri, e);
                    TransactionHelper.markFailed(TransactionService.this, uri, type);
                } finally {
                    // stopSelf with this request's id stops the service only when no later request
                    // has started it since.
                    stopSelf(startId);
                }
            }
        });
        // Not sticky: if the process is killed, pending requests are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued and running tasks finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Requires the row to exist, since tr_id and sub are read from it. Recipients and parts may
     * come back empty: a null cursor for either just leaves its list empty.
     */
    private void send(Uri uri) throws IOException {
        ContentResolver resolver = getContentResolver();
        long id = ContentUris.parseId(uri);
        String transactionId = null;
        String subject = null;
        Cursor message = resolver.query(uri, new String[] {"tr_id", "sub"}, null, null, null);
        if (message == null) {
            throw new IOException("No MMS at " + uri);
        }
        try {
            if (!message.moveToFirst()) {
                throw new IOException("No MMS at " + uri);
            }
            transactionId = message.getString(0);
            subject = message.getString(1);
        } finally {
            message.close();
        }
        List<String> recipients = new ArrayList<String>();
        // Only addresses of type ADDRESS_TO become recipients.
        Cursor addresses = resolver.query(Uri.parse("content://mms/" + id + "/addr"), new String[] {"address"},
                "type = ?", new String[] {String.valueOf(ADDRESS_TO)}, null);
        if (addresses != null) {
            try {
                while (addresses.moveToNext()) {
                    recipients.add(addresses.getString(0));
                }
            } finally {
                addresses.close();
            }
        }
        List<PduCodec.Part> parts = new ArrayList<PduCodec.Part>();
        // Sorting by seq keeps the parts in the order store or the composer saved them.
        Cursor cursor = resolver.query(Uri.parse("content://mms/" + id + "/part"),
                new String[] {"_id", "ct", "cid", "cl", "chset", "text"}, null, null, "seq");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    PduCodec.Part part = new PduCodec.Part();
                    part.contentType = cursor.getString(1);
                    part.contentId = cursor.getString(2);
                    part.contentLocation = cursor.getString(3);
                    part.charset = cursor.getInt(4);
                    String text = cursor.getString(5);
                    part.data = text != null ? text.getBytes("UTF-8")
                            : read(resolver, Uri.parse("content://mms/part/" + cursor.getLong(0)));
                    parts.add(part);
                }
            } finally {
                cursor.close();
            }
        }
        byte[] pdu = PduCodec.composeSendRequest(transactionId, recipients, subject, parts);
        // The row id in the file name gives each message its own send file, which
        // TransactionHelper deletes once the result arrives.
        File file = write(new File(getCacheDir(), "mms-send-" + id + ".pdu"), pdu);
        Intent sent = new Intent(ACTION_SENT).setPackage(getPackageName()).putExtra(EXTRA_URI, uri.toString())
                .putExtra(EXTRA_FILE, file.getAbsolutePath());
        // The row id cast to int is the request code, which keeps pending intents for different
        // messages apart, while FLAG_UPDATE_CURRENT refreshes the extras of one for the same
        // message. FLAG_MUTABLE lets the MMS service add its result data, such as the confirmation
        // PDU.
        PendingIntent sentIntent = PendingIntent.getBroadcast(this, (int) id, sent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The FileProvider URI lets the phone's MMS process read the cache file; the null location
        // URL and config overrides leave the carrier defaults in effect.
        SmsManager.getDefault().sendMultimediaMessage(this, FileProvider.getUriForFile(this, FILES, file), null, null,
                sentIntent);
    }

    /**
     * The announcement's ct_l column holds the URL to fetch; without it nothing is started, and
     * the caller marks the row as a failed download.
     */
    private void retrieve(Uri uri) throws IOException {
        String location = null;
        Cursor cursor = getContentResolver().query(uri, new String[] {"ct_l"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    location = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (location == null) {
            throw new IOException("No content location for " + uri);
        }
        DownloadManager manager = DownloadManager.getInstance();
        // The row shows as downloading from before the request goes out until TransactionHelper
        // records the outcome.
        if (manager != null) {
            manager.markState(uri, DownloadManager.STATE_DOWNLOADING);
        }
        long id = ContentUris.parseId(uri);
        // SmsManager writes the downloaded PDU into this file; TransactionHelper reads it and then
        // deletes it.
        File file = new File(getCacheDir(), "mms-retrieve-" + id + ".pdu");
        Intent downloaded = new Intent(ACTION_DOWNLOADED).setPackage(getPackageName())
                .putExtra(EXTRA_URI, uri.toString()).putExtra(EXTRA_FILE, file.getAbsolutePath());
        PendingIntent downloadedIntent = PendingIntent.getBroadcast(this, (int) id, downloaded,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        SmsManager.getDefault().downloadMultimediaMessage(this, location, FileProvider.getUriForFile(this, FILES, file),
                null, downloadedIntent);
    }

    /**
     * Reads the whole stream into memory in 8192-byte chunks until read returns -1 at end of
     * stream. A provider that yields no stream raises IOException, which fails the send.
     */
    private static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot read " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Creates or truncates the file, then returns it so the caller can pass it on to FileProvider.
     */
    private static File write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
