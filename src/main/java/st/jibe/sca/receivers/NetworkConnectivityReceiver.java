/*
 * A singleton receiver registered on the application context for CONNECTIVITY_ACTION between start
 * and stop. It remembers the last connected flag and, on each broadcast, compares the active
 * network's state with it, notifying every ConnectivityListener only on a change. Listeners live
 * in a static set, so they stay through stop and start.
 */
package st.jibe.sca.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArraySet;

import st.jibe.sca.listeners.ConnectivityListener;

/**
 * Watches the data connection while started and tells the listeners when it comes or goes; a
 * broadcast that does not change the state tells no one.
 */
public final class NetworkConnectivityReceiver extends BroadcastReceiver {

    private static NetworkConnectivityReceiver instance;
    private static final CopyOnWriteArraySet<ConnectivityListener> listeners =
            new CopyOnWriteArraySet<ConnectivityListener>();

    private final Context context;
    /**
     * Guards against registering twice, and against unregistering a receiver that was never
     * registered, which Context rejects with an exception.
     */
    private boolean started;
    /**
     * The last state sampled or reported; it is written under the instance lock.
     */
    private boolean connected;

    private NetworkConnectivityReceiver(Context context) {
        // Holds the application context, so the singleton keeps no activity alive and its
        // registration is not tied to one screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkConnectivityReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkConnectivityReceiver(context);
        }
        return instance;
    }

    public static void addListener(ConnectivityListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            // Sampled at start, so the first broadcast notifies only if the state differs from
            // this value.
            connected = isConnected(context);
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Queried outside the lock; the lock covers only the compare-and-set of connected.
        boolean nowConnected = isConnected(context);
        synchronized (this) {
            // For example, with connected true, a broadcast while still on a network returns here;
            // losing the network sets connected to false and notifies once with false.
            if (nowConnected == connected) {
                return;
            }
            connected = nowConnected;
        }
        // Listeners are called outside the lock, so a slow listener does not hold up start or
        // stop.
        for (ConnectivityListener listener : listeners) {
            listener.onConnectivityChanged(nowConnected);
        }
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as disconnected.
        return info != null && info.isConnected();
    }
}
