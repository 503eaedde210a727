package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import st.jibe.sca.R;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.fragments.ContactsTabFragmentTest;
import st.jibe.sca.jsc.dataprovider.model.ContactDetail;
import st.jibe.sca.jsc.dataprovider.model.PhoneNumberContactDetail;
import st.jibe.sca.mms.ShadowPhoneSmsManager;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;

/**
 * Jobs 5, 6 and 13: from a one-to-one chat, the saved contact's profile and a new conversation that
 * makes an SMS/MMS group of it, and the group's members, each screen opened by the intent the app
 * sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhoneSmsManager.class)
public class ContactScreensTest {

    static final String ANN = "+15555550100";
    static final String BOB = "+15555550111";

    /**
     * The app started on a phone whose default SMS app it is, by a user who signed up (job 2) and
     * allowed the battery and overlay prompts (job 1).
     */
    static Application start() throws Exception {
        Application app = ContactsTabFragmentTest.startApp();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        StatePreferences.setSignedUp(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        return app;
    }

    /** Opens the screen an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(() -> false, 5);
        return activity;
    }

    static void idle(java.util.function.BooleanSupplier done, int rounds) throws Exception {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The texts a screen shows, each after a bar. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ViewGroup) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 480, 2000);
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
            return texts.toString();
        }
        return view instanceof TextView ? "|" + ((TextView) view).getText() : "";
    }

    @Test
    public void chatOpensProfileAndNewGroupWhoseMembersAreListed() throws Exception {
        Application app = start();
        long ann = ContactsTabFragmentTest.addContact(app, "Ann Lee", ANN);
        ContactsTabFragmentTest.addContact(app, "Bob Roe", BOB);
        // Opened as the new-conversation screen opens it after a sticker: the sticker's sound plays
        String sound = Uri.fromFile(new File(app.getCacheDir(), "purr.mp3")).toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatConversationActivity chat = open(PhoneNumbers.buildMessageIntent(app, ANN, ann)
                .putExtra("jibe.newChatStickerPlaybackUrl", sound));
        assertEquals(sound, ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "stickerPlayer"), "currentUrl"));

        // The chat's title, tapped, shows the saved contact's profile
        chat.getSupportActionBar().getCustomView().performClick();
        ContactProfileActivity profile = open(shadowOf(chat).getNextStartedActivity());
        String annProfile = "|Ann Lee|" + ANN + "|Chat|Voice call|Video call|Block|Delete";
        idle(() -> annProfile.equals(texts(profile.findViewById(android.R.id.content))), 200);
        assertEquals(annProfile, texts(profile.findViewById(android.R.id.content)));
        profile.findViewById(R.string.menu_header_chat).performClick();
        assertEquals(ann, shadowOf(profile).getNextStartedActivity().getLongExtra("jibe.intent.extra.contactId", 0));

        // Escalated to a group: Bob's number typed beside Ann, a text sent, the group chat opened
        shadowOf(chat).clickMenuItem(R.id.menu_conversation_add_people);
        StartNewConversationActivity next = open(shadowOf(chat).getNextStartedActivity());
        ((EditText) next.findViewById(R.id.search_box)).setText(BOB + ",");
        MessageInputView input = (MessageInputView) next.findViewById(R.id.chat_message_input);
        input.setText("Hi both");
        input.findViewById(R.id.button_send).performClick();
        Intent group = shadowOf(next).getNextStartedActivity();
        assertEquals(ChatConversationActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("Hi both", group.getStringExtra(ChatConversationActivity.EXTRA_SEND_TEXT_MMS));

        // The group chat sends it as MMS; opened by its thread, as the conversations tab opens an
        // SMS/MMS group, its title names both and counts them; tapped, it lists both
        open(group);
        idle(() -> thread(app) > 0, 100);
        ChatConversationActivity groupChat = open(new Intent(app, ChatConversationActivity.class)
                .putExtra("jibe.intent.extra.isConference", true).putExtra("jibe.threadId", thread(app))
                .putExtra("jibe.isJoynChat", false));
        View title = groupChat.getSupportActionBar().getCustomView();
        assertEquals("|Ann Lee, Bob Roe \u3000|2 members \u3000", texts(title));
        title.performClick();
        ShadowActivity.IntentForResult forMembers = shadowOf(groupChat).getNextStartedActivityForResult();
        ChatMembersActivity members = open(forMembers.intent);
        idle(() -> "|Ann Lee|Bob Roe".equals(texts(members.findViewById(android.R.id.content))), 200);
        assertEquals("|Ann Lee|Bob Roe", texts(members.findViewById(android.R.id.content)));
        // Add people there asks the chat for the picker, which offline does not open
        shadowOf(members).clickMenuItem(R.id.menu_conversation_add_people);
        shadowOf(groupChat).receiveResult(forMembers.intent, shadowOf(members).getResultCode(),
                shadowOf(members).getResultIntent());
        assertEquals(app.getString(R.string.group_chat_add_participant_offline), ShadowToast.getTextOfLatestToast());

        // The same number from two accounts is one detail, in hashed sets as in lists
        PhoneNumberContactDetail mine = new PhoneNumberContactDetail(), work = new PhoneNumberContactDetail();
        mine.addAccountType("com.google");
        work.addAccountType("com.example.work");
        assertEquals(1, new HashSet<ContactDetail>(Arrays.asList(mine, work)).size());
    }

    /** The id of the one conversation thread on the phone, or 0. */
    private static long thread(Application app) {
        try (Cursor threads = app.getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"),
                new String[] {"_id"}, null, null, null)) {
            return threads.moveToFirst() ? threads.getLong(0) : 0;
        }
    }
}
