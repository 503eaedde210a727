/*
 * Reformats an EditText's contents as a phone number while the user types, using libphonenumber's
 * AsYouTypeFormatter for a region. After each edit, every non-separator character is fed again
 * into a cleared formatter, the text is replaced, and the cursor is put back after the same digit.
 * The formatting flag makes callbacks caused by the watcher's own writes do nothing. If the user
 * types or deletes a separator, resetPending turns formatting off until the field is empty.
 */
package st.jibe.sca.util;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public final class PhoneNumberFormattingWatcher implements TextWatcher {

    private final EditText editText;
    /**
     * True only while the watcher is writing the text itself, so the callbacks that write triggers
     * are skipped.
     */
    private boolean formatting = false;
    /**
     * Set when an edit adds or removes a separator; cleared only when afterTextChanged sees an
     * empty field.
     */
    private boolean resetPending;
    /**
     * Stateful; it is cleared at the start of each formatDigits and by resetFormatter.
     */
    private AsYouTypeFormatter formatter;

    public PhoneNumberFormattingWatcher(EditText editText, String initialRegion) {
        this.editText = editText;
        createFormatter(initialRegion);
    }

    private void createFormatter(String initialRegion) {
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(initialRegion);
    }

    /**
     * Rebuilds the formatter for the new region, reformats the whole text and moves the cursor to
     * the end. The flag stops setText from triggering a second pass.
     */
    public final void changeRegion(String region) {
        createFormatter(region);
        Editable content = editText.getText();
        String textAsEntered = formatDigits(content, content.length());
        formatting = true;
        editText.setText(textAsEntered);
        formatting = false;
        editText.setSelection(editText.length());
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs when count existing characters are about to be removed; removing, for example, a
        // space or '-' that the formatter inserted turns formatting off.
        if (!formatting && !resetPending && count > 0 && hasSeparator(s, start, count)) {
            resetFormatter();
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs when count characters are inserted; a typed '-' or a pasted "555 1234" turns
        // formatting off.
        if (!formatting && !resetPending && count > 0 && hasSeparator(s, start, count)) {
            resetFormatter();
        }
    }

    @Override
    public final synchronized void afterTextChanged(Editable editable) {
        
        // Nothing is formatted while a reset is pending.
        if (resetPending) {

            // formatting stays off until the field has been cleared
            resetPending = editable.length() != 0;
            return;
        }

        // format only when not already formatting
        if (!formatting) {

            String newFormatted = formatDigits(editable, Selection.getSelectionEnd(editable));
            if (newFormatted != null) {
                // Read straight after formatDigits, so it is the formatted position of the digit
                // that came before the cursor.
                int newCursor = formatter.getRememberedPosition();

                formatting = true;
                // replace fires the watcher's callbacks again; the flag turns them into no-ops.
                editable.replace(0, editable.length(), newFormatted, 0, newFormatted.length());
                // The cursor is moved only when the editable now holds exactly the formatted
                // string.
                if (newFormatted.equals(editable.toString())) {
                    Selection.setSelection(editable, newCursor);
                }

                formatting = false;
            }
        }
    }

    /**
     * Formats all the digits, remembering the position of the digit before the cursor.
     */
    private String formatDigits(CharSequence editable, int cursor) {
        // Each non-separator is input one step late, once the next one is seen or the loop ends,
        // so the flag set at index cursor-1 marks the last non-separator at or before it. For
        // example, "5551" with the cursor at 2 remembers the position after the second '5'. The
        // result is null when the text has no non-separators.
        String newFormatted = null;
        int cursorAdjust = cursor - 1;

        formatter.clear();
        char lastNonSeparator = 0;
        boolean shouldAdjustSelection = false;
        int editableLength = editable.length();
        for (int curIndex = 0; curIndex < editableLength; curIndex++) {
            char curChar = editable.charAt(curIndex);

            if (PhoneNumberUtils.isNonSeparator(curChar)) {
                if (lastNonSeparator != 0) {
                    newFormatted = inputDigit(lastNonSeparator, shouldAdjustSelection);
                    shouldAdjustSelection = false;
                }
                lastNonSeparator = curChar;
            }

            if (curIndex == cursorAdjust) {
                shouldAdjustSelection = true;
            }
        }

        // Complete the formatting by inputting the last digit
        if (lastNonSeparator != 0) {
            newFormatted = inputDigit(lastNonSeparator, shouldAdjustSelection);
        }

        return newFormatted;
    }

    private String inputDigit(char lastNonSeparator, boolean shouldRememberPosition) {
        return shouldRememberPosition
                ? formatter.inputDigitAndRememberPosition(lastNonSeparator) : formatter
                        .inputDigit(lastNonSeparator);
    }

    private void resetFormatter() {
        // Clearing the formatter here discards any digits it held from before the reset.
        resetPending = true;
        formatter.clear();
    }

    /**
     * Returns true if any character in [start, start+count) is not dialable according to
     * PhoneNumberUtils.isNonSeparator.
     */
    private static boolean hasSeparator(CharSequence s, int start, int count) {
        int end = start + count;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (!PhoneNumberUtils.isNonSeparator(c)) {
                return true;
            }
        }
        return false;
    }
}
