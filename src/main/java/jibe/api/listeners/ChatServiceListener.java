package jibe.api.listeners;

/**
 * Listener for the chat service, held by its store.
 */
public interface ChatServiceListener {
}
