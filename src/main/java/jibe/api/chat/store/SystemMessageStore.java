package jibe.api.chat.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jibe.api.listeners.SystemMessageListListener;
import jibe.api.chat.SystemHolder;
import jibe.common.data.model.Message;

/**
 * Stores system messages and the listeners for them.
 */
final public class SystemMessageStore implements SystemHolder {
    /** store of messages */
    private static List<Message> messages = new ArrayList<Message>();

    /** map of all listeners */
    private Map<String, SystemMessageListListener> listeners =
            new HashMap<String, SystemMessageListListener>();
    
}
