package jibe.api.listeners;

/**
 * Listener for shout messages, held by its store.
 */
public interface ShoutsListener {
}
