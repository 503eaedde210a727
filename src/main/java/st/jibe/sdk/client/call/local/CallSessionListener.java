/*
 * Adapts SessionListener for call sessions: the final onSessionChanged forwards every change to
 * onSessionClosed, which subclasses implement.
 */
package st.jibe.sdk.client.call.local;

/**
 * Session listener of the call service. A CallSession reports a change only when it ended or
 * failed (a terminated or failed call, a failed initiate or accept), so every change closes the
 * session.
 */
public abstract class CallSessionListener implements SessionListener {

    public abstract void onSessionClosed(CallSession session);

    /**
     * Final, so a subclass cannot handle a change without treating it as a close.
     */
    @Override
    public final void onSessionChanged(CallSession session) {
        onSessionClosed(session);
    }
}
