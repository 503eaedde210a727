package jibe.api.chat;

/**
 * A marker interface used by singleton of shout MessageStore.
 */
public interface ChatHolder {
}
