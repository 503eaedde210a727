/*
 * Holds a per-instance list of chat service listeners, starting empty, and a static tag set to the
 * class's canonical name.
 */
package jibe.api.chat.store;

import java.util.ArrayList;
import java.util.List;

import jibe.api.listeners.ChatServiceListener;

/**
 * Holds the chat service listeners.
 */
public class ChatServiceStore {

    private static final String tag = ChatServiceStore.class.getCanonicalName();
    
    private List<ChatServiceListener> listeners = new ArrayList<ChatServiceListener>();
}
