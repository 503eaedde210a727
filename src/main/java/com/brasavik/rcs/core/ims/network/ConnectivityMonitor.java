/*
 * Keeps one static monitor. a() registers a receiver for connectivity broadcasts on the
 * application context, and on each broadcast the receiver reads the active network afresh and
 * passes its state to every listener. b() unregisters the receiver and drops the listeners.
 * getInstance() returns null before a() and after b(), so listeners must be added after a() and
 * added again after a restart.
 */
package com.brasavik.rcs.core.ims.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the data connection of the device and tells its listeners when it changes.
 */
public final class ConnectivityMonitor {

	public enum ConnectivityState {
		CONNECTED, DISCONNECTED
	}

	public interface ConnectivityListener {
		void onConnectivityChanged(ConnectivityState state, NetworkInfo network);
	}

	private static ConnectivityMonitor instance;

	private final Context context;

	/**
	 * Copy-on-write lets the receiver iterate while listeners are added from other threads;
	 * addIfAbsent keeps each listener only once.
	 */
	private final CopyOnWriteArrayList<ConnectivityListener> listeners = new CopyOnWriteArrayList<ConnectivityListener>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// The intent is not read: the state always comes from the active network, whichever
			// network the broadcast was about.
			NetworkInfo network = getActiveNetwork();
			ConnectivityState state = toState(network);
			for (ConnectivityListener listener : listeners) {
				listener.onConnectivityChanged(state, network);
			}
		}
	};

	private ConnectivityMonitor(Context context) {
		this.context = context;
	}

	/**
	 * Starts monitoring; a second call for the same application before b() does nothing.
	 */
	public static synchronized void a(Context context) {
		// The application context is kept so the monitor does not hold on to an activity; a
		// context without one is used as it is.
		Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A call with another application context replaces the monitor with a new one and
		// registers that monitor's receiver.
		if (instance == null || instance.context != application) {
			instance = new ConnectivityMonitor(application);
			instance.context.registerReceiver(instance.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Stops monitoring; listeners hear nothing more.
	 */
	public static synchronized void b() {
		if (instance != null) {
			instance.context.unregisterReceiver(instance.receiver);
			instance.listeners.clear();
			instance = null;
		}
	}

	/**
	 * @return the monitor, or null when monitoring is not started
	 */
	public static synchronized ConnectivityMonitor getInstance() {
		return instance;
	}

	/**
	 * @return the state of the active network, DISCONNECTED when monitoring is not started
	 */
	public static ConnectivityState getConnectivityState() {
		ConnectivityMonitor monitor = getInstance();
		// Asks the connectivity service on each call, so the answer is current even between
		// broadcasts.
		return monitor == null ? ConnectivityState.DISCONNECTED : toState(monitor.getActiveNetwork());
	}

	public void addListener(ConnectivityListener listener) {
		listeners.addIfAbsent(listener);
	}

	private NetworkInfo getActiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	private static ConnectivityState toState(NetworkInfo network) {
		// A null network, meaning none is active or there is no connectivity service, counts as
		// DISCONNECTED.
		return network != null && network.isConnected() ? ConnectivityState.CONNECTED : ConnectivityState.DISCONNECTED;
	}
}
