package st.jibe.sdk.client.call;

import st.jibe.sdk.client.events.Event;

/**
 * Receives the call events of the engine.
 */
interface ICallObserver {
    /**
     * @return true if the event was handled
     */
    boolean callEvent(in Event event);
}
