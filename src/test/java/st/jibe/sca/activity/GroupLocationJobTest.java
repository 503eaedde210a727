/*
 * Alice creates the group chat "Hike" with three members from her new-conversation screen, then
 * shares a place in it. Each member is a registered IMS module whose listener accepts invitations
 * and puts everything it hears into one shared queue, heard. The test counts sessions and location
 * messages in that queue to confirm that every member joined and then received the place. Before
 * the share, the map image service is pointed at a loopback port where nothing listens, and
 * tearDown clears those JVM-wide proxy properties again.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavik.rcs.core.ims.service.im.InstantMessage;
import com.brasavik.rcs.core.ims.service.im.chat.GroupChatSession;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.history.model.LocationSharingItem;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.chatsession.GroupChatJobTest;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.locationsharing.ims.LocationSharingProvider;
import st.jibe.sdk.state.SdkState;

/**
 * Jobs 5 (group chat) and 8 (location): Alice starts the group chat "Hike" with three RCS users
 * from her new-conversation screen, and shares a place in it from the location screen; the place
 * shows in the group chat as one she sent, and the members receive it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupLocationJobTest {

    private static final String ALICE = "+15550001";
    /**
     * Both queue checks compare their counts with MEMBERS.length, so adding a member raises both
     * expected counts.
     */
    private static final String[] MEMBERS = {"+15550002", "+15550003", "+15550004"};

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
        // System properties are shared by the whole JVM, so leaving the proxy set would send later
        // tests' HTTPS requests to the dead port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void placeSharedInGroupShowsAsSent() throws Exception {
        users = new TwoUsers();
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        // She verified her number and passed the start's gates (jobs 1, 2)
        SdkState.getInstance().setMsisdn(ALICE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        app.isStPackage();
        ShadowLooper.idleMainLooper();

        // Three RCS users accept every group chat and keep what comes in it
        BlockingQueue<Object> heard = new LinkedBlockingQueue<Object>();
        for (String member : MEMBERS) {
            users.register(member).getMessagingManager().addListener(new GroupChatJobTest.Invitations(heard, true));
        }

        // The map image service is out of reach: its requests go to a closed loopback port
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");

        // Alice types the three numbers on her new-conversation screen, names the group "Hike" and,
        // once its input offers an RCS message, sends a first text: the group chat opens
        StartNewConversationActivity screen = ContactScreensTest.open(
                new Intent(app, StartNewConversationActivity.class));
        EditText search = (EditText) screen.findViewById(R.id.search_box);
        for (String member : MEMBERS) {
            // Each setText replaces the box's text with one number and a comma, so the members are
            // entered one at a time.
            search.setText(member + ",");
        }
        View subject = screen.findViewById(R.id.group_subject_container);
        // The subject field is waited for before typing into it; typing earlier could hit a hidden
        // view.
        assertTrue(TwoUsers.await(() -> subject.getVisibility() == View.VISIBLE));
        ((EditText) screen.findViewById(R.id.group_subject)).setText("Hike");
        MessageInputView first = (MessageInputView) screen.findViewById(R.id.chat_message_input);
        String rcs = app.getString(R.string.send_message_hint);
        // String.valueOf makes a null hint read "null", which keeps the poll going until the RCS
        // hint appears.
        assertTrue(TwoUsers.await(() -> rcs.equals(String.valueOf(((TextView) first.findViewById(R.id.label)).getHint()))));
        first.setText("Who comes?");
        first.findViewById(R.id.button_send).performClick();
        // Idling lets the send finish starting the chat activity, so getNextStartedActivity below
        // has an intent to open.
        ShadowLooper.idleMainLooper();
        ChatConversationActivity chat = ContactScreensTest.open(shadowOf(screen).getNextStartedActivity());
        // Each of the three is invited to "Hike" and joins
        assertTrue(TwoUsers.await(() -> heard.stream().filter(h -> h instanceof GroupChatSession
                && "Hike".equals(((GroupChatSession) h).getSubject())).count() == MEMBERS.length));

        // In the group chat: Share → Location; the location screen sends where her phone is, and
        // back in the group chat the place is previewed and sent
        ChatLocationJobTest.sharePlace(chat, 47.25, 11.5);

        // Its row is hers, drawn with the sent location layout (type 6 in ChatAdapter), not the received one
        ListView list = chat.chatHistory;
        // The last row is polled because the shared place is added after sharePlace returns; the
        // position is read only after this wait.
        assertTrue(TwoUsers.await(() -> list.getItemAtPosition(list.getCount() - 1) instanceof LocationSharingItem));
        int position = list.getCount() - 1;
        LocationSharingItem row = (LocationSharingItem) list.getItemAtPosition(position);
        // Latitude 47.25 is the value passed to sharePlace; the 1e-9 tolerance allows for double
        // rounding.
        assertEquals(47.25, row.getLatitude(), 1e-9);
        assertTrue(row.isOutgoing());
        assertEquals(6, list.getAdapter().getItemViewType(position));

        // Each member receives it
        assertTrue(TwoUsers.await(() -> heard.stream().filter(h -> h instanceof InstantMessage
                && LocationSharingProvider.CONTENT_TYPE.equals(((InstantMessage) h).getContentType())).count() == MEMBERS.length));
    }
}
