package jibe.api.chat.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jibe.api.listeners.ShoutsListener;
import jibe.api.chat.ChatHolder;
import jibe.common.data.model.Message;

/**
 * Stores shout messages and the listeners for them.
 */
final public class ShoutsStore implements ChatHolder {

    /** store of messages */
    private List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

    /**
     * Plain ArrayList, not synchronized like the message list, so callers must coordinate access
     * from several threads.
     */
    private List<ShoutsListener> listeners = new ArrayList<ShoutsListener>();

}
