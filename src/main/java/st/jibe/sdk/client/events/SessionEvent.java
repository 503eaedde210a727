/*
 * Adds no fields, so parceling sends it as a plain Event.
 */
package st.jibe.sdk.client.events;

/**
 * An event about a session; the source is the session id.
 */
public class SessionEvent extends Event {

    public SessionEvent(int type, long sessionId, long info) {
        super(type, sessionId, info);
    }
}
