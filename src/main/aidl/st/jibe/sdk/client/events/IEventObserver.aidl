package st.jibe.sdk.client.events;

import st.jibe.sdk.client.events.Event;

/**
 * Callback for the events of a category.
 */
interface IEventObserver {
    void notifyEvent(in Event event);
}
