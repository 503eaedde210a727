/*
 * Drives one chat-screen flow end to end under Robolectric. The sticker catalog address is stored,
 * Alice's app starts, and Bob registers and announces chat and sticker support. The test then taps
 * an emoji and a sticker through the input view's popup panels and checks what Bob's listener
 * receives. The same ChatConversationActivity and MessageInputView carry through all steps, and
 * Bob's queue yields the emoji text first and the sticker second. The helpers find the first icon
 * of a panel page by laying the popup out, and read the sticker row's play mark and its drawable
 * resource to follow playback through Robolectric's media player shadow.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.service.capability.Capabilities;
import com.brasavik.rcs.core.ims.service.im.InstantMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.icons.emoticons.People;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.stickers.catalog.LocalStickerCatalog;
import st.jibe.sca.share.ShareCategory;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.views.MessageInputView;
import st.jibe.sdk.filetransfer.TwoUsers;

/**
 * Job 10 from the chat screen: Alice, registered through the stand-in network, taps an emoji of
 * the emoji panel into her message and sends it to Bob (an IMS module of the same network), then
 * a sticker of the free pack from the sticker panel; the unpaid pack of the catalog stays out. The
 * sticker's row plays its sound.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatEmojiStickerJobTest {

    /**
     * The network pair built at the start of the test and closed after it; tearDown uses whatever
     * the test assigned here.
     */
    private TwoUsers users;

    @After
    public void tearDown() {
        users.close();
    }

    @Test
    public void emojiAndFreeStickerSent() throws Exception {
        // The sticker server's catalog shipped with the network: a free pack (preset) and one for sale
        users = new TwoUsers();
        // Committed before Alice's app starts, so the catalog address on the network's own HTTP
        // server is already stored when the app comes up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(StickerCatalogManager.CATALOG_URL_PREFERENCE, users.server.getHttpBase() + "/stickers/catalog")
                .commit();
        JibeApplication app = ChatContactCardJobTest.startAlice(users);
        ChatContactCardJobTest.Bob bob = new ChatContactCardJobTest.Bob(new File(app.getCacheDir(), "bob"));
        ImsModule bobModule = users.register(ChatContactCardJobTest.BOB);
        bobModule.getMessagingManager().addListener(bob);
        // Bob's client answers Alice's capability query: chat and stickers
        Capabilities bobCan = new Capabilities();
        // Both flags are set before the single announcement, so one answer tells Alice's side
        // about chat and stickers together.
        bobCan.setChatSupported(true);
        bobCan.setStickersSupported(true);
        TwoUsers.announce(bobModule, bobCan);

        // Alice's chat with Bob: the emoji panel opened, a face tapped after "Hi ", then Send
        ChatConversationActivity activity = Robolectric.buildActivity(ChatConversationActivity.class,
                PhoneNumbers.buildMessageIntent(app, ChatContactCardJobTest.BOB, 0)).setup().get();
        MessageInputView input = ChatContactCardJobTest.input(activity);
        input.setText("Hi ");
        // Three is the length of "Hi ", so the caret sits after the space and the tapped emoji is
        // inserted there, which the next assertion checks.
        input.getEditText().setSelection(3);
        input.findViewById(R.id.button_icons).performClick();
        // Page index 1 is the second page of the panel's pager; firstIcon reads the popup the
        // icons button just opened.
        firstIcon(1).performClick();
        assertEquals("Hi \uD83D\uDE00", input.getInputText());
        input.findViewById(R.id.button_send).performClick();
        // poll waits up to ten seconds for Bob's listener to queue what arrived; the same queue
        // later yields the sticker, so the emoji message must be taken first.
        assertEquals("Hi \uD83D\uDE00", ((InstantMessage) bob.heard.poll(10, TimeUnit.SECONDS)).getText());
        // The tapped face becomes the first entry of the emoji recents.
        assertEquals(People.GrinningFace, RecentsManager.getEmojiRecents().getEmoticons()[0]);

        // The user's catalog, which the sticker panel shows, holds the free pack only; a sticker tapped goes to Bob
        LocalStickerCatalog stickers = StickerCatalogManager.getInstance().getCatalog();
        // The catalog fills in from the server after start-up, so the test waits for the free
        // pack's key before counting: exactly one category, and no "cats" pack.
        assertTrue(TwoUsers.await(() -> stickers.getCategoryByKey("smileys") != null));
        assertEquals(1, stickers.getCategories().size());
        assertNull(stickers.getCategoryByKey("cats"));
        // Opening the sticker panel makes it the latest popup window, so firstIcon(1) now reads
        // the sticker grid; the tap alone sends, with no Send press.
        input.onCategorySelected(ShareCategory.STICKER);
        firstIcon(1).performClick();
        InstantMessage sticker = (InstantMessage) bob.heard.poll(10, TimeUnit.SECONDS);
        assertEquals("message/sticker+xml", sticker.getContentType());
        // The content bytes are decoded as UTF-8 so the document can be searched for "11" and the
        // pack key, and passed as the failure message.
        String xml = new String(sticker.getContent(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("11") && xml.contains("smileys"));

        // The sticker's sound (the catalog's tone, which the host's media player is told lasts
        // 250 ms): its row's play mark plays it, and shows play again once it ends
        String sound = users.server.getHttpBase() + "/stickers/tone.wav";
        // Registering media info for the tone's URL gives a player fed that source a 250 ms
        // duration; this and the create listener must be in place before the click that makes the
        // player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(250, 0));
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Each player created from here on is recorded, so players.get(0) is the first one the
        // play mark's click creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The sticker row appears in the history list only after the send is stored, so the test
        // polls until its play mark shows.
        assertTrue(TwoUsers.await(() -> playMark(activity) != null));
        playMark(activity).performClick();
        // Runs the main-thread tasks the click posted, so the player has been started before its
        // state is read.
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource(sound), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(R.drawable.btn_sticker_pause_selector, drawn(playMark(activity)));
        // Advancing the main looper 300 ms, past the 250 ms duration, lets playback complete and
        // the row swap its pause image back to play.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());
        assertEquals(R.drawable.btn_sticker_play_selector, drawn(playMark(activity)));
    }

    /** The sticker row's play mark, laid out, if the chat shows one. */
    private static ImageView playMark(ChatConversationActivity activity) {
        // Returns null while no row shows a play label, which lets callers poll until one appears.
        List<View> marks = ConversationItemsJobTest.shown(activity.chatHistory, R.id.play_label);
        return marks.isEmpty() ? null : (ImageView) marks.get(0);
    }

    private static int drawn(ImageView view) {
        // Compares by resource id: Robolectric's drawable shadow records which resource the view's
        // current image was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The first icon of a page of the panel on screen, laid out. */
    private static View firstIcon(int page) {
        // Runs pending main-thread work first, so a popup just requested is shown before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewPager pager = (ViewPager) content.findViewById(R.id.icons_pager);
        pager.setCurrentItem(page, false);
        // The popup content is measured and laid out here at 480 by 800, so the pages get
        // positions and the grid creates its item views.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        GridView grid = null;
        // The pager also keeps neighbouring pages as children; with the jump made without
        // animation, the page on screen is the child whose left edge equals the pager's scroll
        // offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                grid = (GridView) pager.getChildAt(i).findViewById(R.id.gridview);
            }
        }
        // The grid's first child is the top-left icon of that page.
        return grid.getChildAt(0);
    }
}
