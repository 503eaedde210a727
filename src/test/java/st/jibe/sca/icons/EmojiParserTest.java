/*
 * Checks emoji handling at two levels. End to end, MessageTextView turns one emoticon from each
 * category into an ImageSpan placed exactly over that emoticon's name in the text. Directly on
 * EmojiParser, text smileys are matched longest first, a note form beside digits stays plain, and
 * emoji given as surrogate pairs are extracted.
 */
package st.jibe.sca.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.icons.emoticons.Nature;
import st.jibe.sca.icons.emoticons.Objects;
import st.jibe.sca.icons.emoticons.People;
import st.jibe.sca.icons.emoticons.Places;
import st.jibe.sca.icons.emoticons.Symbols;
import st.jibe.sca.views.MessageTextView;

@RunWith(RobolectricTestRunner.class)
public class EmojiParserTest {

    @Test
    public void messageTextTurnsEmojiOfEveryCategoryIntoImageSpans() throws Exception {
        // One emoticon from each category class, so a category the loader misses shows up as a
        // missing span.
        Emoticon[] oneOfEach = { People.GrinningFace, Nature.emoji_1f436, Objects.emoji_1f3b5, Places.emoji_2708,
                Symbols.emoji_1f51f };
        StringBuilder text = new StringBuilder("Hi ");
        List<String> wanted = new ArrayList<String>();
        for (Emoticon emoticon : oneOfEach) {
            // The expected range is taken from the builder's length before the append: "Hi " is 3
            // long, so the first name spans 3 up to 3 plus its length, and the space added after
            // it moves the next start one further.
            wanted.add(text.length() + "-" + (text.length() + emoticon.getName().length()));
            text.append(emoticon.getName()).append(' ');
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageTextView view = new MessageTextView(activity, null);
        view.setIconifiedText(text.toString());

        // The images load in the background and their spans are set on the main thread; the
        // loader batches its results, so the clock is moved on while waiting.
        Spanned shown = (Spanned) view.getText();
        // The loop stops when every span is present or after ten seconds; on timeout the
        // comparison below shows which ranges are missing.
        long deadline = System.currentTimeMillis() + 10000;
        while (shown.getSpans(0, shown.length(), ImageSpan.class).length < oneOfEach.length
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // Moving the main looper's clock by 100 ms runs the delayed batch posts, while the
            // short sleep gives the background loader time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
        List<String> ranges = new ArrayList<String>();
        for (ImageSpan span : spans) {
            ranges.add(shown.getSpanStart(span) + "-" + shown.getSpanEnd(span));
        }
        // Span order is not fixed, so both lists are sorted the same way and compared as sets of
        // "start-end" strings.
        Collections.sort(ranges);
        Collections.sort(wanted);
        assertEquals(wanted, ranges);
    }

    @Test
    public void textFormsMatchLongestFirstAndTheNoteNotBesideDigits() {
        // 14 is the full length of the text: ":-))" takes 0 to 3, then a space, "(8)" at 5 to 7, a
        // space, and "1(8)2" at 9 to 13.
        List<EmojiParser.EmojiMatch> matches = EmojiParser.findEmoticons(":-)) (8) 1(8)2", 14);
        List<Emoticon> found = new ArrayList<Emoticon>();
        for (EmojiParser.EmojiMatch match : matches) {
            found.add(match.getEmoticon());
        }
        // ":-))" is one smile, not ":-)" and a stray bracket; "(8)" between digits stays text.
        assertEquals(Arrays.<Emoticon>asList(People.SmilingFaceOpenMouth, Objects.emoji_1f3b5), found);
        // The note starts at 5, just after ":-))" and its space.
        assertEquals(5, matches.get(1).getStart());
        // containsAll lets the result hold other matches too; one input is a surrogate pair, the
        // other a single char.
        assertTrue(EmojiParser.extractEmoticons("\uD83C\uDF35 and \u2B50").containsAll(
                Arrays.<Emoticon>asList(Nature.emoji_1f335, Nature.emoji_2b50)));
    }
}
