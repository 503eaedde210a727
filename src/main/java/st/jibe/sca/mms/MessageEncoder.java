/*
 * Rewrites SMS text one char at a time. A char the GSM 7-bit alphabet accepts is kept; otherwise
 * its NFD decomposition with combining marks stripped is tried. getEncoding runs the rewritten
 * text through SmsMessage.calculateLength to tell which encoding it will need.
 */
package st.jibe.sca.mms;

import android.content.Context;
import android.telephony.SmsMessage;

import java.text.Normalizer;

/**
 * Turns SMS text into the GSM 7-bit alphabet where it can: a character outside the alphabet is
 * replaced by the same letter without its accent when that one is in the alphabet, so that the
 * message is not sent in the costlier 16-bit encoding.
 */
public final class MessageEncoder {

    private MessageEncoder() {
    }

    public static String encode(Context context, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String letter = String.valueOf(c);
            if (!isSevenBit(letter)) {
                // Example: ê is outside the alphabet; NFD splits it into e plus a combining
                // circumflex, removing marks leaves "e", and "e" is appended.
                String base = Normalizer.normalize(letter, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
                // An empty base, as from a lone combining mark, or a base still outside the
                // alphabet leaves the original char in place.
                if (base.length() > 0 && isSevenBit(base)) {
                    letter = base;
                }
            }
            encoded.append(letter);
        }
        return encoded.toString();
    }

    /** The encoding (SmsMessage.ENCODING_7BIT or ENCODING_16BIT) the text needs once encoded. */
    public static int getEncoding(Context context, CharSequence text) {
        // Index 3 of calculateLength's result is the encoding code; the text is encoded first, so
        // the answer matches what encode would produce.
        int[] length = SmsMessage.calculateLength(encode(context, text.toString()), false);
        return length[3];
    }

    /** True when the text goes out in the 7-bit alphabet with that encoding. */
    public static boolean isSevenBitOnly(CharSequence text, int encoding) {
        return encoding == SmsMessage.ENCODING_7BIT;
    }

    /**
     * Each call runs the platform's full length calculation, so encode costs one or two of these
     * per char.
     */
    private static boolean isSevenBit(String text) {
        return SmsMessage.calculateLength(text, false)[3] == SmsMessage.ENCODING_7BIT;
    }
}
