/*
 * Recomputes SMS length figures after each edit and reports them to an optional listener.
 * afterTextChanged passes SmsMessage.calculateLength the text and a flag from resolveEncoding.
 * That flag is false whenever the MmsConfig encoding check is off; otherwise it is
 * MessageEncoder's seven-bit-only test for the text.
 */
package st.jibe.sca.util.chat;

import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.mms.MessageEncoder;
import st.jibe.sca.mms.MmsConfig;

public final class SmsLengthWatcher implements TextWatcher {
    private LengthListener listener;

    public final void setListener(LengthListener listener) {
        this.listener = listener;
    }

    private static boolean resolveEncoding(CharSequence text) {
        if (!MmsConfig.isEncodingCheckEnabled()) {
            return false;
        } else {
            int encoding =
                    MessageEncoder.getEncoding(JibeApplication.getInstance(), text);
            return MessageEncoder.isSevenBitOnly(text, encoding);
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        int[] lengthInfo =
                SmsMessage.calculateLength(s, resolveEncoding(s));

        // Find out the number of characters left till the next size limit
        int over = lengthInfo[0];
        // Index 0 is the number of SMS parts needed and index 2 the code units left before another
        // part is needed; the listener receives them in the order remaining, count.
        int remaining = lengthInfo[2];

        if (listener != null) {
            listener.onCounterUpdated(remaining, over);
        }
    }

    public interface LengthListener {
        void onCounterUpdated(int remaining, int count);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int i,
                                        int j, int k) {

    }

    @Override
    public final void onTextChanged(
            CharSequence s, int i,
            int j, int k) {

    }

}
