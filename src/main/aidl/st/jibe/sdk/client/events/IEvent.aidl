package st.jibe.sdk.client.events;

import st.jibe.sdk.client.events.IEventObserver;

/**
 * The engine's event bus, as the client EventService reaches it.
 */
interface IEvent {
    /**
     * Registers the observer for the events of a category.
     *
     * @return the registration id, which unregisterObserver takes
     */
    int registerObserver(int category, IEventObserver observer);

    void unregisterObserver(int category, int registrationId);
}
