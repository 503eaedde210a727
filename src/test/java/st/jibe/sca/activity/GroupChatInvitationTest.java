/*
 * Drives four group-chat invitations from Bob's registered IMS module to the app and checks how
 * each one ends. Every invitation must first come out as a notification. The notification helper
 * does this by pumping the main looper, running the app's IncomingRcsEventService by hand and
 * comparing the notification list before and after. The helper active then reads the conference
 * participant list of Bob's session to tell whether Alice joined (TRUE), was dropped (null) or is
 * not counted yet. The invitations run in order against the same app and notification manager, so
 * each check has to pick out only the notification added for its own subject.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ListView;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.im.chat.GroupChatSession;
import com.brivavex.rcs.core.ims.events.conference.ConferenceParticipant;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import st.jibe.sca.Host;
import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.jsc.dataprovider.history.model.ChatMessageItem;
import st.jibe.sca.service.IncomingRcsEventService;
import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.service.ServiceEngines;
import st.jibe.sdk.state.SdkState;

/**
 * Job 5, the invited end: Bob (an IMS module of the stand-in network) invites Alice's app to a
 * group chat through the conference focus; she accepts on the screen the notification opens, and
 * Bob's message shows in the chat screen that opens. A second invitation she rejects: the focus
 * drops her. A third she rejects with its notification's Reject action: the focus drops her and
 * no notification of it stays. A fourth she accepts with its notification's Accept action: she
 * joins and the notification goes.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatInvitationTest {

    /**
     * These two numbers are both the registered identities and the strings that active searches
     * for inside participant URIs.
     */
    private static final String ALICE = "+15550001";
    private static final String BOB = "+15550002";

    /**
     * Created at the start of the test and closed in tearDown, so the server and the registered
     * modules do not outlive the test.
     */
    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void invitationAcceptedThenRejected() throws Exception {
        users = new TwoUsers();
        // Alice's phone, the app pointed at the network, provisioned and registered by its engine
        JibeApplication app = Host.startRegistered(users.server, ALICE);
        RcsEngine engine = ServiceEngines.getInstance().getRcsEngine();
        // presence set up, which shares it with each new contact (before that a contact's invitation is lost)
        Object sharer = ReflectionHelpers.getField(engine, "presenceAutoSharer");
        // presenceAutoSharer and its authorizer are read by reflection and polled until the
        // authorizer is set; inviting before then would lose the invitation, as the comment above
        // says.
        assertTrue(TwoUsers.await(() -> ReflectionHelpers.getField(sharer, "authorizer") != null));
        // The user verified her number and passed the start's gates (jobs 1, 2)
        SdkState.getInstance().setMsisdn(ALICE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        app.isStPackage();
        ShadowLooper.idleMainLooper();

        // Bob invites Alice to "Trip"; she accepts on the screen the notification opens, which names
        // him, and joins
        ContactsTabFragmentTest.addContact(app, "Bob Roe", BOB);
        // Bob is registered after his contact is added, so the accept screen can show the
        // contact's name rather than his number.
        ImsModule bob = users.register(BOB);
        GroupChatSession trip = bob.getMessagingManager().initiateGroupChatSession(Collections.singletonList(ALICE), "Trip");
        AcceptRejectActivity screen = invitation(app, "Trip");
        // The prompt appends the contact's display name ("Bob Roe"), which depends on the
        // addContact call above.
        assertEquals(app.getString(R.string.acceptreject_message) + " Bob Roe",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        // active returns a tri-state Boolean, so Boolean.TRUE.equals keeps the poll going while it
        // returns null, meaning Alice is not yet in the list.
        assertTrue(TwoUsers.await(() -> Boolean.TRUE.equals(active(trip, ALICE))));

        // Bob writes: his message shows in the group chat the accept opened, titled by its member
        trip.sendMessage("text/plain", "Meet at noon".getBytes(StandardCharsets.UTF_8));
        // peekNextStartedActivity is polled because it leaves the intent queued;
        // getNextStartedActivity on the next line then takes it.
        assertTrue(TwoUsers.await(() -> shadowOf(screen).peekNextStartedActivity() != null));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatConversationActivity.class.getName(), opened.getComponent().getClassName());
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class, opened).setup().get();
        // The chat's title is "Bob", not the contact's full name "Bob Roe" that the prompt showed.
        assertEquals("Bob", chat.getTitle().toString());
        assertTrue(TwoUsers.await(() -> shows(chat.chatHistory, "Meet at noon")));

        // A second invitation rejected: the focus no longer counts Alice in
        GroupChatSession later = bob.getMessagingManager().initiateGroupChatSession(Collections.singletonList(ALICE), "Later");
        invitation(app, "Later");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Requiring a non-empty participant list separates "Alice dropped" from "nothing reported
        // yet"; without it, active would return null right away and the check would pass before
        // the focus answered.
        assertTrue(TwoUsers.await(() -> later.c() != null && !later.c().getParticipants().isEmpty()
                && active(later, ALICE) == null));

        // A third rejected from its notification's Reject action: the focus drops her, and no
        // notification of it stays
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshot taken before the third invitation, so it can later be compared with the list
        // after its notification has come and gone.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        GroupChatSession soon = bob.getMessagingManager().initiateGroupChatSession(Collections.singletonList(ALICE), "Soon");
        Notification notified = notification(app, "Soon");
        // Reject is expected at action index 1; the fourth invitation uses index 0 for Accept.
        assertEquals(app.getString(R.string.acceptreject_reject), notified.actions[1].title.toString());
        notified.actions[1].actionIntent.send();
        assertTrue(TwoUsers.await(() -> soon.c() != null && !soon.c().getParticipants().isEmpty()
                && active(soon, ALICE) == null));
        ShadowLooper.idleMainLooper();
        // An equal list means the notification that the helper saw added for "Soon" was removed
        // again, and nothing else changed.
        assertEquals(before, shadowOf(manager).getAllNotifications());

        // A fourth, accepted with its notification's Accept action: the chat opens and the
        // notification goes
        GroupChatSession next = bob.getMessagingManager().initiateGroupChatSession(Collections.singletonList(ALICE), "Next");
        Notification invited = notification(app, "Next");
        // The Accept action's saved intent is turned straight into a ChatConversationActivity,
        // which is the screen that action opens.
        Robolectric.buildActivity(ChatConversationActivity.class, shadowOf(invited.actions[0].actionIntent).getSavedIntent()).setup();
        ShadowLooper.idleMainLooper();
        // The list is searched for the exact Notification object returned by the helper for
        // "Next".
        assertFalse(shadowOf(manager).getAllNotifications().contains(invited));
        assertTrue(TwoUsers.await(() -> Boolean.TRUE.equals(active(next, ALICE))));
    }

    /** The invitation, its notification opening the accept/reject screen. */
    private static AcceptRejectActivity invitation(JibeApplication app, String subject) throws Exception {
        // The content intent's saved intent is what tapping the notification would launch;
        // building the activity from it stands in for that tap.
        Intent open = shadowOf(notification(app, subject).contentIntent).getSavedIntent();
        AcceptRejectActivity screen = Robolectric.buildActivity(AcceptRejectActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        // A dialog must be showing and the screen still open, so the caller can press a dialog
        // button and then see the screen finish.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(screen.isFinishing());
        return screen;
    }

    /**
     * The invitation as the app hands it on: its broadcast starts the app's event service (run
     * here as Android would), which notifies it.
     */
    private static Notification notification(JibeApplication app, String subject) throws Exception {
        // The current notifications are captured first, so the one added for this invitation is
        // found by difference even when earlier ones are still posted.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        Intent started = null;
        // Up to 200 rounds, each idling the looper and taking the next started service; with the
        // 50 ms sleep on empty rounds, this waits about 10 s at most.
        for (int i = 0; i < 200 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            Thread.sleep(next == null ? 50 : 0);
            // Only an intent addressed to IncomingRcsEventService ends the loop; any other
            // started-service intent is taken off the queue and dropped.
            started = next != null && new ComponentName(app, IncomingRcsEventService.class).equals(next.getComponent()) ? next : null;
        }
        assertNotNull(started);
        // handleIntent runs the service's handling on the test thread, which is what posts the
        // notification awaited next.
        Robolectric.buildIntentService(IncomingRcsEventService.class, started).handleIntent();
        assertTrue(TwoUsers.await(() -> shadowOf(manager).getAllNotifications().size() > before.size()));
        // findFirst is guarded by the size check above; it returns the first notification not in
        // the snapshot.
        Notification notification = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> !before.contains(n)).findFirst().get();
        // The text must name this subject, which ties the new notification to the invitation just
        // sent rather than to another one.
        assertEquals(app.getString(R.string.acceptreject_notification_message, subject),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return notification;
    }

    /** @return whether the focus counts the user connected, null when not a member */
    private static Boolean active(GroupChatSession session, String user) {
        // When c() is null the loop runs over an empty list and the method returns null, the same
        // as when Alice is absent.
        for (ConferenceParticipant participant : session.c() == null
                ? Collections.<ConferenceParticipant>emptyList() : session.c().getParticipants()) {
            // The match is a substring of the participant URI, so the bare number "+15550001"
            // matches a URI that contains it; the first match wins.
            if (participant.getUri().contains(user)) {
                return participant.isActive();
            }
        }
        return null;
    }

    private static boolean shows(ListView list, String text) {
        // Adapter items are walked rather than child views, so a message on a row that is not laid
        // out still counts; only a ChatMessageItem with exactly the given text matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMessageItem && text.equals(((ChatMessageItem) item).getText())) {
                return true;
            }
        }
        return false;
    }
}
