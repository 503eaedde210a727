package st.jibe.sca.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.R;

@RunWith(RobolectricTestRunner.class)
public class InputViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void dialPadKeysTypeTheDigitAndLettersOfTheirPlace() {
        View pad = LayoutInflater.from(activity).inflate(R.layout.tab_dialer, null);
        DialerPadKeyView two = (DialerPadKeyView) pad.findViewById(R.id.dialer_pad_key_2);
        DialerPadKeyView zero = (DialerPadKeyView) pad.findViewById(R.id.dialer_pad_key_0);
        DialerPadKeyView pound = (DialerPadKeyView) pad.findViewById(R.id.dialer_pad_key_pound);
        assertEquals("2 ABC", two.getDigit() + " " + two.getLetters());
        // The dialer appends the 0 key's letters on a long press.
        assertEquals("0 +", zero.getDigit() + " " + zero.getLetters());
        assertEquals("# ", pound.getDigit() + " " + pound.getLetters());
    }

    @Test
    public void softKeyboardBackspaceAndPasteAreReported() {
        ChatEditText field = new ChatEditText(activity);
        final List<Object> events = new ArrayList<Object>();
        field.setOnBackspacePressedListener(new JibeEditText.BackspacePressedListener() {
            @Override
            public void onEditTextFocused(JibeEditText editText) {
                events.add(editText);
            }
        });
        field.setOnTextPastedListener(new ChatEditText.OnTextPastedListener() {
            @Override
            public void onTextPasted() {
                events.add("pasted");
            }
        });

        InputConnection connection = field.onCreateInputConnection(new EditorInfo());
        connection.deleteSurroundingText(1, 0);
        // Deleting a selection of several characters is no backspace.
        connection.deleteSurroundingText(3, 0);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", ":-)"));
        field.onTextContextMenuItem(android.R.id.paste);

        assertEquals(2, events.size());
        assertSame(field, events.get(0));
        assertEquals("pasted", events.get(1));
        assertEquals(":-)", field.getText().toString());
    }

    @Test
    public void letterTilesShowOneInitialForPeopleAndTwoForGroups() {
        assertEquals("B", new LetterTileDrawable(LetterTileDrawable.TileType.CONTACT, " (bob) lee", 7).getLetters());
        assertEquals("AL", new LetterTileDrawable(LetterTileDrawable.TileType.JOYN_GROUP, "ann lee smith", -3).getLetters());
        assertEquals("#", new LetterTileDrawable(LetterTileDrawable.TileType.MMS_GROUP, null, 0).getLetters());
    }
}
