/*
 * One shared counter hands out request ids 1, 2, 3 and so on, up to Integer.MAX_VALUE.
 */
package jibe.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the ids of requests that are built without one.
 */
public final class RequestIds {

    private static final RequestIds INSTANCE = new RequestIds();

    private final AtomicInteger lastId = new AtomicInteger();

    private RequestIds() {
    }

    public static RequestIds getInstance() {
        return INSTANCE;
    }

    /**
     * @return the next id, always positive
     */
    public int nextId() {
        // The update is atomic, so concurrent callers get distinct ids; from 0 the first id is 1,
        // and after MAX_VALUE the next id is 1, never 0 or negative.
        return lastId.updateAndGet(id -> id == Integer.MAX_VALUE ? 1 : id + 1);
    }
}
