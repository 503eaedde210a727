/*
 * Declares one callback for session events, keyed by the session id, with the event passed on as
 * received.
 */
package st.jibe.sca.listener;

import st.jibe.sdk.client.events.Event;

/**
 * Receives the chat and group chat session events (session closed, membership changed) that
 * CommunicationManager passes on. Called on the thread that delivered the event.
 */
public interface CommunicationCallback {

    void onSessionEvent(long sessionId, Event event);
}
