package st.jibe.sca.util.unread;

import java.util.HashMap;
import java.util.Map;

/**
 * How many incoming messages are unread, per conversation: one-to-one joyn conversations by the
 * user's number, group chats by their session id, and SMS/MMS threads by thread id.
 */
public class UnreadCounts {

    private final Map<String, Integer> byKey = new HashMap<String, Integer>();
    private final Map<Long, Integer> byId = new HashMap<Long, Integer>();
    private final Map<Long, Integer> byThread = new HashMap<Long, Integer>();

    final void addForKey(String key) {
        if (key != null) {
            increment(byKey, key);
        }
    }

    final void addForId(long id) {
        increment(byId, Long.valueOf(id));
    }

    final void addForThread(long threadId) {
        increment(byThread, Long.valueOf(threadId));
    }

    private static <K> void increment(Map<K, Integer> counts, K key) {
        Integer count = counts.get(key);
        counts.put(key, count == null ? 1 : count + 1);
    }

    /**
     * @return the unread joyn messages from the user with the number
     */
    public final int countForKey(String key) {
        Integer count = byKey.get(key);
        return count == null ? 0 : count;
    }

    /**
     * @return the unread messages of the group chat session
     */
    public final int countForId(long id) {
        Integer count = byId.get(id);
        return count == null ? 0 : count;
    }

    /**
     * @return the unread SMS and MMS of the thread
     */
    public final int countForThread(long threadId) {
        Integer count = byThread.get(threadId);
        return count == null ? 0 : count;
    }

    /**
     * @return the unread messages of a contact's conversation: joyn and SMS/MMS together
     */
    public final int combinedCount(String key, long threadId) {
        return countForKey(key) + countForThread(threadId);
    }

    /**
     * @return all unread messages
     */
    public final int totalUnread() {
        return sum(byKey) + sum(byId) + sum(byThread);
    }

    private static int sum(Map<?, Integer> counts) {
        int total = 0;
        for (Integer count : counts.values()) {
            total += count;
        }
        return total;
    }
}
