/*
 * Declares one callback whose flag says whether data connectivity is now present.
 */
package st.jibe.sca.listeners;

/**
 * Told by NetworkConnectivityReceiver when the data connection comes or goes.
 */
public interface ConnectivityListener {

    void onConnectivityChanged(boolean connected);
}
