package st.jibe.sdk.client.events;

/**
 * Receives the events of the categories it is registered for, through the engine's event bus or
 * the client {@link EventService}.
 */
public abstract class EventObserver extends IEventObserver.Stub {
}
