/*
 * Keeps one process-wide, ordered list of incoming-message filters, and notifyFilters asks each in
 * turn until one takes the message. Each filter object is added only once. The copy-on-write list
 * lets a walk run while another thread adds, and the walk sees the list as it was when it began.
 */
package st.jibe.sdk.chatsession.ims.filter;

import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.InstantMessageSession;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The filters an incoming message goes through, in the order they were added: a standalone
 * message (session id 0, no session) or the first message of a chat session invitation. The first
 * filter that takes the message ends the walk.
 */
public final class MessageFilterRegistry {

    /**
     * A filter of incoming messages.
     */
    public interface MessageFilter {
        /**
         * @return true when the filter took the message
         */
        boolean filter(InstantMessage message, long sessionId, String from, InstantMessageSession session) throws Exception;
    }

    private static final MessageFilterRegistry instance = new MessageFilterRegistry();

    private final CopyOnWriteArrayList<MessageFilter> filters = new CopyOnWriteArrayList<MessageFilter>();

    private MessageFilterRegistry() {
    }

    public static MessageFilterRegistry getInstance() {
        return instance;
    }

    public void addFilter(MessageFilter filter) {
        // addIfAbsent compares with equals, so adding the same filter again leaves it at its first
        // position.
        filters.addIfAbsent(filter);
    }

    /**
     * @return true when a filter took the message
     */
    public boolean notifyFilters(InstantMessage message, long sessionId, String from, InstantMessageSession session) throws Exception {
        for (MessageFilter filter : filters) {
            // An exception thrown by a filter reaches the caller and stops the walk, so later
            // filters never see the message.
            if (filter.filter(message, sessionId, from, session)) {
                return true;
            }
        }
        return false;
    }
}
