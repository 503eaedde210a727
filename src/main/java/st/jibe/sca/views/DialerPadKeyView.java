/*
 * Turns a TextView into a dial pad key whose label is chosen by its view id. bindKey looks the id
 * up in KEYS and, on a match, stores the digit and letters and has showKey build the label. The
 * lookup runs in the constructor, for an id set from layout attributes, and again in setId, for an
 * id set later in code. An id that is not in KEYS leaves the digit, the letters and the text as
 * they were, which at first means empty.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import st.jibe.sca.R;

/**
 * One key of the dial pad. The key's digit and letters follow from its id in the dialer layout;
 * the letters are those of a phone keypad, and the 0 key carries "+".
 */
public class DialerPadKeyView extends TextView {

    // id, digit, letters
    private static final Object[][] KEYS = {
            { R.id.dialer_pad_key_1, "1", "" },
            { R.id.dialer_pad_key_2, "2", "ABC" },
            { R.id.dialer_pad_key_3, "3", "DEF" },
            { R.id.dialer_pad_key_4, "4", "GHI" },
            { R.id.dialer_pad_key_5, "5", "JKL" },
            { R.id.dialer_pad_key_6, "6", "MNO" },
            { R.id.dialer_pad_key_7, "7", "PQRS" },
            { R.id.dialer_pad_key_8, "8", "TUV" },
            { R.id.dialer_pad_key_9, "9", "WXYZ" },
            { R.id.dialer_pad_key_star, "*", "" },
            { R.id.dialer_pad_key_0, "0", "+" },
            { R.id.dialer_pad_key_pound, "#", "" }
    };

    /**
     * Empty until a known id is bound; getDigit and getLetters return these values as they stand.
     */
    private String digit = "";
    private String letters = "";

    public DialerPadKeyView(Context context) {
        this(context, null);
    }

    public DialerPadKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        bindKey(getId());
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        bindKey(id);
    }

    /**
     * A linear scan of the twelve rows; the first row with a matching id wins, and no match
     * returns without any change.
     */
    private void bindKey(int id) {
        for (Object[] key : KEYS) {
            if (((Integer) key[0]).intValue() == id) {
                digit = (String) key[1];
                letters = (String) key[2];
                showKey();
                return;
            }
        }
    }

    private void showKey() {
        SpannableStringBuilder text = new SpannableStringBuilder(digit);
        if (!TextUtils.isEmpty(letters)) {
            // start skips the newline, so the half-size span covers only the letters. For the 2
            // key the text is "2\nABC", start is 2 and the span runs from 2 to 5.
            int start = text.length() + 1;
            text.append('\n').append(letters);
            text.setSpan(new RelativeSizeSpan(0.5f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        // The content description is the digit alone, so accessibility reads "5" rather than "5
        // JKL".
        setContentDescription(digit);
    }

    /**
     * @return the character the key types, for example "5" or "#"
     */
    public final String getDigit() {
        return digit;
    }

    /**
     * @return the letters shown under the digit, empty for keys without letters
     */
    public final String getLetters() {
        return letters;
    }
}
