package st.jibe.sca.sharing;

/**
 * Hears whether the sessions a share task asked for started. The request id is the history
 * record id of the transfer, by which the item can be found.
 */
public interface ShareCallback {

    /**
     * @param sessionId the id of the started transfer session
     */
    void onSessionStarted(ShareTask task, long requestId, long sessionId);

    /**
     * @param requestId the record id of the failed transfer, or -1 if none was stored
     */
    void onSessionFailed(ShareTask task, long requestId);
}
