/*
 * Keeps up to 200 MessageItem objects keyed by message URI and drops all of them whenever the
 * mms-sms provider reports a change. init registers that observer once per application context.
 * get and put work before init, but nothing is evicted until it runs.
 */
package st.jibe.sca.mms.cache;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.LruCache;

import st.jibe.sca.mms.MessageItem;

/**
 * The messages last read from the telephony provider, by message URI, so that a message read
 * again while nothing changed is the same item (with its loaded slideshow and its listeners).
 * Emptied whenever the provider's messages change.
 */
public final class MessageCache {

    private static final int SIZE = 200;
    /**
     * LruCache counts entries here, so SIZE is an item count; LruCache synchronizes its own
     * methods, so get and put take no class lock.
     */
    private static final LruCache<Uri, MessageItem> items = new LruCache<Uri, MessageItem>(SIZE);
    private static ContentObserver observer;
    private static Context observed;

    private MessageCache() {
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different context replaces the old registration, so only one observer is ever live.
        if (observer != null && observed != app) {
            observed.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        observed = app;
        if (observer == null) {
            // With a null handler, onChange runs on whatever thread delivers the notification.
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    items.evictAll();
                }
            };
            // true also reports changes to every URI below this one.
            app.getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true, observer);
        }
    }

    public static MessageItem get(Uri uri) {
        return uri == null ? null : items.get(uri);
    }

    /**
     * An item without a message URI is not cached, so get can never return it.
     */
    public static void put(MessageItem item) {
        if (item.getMessageUri() != null) {
            items.put(item.getMessageUri(), item);
        }
    }
}
