/*
 * Holds one SMS or MMS in a single shape, whichever of three Query projections it was read from.
 * The constructor and refresh copy a cursor row into fields by fixed column index, and the
 * accessors derive delivery status, error state and addresses from box, status and MMS type. An
 * MMS with a stored body asks PduLoader for its slideshow in the background, and the load listener
 * is posted to the main looper when that load ends. Report parts and an MMS's address are queried
 * lazily through the PduLoader's context; without a loader those reads give null or empty, and
 * writes do nothing.
 */
package st.jibe.sca.mms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import st.jibe.sca.mms.model.MmsMessage;
import st.jibe.sca.mms.util.MmsCallback;
import st.jibe.sca.mms.util.MmsPart;
import st.jibe.sca.mms.util.PduLoader;

/**
 * One SMS or MMS of the telephony provider, read from a row of one of the queries below, or a
 * message being sent that has no row yet (its id is -1). An MMS whose body is stored starts
 * loading its slideshow when it is read; the load listener is told on the main thread when it is
 * there.
 */
public final class MessageItem {

    /** What is known of the delivery of a message. */
    public enum DeliveryStatus {
        NONE, PENDING, RECEIVED, FAILED
    }

    /**
     * Called on the main thread whenever a slideshow load ends, also when it ended without a
     * slideshow.
     */
    public interface MessageLoadListener {
        void onLoaded(MessageItem item);
    }

    /**
     * Called from refresh, on the caller's thread, when the message has entered the failed box
     * since it was last read.
     */
    public interface MessageErrorListener {
        void onError();
    }

    /** Rows newer than a time in milliseconds; a format string for String.format. */
    public static final String NEWER_SELECTION = "normalized_date > %d";
    /** Rows older than a time in milliseconds; a format string for String.format. */
    public static final String OLDER_SELECTION = "normalized_date < %d";
    /** Rows not newer than a time in milliseconds; a format string for String.format. */
    public static final String SELECTION_OLDER_THAN_DATE = "normalized_date <= %d";
    /** Columns that both SMS and MMS rows have, to check that a message is still stored. */
    public static final String[] PROJECTION = {"_id", "thread_id", "date", "read", "locked"};

    /**
     * Indexes into the projection that Query builds; they must follow the order of the array in
     * the Query constructor, transport first and download state last, so adding a column shifts
     * the ones after it.
     */
    private static final int COLUMN_TRANSPORT = 0;
    private static final int COLUMN_ID = 1;
    private static final int COLUMN_THREAD = 2;
    private static final int COLUMN_ADDRESS = 3;
    private static final int COLUMN_BODY = 4;
    private static final int COLUMN_SUBJECT = 5;
    private static final int COLUMN_DATE = 6;
    private static final int COLUMN_READ = 7;
    private static final int COLUMN_SEEN = 8;
    private static final int COLUMN_SMS_TYPE = 9;
    private static final int COLUMN_MMS_BOX = 10;
    private static final int COLUMN_STATUS = 11;
    private static final int COLUMN_LOCKED = 12;
    private static final int COLUMN_ERROR = 13;
    private static final int COLUMN_MMS_TYPE = 14;
    private static final int COLUMN_MMS_ID = 15;
    private static final int COLUMN_DOWNLOAD_STATE = 16;

    /**
     * The projections that messages are read with: every message of a conversation
     * (content://mms-sms/conversations/ID), SMS rows, or MMS rows. The three give the same
     * columns in the same order; the time is in milliseconds for both kinds.
     */
    public enum Query {
        /**
         * ALL uses the column names the conversations uri already gives; SMS and MMS alias their
         * own columns to the same names and fill the columns they lack with NULL.
         */
        ALL("transport_type", "address", "body", "sub", "normalized_date", "type", "msg_box", "status",
                "error_code", "m_type", "m_id", "st"),
        SMS("'sms' AS transport_type", "address", "body", "NULL AS sub", "date AS normalized_date", "type",
                "NULL AS msg_box", "status", "error_code", "NULL AS m_type", "NULL AS m_id", "NULL AS st"),
        /**
         * The date is multiplied by 1000 so that MMS times are in milliseconds like SMS times: a
         * stored 1000 becomes 1,000,000.
         */
        MMS("'mms' AS transport_type", "NULL AS address", "NULL AS body", "sub", "date * 1000 AS normalized_date",
                "NULL AS type", "msg_box", "NULL AS status", "NULL AS error_code", "m_type", "m_id", "st");

