package jibe.api.listeners;

/**
 * Listener for the system message list, held by its store.
 */
public interface SystemMessageListListener {
}
