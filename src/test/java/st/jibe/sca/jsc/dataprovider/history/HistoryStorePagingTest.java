/*
 * Inserts five group messages into session 42 and one into session 43. It pages session 42
 * backwards two at a time with getSessionItemsBefore, using the creation time of each page's first
 * item as the next cursor. It then runs the group chat loader's refreshNotifications. After that
 * the unread list empties while the full history stays.
 */
package st.jibe.sca.jsc.dataprovider.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.Host;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;
import st.jibe.sca.jsc.dataprovider.history.model.GroupChatHistoryLoader;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 17: a group conversation recorded in the app's history store, read back a page at a time,
 * oldest first within each page, the way the group chat screen's loader pages it.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryStorePagingTest {

    @Test
    public void conversationIsPagedBackwardsInOrderAndKeptWhenShown() throws Exception {
        JibeApplication app = Host.start();
        app.isStPackage(); // the permissions are held now: the app initialises its stores
        HistoryStore store = app.getHistoryStore();
        for (int i = 1; i <= 5; i++) {
            // Each text is "message " plus i; that prefix is 8 characters, so substring(8) below
            // leaves just the number.
            store.insertIncomingGroupChat(new ChatMessageItem(-1L, i * 1000L, 7, "+15550001", null, 42L,
                    "message " + i, "m" + i));
            // each in its own millisecond, as messages arrive: their creation times page them
            Thread.sleep(2);
        }
        // A message for session 43 whose value falls between the others, to show it stays out of
        // session 42's count and pages.
        store.insertIncomingGroupChat(new ChatMessageItem(-1L, 3500L, 7, "+15550001", null, 43L, "elsewhere", "x"));
        assertEquals(5, store.countSessionMessages(42L));

        List<String> pages = new ArrayList<String>();
        // Long.MAX_VALUE as the first cursor makes the first page the newest messages.
        long oldest = Long.MAX_VALUE;
        List<CommunicationItem> page;
        while (!(page = store.getSessionItemsBefore(42L, oldest, 2)).isEmpty()) {
            StringBuilder texts = new StringBuilder();
            for (CommunicationItem item : page) {
                texts.append(((ChatMessageItem) item).getText().substring(8));
            }
            pages.add(texts.toString());
            // Pages are oldest first, so item 0 holds the earliest time and becomes the next
            // cursor; the loop ends on an empty page, and the size check stops it if the cursor
            // never moves.
            oldest = page.get(0).getCreationTime();
            assertTrue(pages.size() < 5);
        }
        // Traced: the newest two give "45", then "23", then the lone "1", and the fourth call
        // returns nothing.
        assertEquals("[45, 23, 1]", pages.toString());

        // Shown by the group chat screen's loader, the messages stay and are no longer unread
        assertEquals(5, store.getSessionMessages(42L).size());
        new GroupChatHistoryLoader(app, null, 42L).refreshNotifications();
        // Waited on because the loader clears the unread messages in the background; the next line
        // shows the history itself keeps all five.
        assertTrue(TwoUsers.await(() -> store.getSessionMessages(42L).isEmpty()));
        assertEquals(5, store.getSessionItemsBefore(42L, Long.MAX_VALUE, 10).size());
    }
}
