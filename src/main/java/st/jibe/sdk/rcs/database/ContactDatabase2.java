/*
 * Copies phone numbers from the platform contacts provider into the Subscribers table of the given
 * ContactDatabase, on a worker thread. start registers a ContentObserver on phone data and runs a
 * first import. Each change notification calls sync, which starts a worker or, if one is running,
 * sets syncAgain so the worker loops once more. The worker, the flag and started are shared under
 * the object's lock. stop unregisters the observer and interrupts the worker, which then ends
 * without another pass or notification.
 */
package st.jibe.sdk.rcs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.brasavik.rcs.util.PhoneUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import st.jibe.sdk.sync.internal.util.database.CursorCloser;

/**
 * Keeps the numbers of the phonebook in the engine's contact database: each phone number is
 * entered, normalized, in the Subscribers table with its phonebook ids, so that the discovery can
 * ask for its capabilities. It runs once on start and again whenever the phonebook changes. While
 * enabled, its listeners (the presence auto-sharer) are told after each run.
 */
public class ContactDatabase2 {

    private static final String TAG = ContactDatabase2.class.getCanonicalName();

    /**
     * Told after each run over the phonebook.
     */
    public interface ContactDatabaseListener {
        void onDatabaseChanged();
    }

    private final Context context;

    private final ContactDatabase database;

    /**
     * Copy-on-write so the worker can iterate while other threads add or remove listeners.
     * addIfAbsent keeps a listener from being told twice per pass.
     */
    private final CopyOnWriteArrayList<ContactDatabaseListener> listeners =
            new CopyOnWriteArrayList<ContactDatabaseListener>();

    /**
     * Volatile because callers' threads set it and the worker reads it after each pass.
     */
    private volatile boolean enabled;

    /**
     * started, syncThread and syncAgain are read and written only inside synchronized methods.
     */
    private boolean started;

    private Thread syncThread;

    private boolean syncAgain;

    /**
     * The main-looper Handler delivers onChange on the main thread. sync only starts or flags a
     * worker there, so the import itself never runs on the main thread.
     */
    private final ContentObserver phonebookObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            sync();
        }
    };

    public ContactDatabase2(Context context, ContactDatabase database) {
        this.context = context;
        this.database = database;
    }

    public void addListener(ContactDatabaseListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ContactDatabaseListener listener) {
        listeners.remove(listener);
    }

    /**
     * @param enabled whether the listeners are told of the changes
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            // notifyForDescendants is true, so changes under any individual phone row URI also
            // arrive. If registration throws SecurityException, it is logged and the first sync
            // still runs, but no later change triggers one.
            context.getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    true, phonebookObserver);
        } catch (SecurityException e) {
            Log.w(TAG, "Cannot observe the phonebook", e);
        }
        sync();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        context.getContentResolver().unregisterContentObserver(phonebookObserver);
        if (syncThread != null) {
            // Interrupting ends importPhonebook's loop at the next row and skips the listener
            // call. Clearing syncThread makes that thread's syncAgain check return false so it
            // exits, and lets a later start create a new worker.
            syncThread.interrupt();
            syncThread = null;
        }
    }

    /**
     * Runs over the phonebook on a thread of its own; a run asked for while one is going follows
     * it.
     */
    private synchronized void sync() {
        if (!started) {
            return;
        }
        // A request during a run only raises the flag, so any number of changes during one pass
        // collapse into a single extra pass.
        if (syncThread != null && syncThread.isAlive()) {
            syncAgain = true;
            return;
        }
        syncThread = new Thread("ContactDatabaseSync") {
            @Override
            public void run() {
                do {
                    try {
                        // A RuntimeException from the provider or the database is logged, and the
                        // loop goes on to notify and check the flag. One failed pass therefore
                        // does not end the thread.
                        importPhonebook();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Unable to read the phonebook", e);
                    }
                    // Listeners run on this worker thread after every pass, including a failed
                    // one. They are skipped when disabled or interrupted.
                    if (enabled && !isInterrupted()) {
                        for (ContactDatabaseListener listener : listeners) {
                            listener.onDatabaseChanged();
                        }
                    }
                } while (syncAgain(this));
            }
        };
        syncThread.start();
    }

    /**
     * @return whether a run was asked for during the thread's run; if not, the thread is done. A
     *         thread that stop replaced leaves the flag to the one that runs now.
     */
    private synchronized boolean syncAgain(Thread thread) {
        // A thread that stop cleared, or that a newer thread replaced, returns false without
        // touching syncAgain or syncThread. It cannot clear state that belongs to the current
        // worker.
        if (syncThread != thread) {
            return false;
        }
        // The flag is read and cleared under the lock. When no rerun is due, syncThread becomes
        // null, so a request after this point starts a fresh thread through sync.
        boolean again = syncAgain && !thread.isInterrupted();
        syncAgain = false;
        if (!again) {
            syncThread = null;
        }
        return again;
    }

    /**
     * Enters each phone number of the phonebook, with its phonebook ids, in the Subscribers table.
     * A number already there keeps its state and capabilities.
     */
    final void importPhonebook() {
        // The columns are requested in the order that indices 0 to 3 below rely on. No sort order
        // is given, so when two phonebook rows normalize to the same number, the row read last
        // sets the ids.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // A null cursor leaves the table unchanged.
        if (cursor == null) {
            return;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            // The interrupt check lets stop end a long pass between rows. Rows written before that
            // point stay.
            while (cursor.moveToNext() && !Thread.currentThread().isInterrupted()) {
                // Numbers are stored as PhoneUtils.normalizeNumber returns them, so lookups by
                // number match only that form. A null or empty result is skipped.
                String number = PhoneUtils.normalizeNumber(cursor.getString(3));
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                ContentValues values = new ContentValues();
                // Only the three ids are put. An existing row keeps its serviceStatus, blocked and
                // capability columns, and a new row gets the column defaults, state 0.
                values.put("phoneId", cursor.getLong(0));
                values.put("contactId", cursor.getLong(1));
                values.put("rawContactId", cursor.getLong(2));
                if (db.update("Subscribers", values, "number=?", new String[]{number}) == 0) {
                    values.put("number", number);
                    db.insert("Subscribers", null, values);
                }
            }
        } finally {
            CursorCloser.close(cursor);
        }
    }
}
