/*
 * Declares the one callback, run once the profile is ready.
 */
package st.jibe.sca.listener;

/**
 * Told by ImsModuleStateReceiver when the IMS module has the user's RCS profile ready, so work
 * that waited for it can go on.
 */
public interface ImsModuleStateListener {

    void onProfileReady();
}
