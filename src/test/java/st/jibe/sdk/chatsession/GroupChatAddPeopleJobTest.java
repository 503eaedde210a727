package st.jibe.sdk.chatsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.activity.StartNewConversationActivity;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.manager.CommunicationManager;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.state.SdkState;

/**
 * Job 5, adding people: from a group chat's menu, a contact picked joins the running group through
 * the stand-in network's conference focus; from a one-to-one chat, the new-conversation screen
 * opens with the contact picked.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatAddPeopleJobTest {

    private static final String ALICE = "+15550001";
    private static final String BOB = "+15550002";
    private static final String CAROL = "+15550003";

    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void personAddedToTheRunningGroup() throws Exception {
        users = new TwoUsers();
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        SdkState.getInstance().setMsisdn(ALICE);
        ShadowLooper.idleMainLooper();
        BlockingQueue<Object> bob = new LinkedBlockingQueue<Object>();
        users.register(BOB).getMessagingManager().addListener(new GroupChatJobTest.Invitations(bob, true));
        ContactsTabFragmentTest.addContact(app, "Bob Roe", BOB);
        ContactsTabFragmentTest.addContact(app, "Carol Poe", CAROL);
        BlockingQueue<Object> carol = new LinkedBlockingQueue<Object>();
        users.register(CAROL).getMessagingManager().addListener(new GroupChatJobTest.Invitations(carol, true));
        // In her chat with Bob, Add people opens the new-conversation screen with him picked
        ChatConversationActivity single = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, BOB, 0)).setup().get();
        shadowOf(single).clickMenuItem(R.id.menu_conversation_add_people);
        Intent next = shadowOf(single).getNextStartedActivity();
        assertEquals(StartNewConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(BOB, ChatContact.fromIntent(next, StartNewConversationActivity.EXTRA_CONTACTS)[0].getUserId());

        // Her group with Bob runs; Add people, Carol picked: she is invited and shown joining
        long session = CommunicationManager.getInstance().startGroupChatSession("Trip", new String[] {BOB}).getSessionId();
        ChatConversationActivity group = Robolectric.buildActivity(ChatConversationActivity.class, new Intent()
                .putExtra("jibe.intent.extra.isConference", true).putExtra("jibe.intent.extra.sessionid", session)
                .putExtra("jibe.intent.extra.phoneNumber", BOB)).setup().get();
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(TwoUsers.await(() -> GroupChatJobTest.shows(list, "Bob joined")));
        shadowOf(group).clickMenuItem(R.id.menu_conversation_add_people);
        shadowOf(group).receiveResult(shadowOf(group).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("jibe.selectedContacts", new ChatContact[] {new ChatContact(-1, CAROL, CAROL)}));
        assertTrue(TwoUsers.await(() -> !carol.isEmpty()));
        // (the joins that follow each other show as one)
        assertTrue(TwoUsers.await(() -> GroupChatJobTest.shows(list, "Bob and Carol joined")));
    }

}
