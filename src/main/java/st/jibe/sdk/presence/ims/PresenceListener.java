/*
 * Two callbacks that mark the end of presence start-up, one for success and one for failure,
 * neither carrying detail.
 */
package st.jibe.sdk.presence.ims;

/**
 * Told by {@link ImsPresenceManager} when its start-up work (subscriptions and the fetch of the
 * presence documents) has ended, well or not.
 */
public interface PresenceListener {

    void onPresenceReady();

    void onPresenceFailed();
}
