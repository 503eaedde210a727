package st.jibe.sdk.service;

/**
 * An interface for accepting session unregister requests.
 *
 */
public interface SessionRegistry<P> {

    /**
     * Unregisters the session.
     *
     * @param sessionID the session id
     */
    void unregisterSession(long sessionID);

}
