/*
 * Stores IMS file transfer states in one SQLite table behind a process-wide singleton. insert
 * writes a row and gives the state its row id as dbId. update and delete find the row by that id
 * and skip states without one. getUncompletedTransfers rebuilds every stored row as a session-less
 * state. Every method is synchronized on the single instance, so calls from different threads run
 * one at a time.
 */
package st.jibe.sdk.filetransfer.ims;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sdk.client.filetransfer.FileTransferServiceType;

/**
 * Keeps the IMS file transfers that have not completed, so that they can be resumed after the
 * engine restarts. A row is written when the transfer starts, its progress on each chunk, and it
 * is deleted once the transfer completes or is given up.
 */
public final class ImsFileTransferDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ims_file_transfers.db";
    /**
     * Raising this makes onUpgrade drop the table, and every stored transfer with it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "FileTransfers";

    private static ImsFileTransferDatabase instance;

    public static synchronized ImsFileTransferDatabase getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton never keeps whatever context the
            // first caller passed.
            instance = new ImsFileTransferDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private ImsFileTransferDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sessionId INTEGER NOT NULL, "
                + "groupSessionId INTEGER, "
                + "transferId TEXT, "
                + "remoteUserId TEXT, "
                + "url TEXT, "
                + "filename TEXT, "
                + "fileSize INTEGER, "
                + "contentType TEXT, "
                + "serviceType TEXT, "
                + "role TEXT, "
                + "progress INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: an upgrade discards all rows and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * getRole must not be null, while a null service type is stored as NULL. If the insert fails,
     * dbId becomes -1, so update and delete will skip this state.
     */
    public synchronized void insert(ImsFileTransferState state) {
        ContentValues values = new ContentValues();
        values.put("sessionId", state.getSessionId());
        values.put("groupSessionId", state.getAssociatedGroupSessionId());
        values.put("transferId", state.getFileTransferId());
        values.put("remoteUserId", state.getRemoteUserId());
        values.put("url", state.getUrl());
        values.put("filename", state.getFilename());
        values.put("fileSize", state.getFileSize());
        values.put("contentType", state.getContentType());
        values.put("serviceType", state.getServiceType() == null ? null : state.getServiceType().name());
        values.put("role", state.getRole().name());
        values.put("progress", state.getProgress());
        state.setDbId(getWritableDatabase().insert(TABLE, null, values));
    }

    /**
     * Stores the progress of a transfer that has a row.
     */
    public synchronized void update(ImsFileTransferState state) {
        // Skips states never inserted (dbId 0) and failed inserts (dbId -1).
        if (state.getDbId() <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("progress", state.getProgress());
        // Rewritten because setSession may have brought a new transfer id since the row was
        // inserted.
        values.put("transferId", state.getFileTransferId());
        getWritableDatabase().update(TABLE, values, "_id = ?",
                new String[] { String.valueOf(state.getDbId()) });
    }

    public synchronized void delete(ImsFileTransferState state) {
        if (state.getDbId() <= 0) {
            return;
        }
        getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(state.getDbId()) });
        // Resetting to 0 turns a second delete or a later update into a no-op.
        state.setDbId(0);
    }

    public synchronized List<ImsFileTransferState> getUncompletedTransfers() {
        List<ImsFileTransferState> states = new ArrayList<ImsFileTransferState>();
        // Ordered by _id, so transfers come back in the order they were inserted.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // A NULL service type comes back null, but a stored name that matches no constant
                // makes valueOf throw; the same holds for role. The finally block still closes the
                // cursor.
                String serviceType = cursor.getString(cursor.getColumnIndexOrThrow("serviceType"));
                states.add(new ImsFileTransferState(
                        cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("sessionId")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("groupSessionId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("transferId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("remoteUserId")),
                        cursor.getString(cursor.getColumnIndexOrThrow("url")),
                        cursor.getString(cursor.getColumnIndexOrThrow("filename")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("fileSize")),
                        cursor.getString(cursor.getColumnIndexOrThrow("contentType")),
                        serviceType == null ? null : FileTransferServiceType.valueOf(serviceType),
                        ImsFileTransferRole.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("role"))),
                        cursor.getLong(cursor.getColumnIndexOrThrow("progress"))));
            }
        } finally {
            cursor.close();
        }
        return states;
    }
}
