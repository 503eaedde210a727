/*
 * A single callback lets a CallSession notify its owner of changes.
 */
package st.jibe.sdk.client.call.local;

/**
 * Told by a CallSession when it changes in a way its owner must act on.
 */
public interface SessionListener {
    void onSessionChanged(CallSession session);
}
