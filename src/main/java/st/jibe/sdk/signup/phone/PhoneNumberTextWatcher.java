/*
 * Rewrites an EditText's phone number through libphonenumber's AsYouTypeFormatter on each edit,
 * re-feeding every non-separator character and restoring the cursor from the formatter's
 * remembered position. When a national prefix is set it is fed ahead of the digits, so the number
 * is formatted as if dialed with it, and as many leading characters as the prefix has are then cut
 * from the result. Typing or deleting a separator sets a pending reset that suspends formatting
 * until the field is emptied.
 */
package st.jibe.sdk.signup.phone;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Phone number text watcher that formats the user input as it is typed, optionally
 * formatting it together with a national prefix that is stripped from the shown text
 */
public final class PhoneNumberTextWatcher implements TextWatcher {
    private final EditText editText;
    private AsYouTypeFormatter formatter;
    private String nationalPrefix;
    /**
     * True while afterTextChanged replaces the text, so the callbacks its own replace fires are
     * ignored.
     */
    private boolean updating = false;
    /**
     * Once set by a separator edit, it stays set until the text becomes empty.
     */
    private boolean pendingReset;

    private PhoneNumberTextWatcher(EditText editText, String region) {
        this.editText = editText;
        setRegion(region);
    }

    public PhoneNumberTextWatcher(EditText editText, String region, String prefix) {
        this(editText, region);
        setNationalPrefix(prefix);
    }

    /**
     * A new formatter is created, so any digits fed to the previous one are dropped.
     */
    public final void setRegion(String reGiOn) {
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(reGiOn);
    }

    public final void setNationalPrefix(String prefix) {
        nationalPrefix = prefix;
    }

    public final void reformatText() {
        Editable stringBuilder = editText.getText();
        String formatted = formatDigits(stringBuilder, stringBuilder.length());
        if ((formatted != null) && hasNationalPrefix()) {
            // Removes as many leading characters as the prefix has, then trims surrounding
            // whitespace.
            formatted = formatted.substring(nationalPrefix.length()).trim();
        }
        editText.setText(formatted);
        editText.setSelection(editText.length());
    }

    @Override
    public final void beforeTextChanged(CharSequence charSeq, int start, int oldCount, int newCount) {
        // Stop formatting when a separator is about to be replaced
        if (!updating && !pendingReset && (oldCount > 0) && containsSeparator(charSeq, start, oldCount)) {
            reset();
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSeq, int start, int before, int count) {
        // Stop formatting when the inserted text contains a separator
        if (!updating && !pendingReset && (count > 0) && containsSeparator(charSeq, start, count)) {
            reset();
        }
    }

    @Override
    public final synchronized void afterTextChanged(Editable editable) {
        if (pendingReset) {
            // Deleting a dash turns formatting off; clearing the field turns it back on.
            pendingReset = editable.length() != 0;
        } else if (!updating) {
            // Reformat the digits of the current text
            String formatted = formatDigits(editable, Selection.getSelectionEnd(editable));
            if (formatted != null) {
                // Index in the formatted output of the digit that formatDigits fed with the
                // remember flag.
                int position = formatter.getRememberedPosition();
                updating = true;
                if (hasNationalPrefix()) {
                    int len1 = formatted.length();
                    formatted = formatted.substring(nationalPrefix.length()).trim();
                    // With prefix "0" and output "0 20 1234" (9 chars) the stripped "20 1234" has
                    // 7, so the cursor moves back 2; Math.max keeps it from going negative.
                    position = Math.max(position - (len1-formatted.length()), 0);
                }

                editable.replace(0, editable.length(), formatted, 0, formatted.length());

                //put position
                if (formatted.equals(editable.toString())) {
                    Selection.setSelection(editable, position);
                }
                updating = false;
            }
        }
    }

    private static boolean containsSeparator(CharSequence charSeq, int start, int oldCount) {
        for (int i=start; i<start+oldCount; i++) {
            if (!PhoneNumberUtils.isNonSeparator(charSeq.charAt(i)))
                return true;
        }
        return false;
    }

    /**
     * Feeds all non-separator characters to the formatter, remembering the position of the
     * character just before the given selection end.
     */
    private String formatDigits(CharSequence charSeq, int selectionEnd) {
        // Index of the character just left of the cursor; -1 when the cursor is at the start, so
        // no position is remembered.
        int selPos = selectionEnd - 1;
        String result = null;

        formatter.clear();

        if (hasNationalPrefix()) {
            feedNationalPrefix();
        }

        int rMax = charSeq.length();
        char c = 0;
        boolean setTo = false;

        for(int leftBound = 0; leftBound < rMax; leftBound++){
            char current = charSeq.charAt(leftBound);

            if(PhoneNumberUtils.isNonSeparator(current)){
                // Each non-separator is held in c and fed only when the next one arrives, so the
                // remembered digit is the last one at or before selPos: for "12-3" with the cursor
                // after '-', '2' is fed with remember.
                if(c != 0){
                    result = formatDigit(c, setTo);
                    setTo = false;
                }

                c = current;
            }

            if(leftBound == selPos){
                setTo = true;
            }
        }

        if(c != 0){
            result = formatDigit(c, setTo);
        }

        // Null when the text has no non-separator characters, even if a prefix was fed.
        return result;
    }

    private boolean hasNationalPrefix() {
        return !TextUtils.isEmpty(nationalPrefix);
    }

    private void feedNationalPrefix(){
        int length = nationalPrefix.length();

        for(int t = 0; t < length; t++){
            char value = nationalPrefix.charAt(t);
            // The prefix's own output is discarded; it only shapes how later digits are formatted.
            formatter.inputDigit(value);
        }
    }

    private String formatDigit(char c, boolean setTo){
        return setTo ? formatter.inputDigitAndRememberPosition(c) : formatter.inputDigit(c);
    }

    private void reset(){
        pendingReset = true;
        formatter.clear();
    }
}
