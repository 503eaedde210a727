package jibe.api.chat;

/**
 * A marker interface used by singleton of message MessageStore.
 * 
 */
public interface SystemHolder {
}
