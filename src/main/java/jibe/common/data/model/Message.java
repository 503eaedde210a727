package jibe.common.data.model;

/**
 * A chat message, as the shout and system message stores hold them.
 */
public final class Message {
}