        private final String[] projection;

        Query(String transport, String address, String body, String subject, String date, String smsType,
                String mmsBox, String status, String error, String mmsType, String mmsId, String downloadState) {
            // The fixed columns _id, thread_id, read, seen and locked are common to all three; the
            // constructor's arguments fill the slots between them, giving 17 columns that line up
            // with the COLUMN_ indexes.
            projection = new String[] {transport, "_id", "thread_id", address, body, subject, date, "read", "seen",
                    smsType, mmsBox, status, "locked", error, mmsType, mmsId, downloadState};
        }

        public String[] getProjection() {
            // A copy is returned, so a caller cannot alter the projection every later query uses.
            return projection.clone();
        }

        public Cursor query(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs,
                String sortOrder) {
            // Selection and sort order are passed through unchanged; MessageStore appends LIMIT 1
            // through the sort order to fetch only the newest row.
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    static final Uri SMS_URI = Uri.parse("content://sms");
    static final Uri MMS_URI = Uri.parse("content://mms");

    /** SMS message types (the type column) and MMS boxes (msg_box) share these numbers. */
    private static final int BOX_INBOX = 1;
    private static final int BOX_OUTBOX = 4;
    private static final int BOX_FAILED = 5;
    private static final int BOX_QUEUED = 6;

    /**
     * Values of the MMS m_type column: a send request, a notification that only announces a
     * message, and the delivery and read reports that readReports looks for.
     */
    private static final int MMS_SEND_REQ = 0x80;
    private static final int MMS_NOTIFICATION_IND = 0x82;
    private static final int MMS_DELIVERY_IND = 0x86;
    private static final int MMS_READ_ORIG_IND = 0x88;

    /**
     * SMS status values: complete, pending, and failed from 64 upward, which getDeliveryStatus
     * tests with >=.
     */
    private static final int SMS_STATUS_COMPLETE = 0;
    private static final int SMS_STATUS_PENDING = 32;
    private static final int SMS_STATUS_FAILED = 64;

    /**
     * Posts load callbacks to the main thread, whatever thread PduLoader completes on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Fixed at construction; it decides which box column is read, which uri the message gets and
     * whether a slideshow is loaded.
     */
    private final boolean mms;
    private long id;
    private long threadId;
    private String address;
    private String body;
    private String subject;
    /**
     * Text set by the caller for a message being composed; when non-null it takes precedence over
     * body in getBody and getText.
     */
    private String text;
    private long timestamp;
    private boolean read;
    private boolean seen;
    private int box;
    private int status;
    private boolean locked;
    private int errorCode;
    private int mmsType;
    private String mmsId;
    private int downloadState;
    private Uri messageUri;

    /**
     * Written by the loader callback on another thread, so both flags are volatile; loading keeps
     * startLoading from starting a second load while one runs.
     */
    private volatile MmsMessage slideshow;
    private volatile boolean loading;
    /**
     * Report parts, read lazily under this object's lock and reset to null by refresh so that they
     * are read again.
     */
    private List<MmsPart> parts;
    private MessageLoadListener loadListener;
    private MessageErrorListener errorListener;

    /**
     * Reads the message at the cursor's row, which the query gave.
     *
     * @throws MmsException when the row is neither an SMS nor an MMS
     */
    public MessageItem(Query query, Cursor cursor) throws MmsException {
        // Column 0 names the transport in every Query; any other value throws before any field is
        // read.
        String transport = cursor.getString(COLUMN_TRANSPORT);
        if ("sms".equals(transport)) {
            mms = false;
        } else if ("mms".equals(transport)) {
            mms = true;
        } else {
            throw new MmsException("Unknown transport type " + transport);
        }
        read(cursor);
        // Built from the row's _id, so it addresses the provider row the message came from.
        messageUri = ContentUris.withAppendedId(mms ? MMS_URI : SMS_URI, id);
        if (mms) {
            // Only an MMS loads a slideshow; startLoading itself returns for a notification-only
            // MMS or when there is no PduLoader.
            startLoading();
        }
    }

    private MessageItem(boolean mms, int box, String text) {
        this.mms = mms;
        // -1 marks a message without a row until setMessageUri assigns the row id; getAddress
        // makes no query while id is not positive.
        this.id = -1;
        this.box = box;
        this.text = text;
        this.body = mms ? null : text;
        this.timestamp = System.currentTimeMillis();
        this.read = true;
        this.seen = true;
        // An outgoing SMS starts as pending, so getDeliveryStatus reports PENDING; an MMS gets
        // status -1 and depends on its outbox box instead.
        this.status = mms ? -1 : SMS_STATUS_PENDING;
        // MMS_SEND_REQ makes hasPdu true for a composed MMS.
        this.mmsType = mms ? MMS_SEND_REQ : 0;
    }

    /** An MMS being sent, not stored yet, with the text it is sent with (may be null). */
    public static MessageItem create(String prefillText) {
        return new MessageItem(true, BOX_OUTBOX, prefillText);
    }

    /** An SMS being sent, not stored yet, with its text. */
    public static MessageItem fromId(String text) {
        return new MessageItem(false, BOX_OUTBOX, text);
    }

    /**
     * The time of the message at the cursor's row, in milliseconds.
     *
     * @throws MmsException when the cursor has no message time
     */
    public static long getCreationTimeFromCursor(Cursor cursor) throws MmsException {
        // Looked up by name rather than by COLUMN_DATE, so any cursor with a normalized_date
        // column works, whatever its projection.
        int index = cursor.getColumnIndex("normalized_date");
        // A cursor before the first or after the last row has no current row, so that case throws
        // as well.
        if (index < 0 || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            throw new MmsException("No message time in the cursor");
        }
        return cursor.getLong(index);
    }

    private void read(Cursor cursor) {
        id = cursor.getLong(COLUMN_ID);
        threadId = cursor.getLong(COLUMN_THREAD);
        address = cursor.getString(COLUMN_ADDRESS);
        body = cursor.getString(COLUMN_BODY);
        subject = cursor.getString(COLUMN_SUBJECT);
        timestamp = cursor.getLong(COLUMN_DATE);
        read = cursor.getInt(COLUMN_READ) != 0;
        seen = cursor.getInt(COLUMN_SEEN) != 0;
        // SMS rows keep the box in the type column and MMS rows in msg_box; the other column is
        // NULL in the projection, so the choice follows the transport.
        box = cursor.getInt(mms ? COLUMN_MMS_BOX : COLUMN_SMS_TYPE);
        // A NULL status, as on every MMS row, becomes -1, which equals none of the SMS status
        // values.
        status = cursor.isNull(COLUMN_STATUS) ? -1 : cursor.getInt(COLUMN_STATUS);
        locked = cursor.getInt(COLUMN_LOCKED) != 0;
        errorCode = cursor.getInt(COLUMN_ERROR);
        mmsType = cursor.getInt(COLUMN_MMS_TYPE);
        mmsId = cursor.getString(COLUMN_MMS_ID);
        downloadState = cursor.getInt(COLUMN_DOWNLOAD_STATE);
    }

    /**
     * The PduLoader's context serves every provider access in this class; before a loader exists
     * it is null and those accesses are skipped.
     */
    private static Context context() {
        PduLoader loader = PduLoader.getInstance();
        return loader == null ? null : loader.getContext();
    }

    private void startLoading() {
        PduLoader loader = PduLoader.getInstance();
        // Returns for an SMS or a notification-only MMS, when a slideshow is already held, and
        // while a load is running.
        if (loader == null || !hasPdu() || slideshow != null || loading) {
            return;
        }
        loading = true;
        loader.load(messageUri, true, new MmsCallback() {
            @Override
            public void onComplete(Object result, Throwable error) {
                // A null result leaves the slideshow null, but the listener is posted all the
                // same.
                slideshow = result == null ? null : ((PduLoader.PduLoadResult) result).slideshow;
                loading = false;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener field is read when the runnable runs, so a listener set or
                        // cleared after the load started is the one that counts.
                        MessageLoadListener listener = loadListener;
                        if (listener != null) {
                            listener.onLoaded(MessageItem.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the message's row again. The error listener is told when the message failed since it
     * was read; an MMS whose body has arrived starts loading it.
     */
    public void refresh() {
        Context context = context();
        if (context == null || messageUri == null) {
            return;
        }
        // The error state is taken before re-reading, so the listener hears only of a move into
        // the failed box and not of a message that was already failed.
        boolean hadError = hasError();
        // Queries the message's own uri with its SMS or MMS projection, so the same COLUMN_
        // indexes apply.
        Cursor cursor = (mms ? Query.MMS : Query.SMS).query(context.getContentResolver(), messageUri, null, null,
                null);
        if (cursor == null) {
            return;
        }
        try {
            // If the row is gone, every field keeps its previous value.
            if (cursor.moveToFirst()) {
                read(cursor);
            }
        } finally {
            cursor.close();
        }
        synchronized (this) {
            // Dropped so that the next getParts reads the reports again after this re-read.
            parts = null;
        }
        if (mms) {
            // Starts a load if the MMS has just changed from a notification into a stored body;
            // startLoading returns at once when a slideshow is already held.
            startLoading();
        }
        MessageErrorListener listener = errorListener;
        if (!hadError && hasError() && listener != null) {
            listener.onError();
        }
    }

    public boolean isMms() {
        return mms;
    }

    public long getId() {
        return id;
    }

    public long getThreadId() {
        return threadId;
    }

    /** The time of the message in milliseconds. */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSeen() {
        return seen;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isLocked() {
        return locked;
    }

    /** Locks or unlocks the stored message, so that deleting old messages spares it. */
    public void setLocked(boolean locked) {
        // The field is set first and keeps its new value even when there is no context or uri to
        // write the provider row.
        this.locked = locked;
        Context context = context();
        if (context != null && messageUri != null) {
            ContentValues values = new ContentValues(1);
            values.put("locked", locked ? 1 : 0);
            context.getContentResolver().update(messageUri, values, null, null);
        }
    }

    /** The SMS type or the MMS box: 1 inbox, 2 sent, 3 draft, 4 outbox, 5 failed, 6 queued. */
    public int getBoxId() {
        return box;
    }

    /**
     * The same value as getBoxId.
     */
    public int getMessageBox() {
        return box;
    }

    public Uri getMessageUri() {
        return messageUri;
    }

    /** The message was stored under this uri: it now has the stored row's id. */
    public void setMessageUri(Uri messageUri) {
        this.messageUri = messageUri;
        if (messageUri != null) {
            id = ContentUris.parseId(messageUri);
        }
    }

    public String getBody() {
        // A text set by the caller wins over the stored body; for a read MMS both are null, as its
        // projection has no body.
        return text != null ? text : body;
    }

    public String getText() {
        return text != null ? text : body;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * The other party: the sender of a received message, else the first recipient. The address
     * of an MMS is read from its stored addresses on first use.
     */
    public String getAddress() {
        // Every projection gives an MMS a NULL address, so it is looked up once and kept; an SMS
        // uses its column, and a message without a row is not looked up.
        if (address == null && mms && id > 0) {
            address = readMmsAddress();
        }
        return address;
    }

    private String readMmsAddress() {
        Context context = context();
        if (context == null) {
            return null;
        }
        // The address type depends only on whether the message is in the inbox, which picks the
        // sender of a received MMS and the recipient of any other.
        int wanted = box == BOX_INBOX ? 137 : 151;
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/" + id + "/addr"),
                new String[] {"address"}, "type = ?", new String[] {String.valueOf(wanted)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching address is returned, so an MMS with several recipients
            // yields just one.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public DeliveryStatus getDeliveryStatus() {
        // An MMS has no status, so the box alone decides: failed box FAILED, outbox PENDING, any
        // other box NONE.
        if (mms) {
            if (box == BOX_FAILED) {
                return DeliveryStatus.FAILED;
            }
            return box == BOX_OUTBOX ? DeliveryStatus.PENDING : DeliveryStatus.NONE;
        }
        // For an SMS, failure is tested first, by failed box or a status of 64 and up. Example:
        // status 32 in the sent box gives PENDING, status 0 gives RECEIVED even in the outbox, and
        // status -1 in the sent box gives NONE.
        if (box == BOX_FAILED || status >= SMS_STATUS_FAILED) {
            return DeliveryStatus.FAILED;
        }
        if (status == SMS_STATUS_COMPLETE) {
            return DeliveryStatus.RECEIVED;
        }
        if (status == SMS_STATUS_PENDING || box == BOX_OUTBOX || box == BOX_QUEUED) {
            return DeliveryStatus.PENDING;
        }
        return DeliveryStatus.NONE;
    }

    /** True when sending the message failed. */
    public boolean hasError() {
        // Only the failed box counts: an SMS status of 64 or more makes getDeliveryStatus FAILED
        // but leaves hasError false.
        return box == BOX_FAILED;
    }

    /** For an MMS the download state of its body (see DownloadManager), for an SMS its error code. */
    public int getErrorType() {
        return mms ? downloadState : errorCode;
    }

    /** True for an MMS whose body is stored, and not only announced. */
    public boolean hasPdu() {
        // Every MMS type other than the notification counts, send requests and reports included.
        return mms && mmsType != MMS_NOTIFICATION_IND;
    }

    /**
     * True for an MMS that is only announced, its body still to be downloaded.
     *
     * @throws IllegalStateException for an SMS
     */
    public boolean isPartial() throws IllegalStateException {
        if (!mms) {
            throw new IllegalStateException("An SMS has no parts to download");
        }
        return !hasPdu();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isPreviewReady() {
        // Goes through getSlideshow, so it may pick up a slideshow from the PduLoader cache.
        return getSlideshow() != null;
    }

    /** The slideshow of an MMS once loaded, else null. */
    public MmsMessage getSlideshow() {
        if (slideshow == null && mms) {
            PduLoader loader = PduLoader.getInstance();
            if (loader != null) {
                // A cached slideshow for this uri is taken without starting a load; a miss leaves
                // the field null.
                slideshow = loader.getCached(messageUri);
            }
        }
        return slideshow;
    }

    /**
     * The reports that the recipients of a sent MMS gave: who read it or received it. Empty for
     * anything else.
     */
    public synchronized List<MmsPart> getParts() {
        // Synchronized with the reset in refresh; the provider is queried only on the first call
        // after construction or a refresh.
        if (parts == null) {
            parts = readReports();
        }
        return parts;
    }

    public boolean hasParts() {
        return !getParts().isEmpty();
    }

    private List<MmsPart> readReports() {
        Context context = context();
        // An SMS, a received MMS, an MMS without m_id, or a call before the loader exists all give
        // the immutable empty list.
        if (!mms || box == BOX_INBOX || mmsId == null || context == null) {
            return Collections.emptyList();
        }
        List<MmsPart> reports = new ArrayList<MmsPart>();
        ContentResolver resolver = context.getContentResolver();
        // Reports are separate MMS rows that share the sent message's m_id and have the delivery
        // or read-report type.
        Cursor cursor = resolver.query(MMS_URI, new String[] {"_id", "m_type", "st", "read_status"},
                "m_id = ? AND m_type IN (?, ?)", new String[] {mmsId, String.valueOf(MMS_DELIVERY_IND),
                        String.valueOf(MMS_READ_ORIG_IND)}, null);
        if (cursor == null) {
            return reports;
        }
        try {
            while (cursor.moveToNext()) {
                boolean readReport = cursor.getInt(1) == MMS_READ_ORIG_IND;
                int type;
                if (readReport) {
                    int readStatus = cursor.getInt(3);
                    // For a read report, read status 0x80 gives TYPE_READ, 0x81 gives
                    // TYPE_DELETED_UNREAD, and any other value gives TYPE_OTHER.
                    type = readStatus == 0x80 ? MmsPart.TYPE_READ
                            : readStatus == 0x81 ? MmsPart.TYPE_DELETED_UNREAD : MmsPart.TYPE_OTHER;
                } else {
                    // For a delivery report, an st of 0x81 gives TYPE_RECEIVED and any other value
                    // TYPE_OTHER.
                    type = cursor.getInt(2) == 0x81 ? MmsPart.TYPE_RECEIVED : MmsPart.TYPE_OTHER;
                }
                // Each report costs one more provider query, for its address.
                reports.add(new MmsPart(type, reportAddress(resolver, cursor.getLong(0), readReport)));
            }
        } finally {
            cursor.close();
        }
        return reports;
    }

    /**
     * A read report uses the address type that readMmsAddress uses for inbox messages, a delivery
     * report the other type; null when the report has no such address.
     */
    private static String reportAddress(ContentResolver resolver, long reportId, boolean readReport) {
        Cursor cursor = resolver.query(Uri.parse("content://mms/" + reportId + "/addr"), new String[] {"address"},
                "type = ?", new String[] {String.valueOf(readReport ? 137 : 151)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public MessageLoadListener getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(MessageLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public MessageErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(MessageErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public String toString() {
        return (mms ? "MMS " : "SMS ") + id + " in thread " + threadId + ", box " + box;
    }
}
