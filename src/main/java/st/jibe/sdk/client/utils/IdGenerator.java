/*
 * Produces message ids from random version 4 UUIDs, in the 36-character text form. generateId is
 * another name for generate.
 */
package st.jibe.sdk.client.utils;

import java.util.UUID;

/**
 * Generates the ids of outgoing messages.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    /**
     * @return a new random id, unique for every call
     */
    public static String generate() {
        return UUID.randomUUID().toString();
    }

    public static String generateId() {
        return generate();
    }
}
