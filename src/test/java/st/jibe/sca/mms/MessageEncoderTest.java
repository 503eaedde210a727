/*
 * Checks how MessageEncoder treats characters outside the GSM 7-bit alphabet: encode replaces
 * those it can map and leaves text it cannot map as it is, and isSevenBitOnly judges text against
 * the encoding that getEncoding picks for it.
 */
package st.jibe.sca.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageEncoderTest {

    @Test
    public void accentsOutsideTheGsmAlphabetAreDroppedAndTheRestKept() {
        Context context = RuntimeEnvironment.getApplication();
        String text = "naïve café crème";

        String encoded = MessageEncoder.encode(context, text);

        // ï is not in the GSM 7-bit table, so it becomes i, while é and è are in it and stay as
        // they are.
        assertEquals("naive café crème", encoded);
        assertTrue(MessageEncoder.isSevenBitOnly(text, MessageEncoder.getEncoding(context, text)));
        assertFalse(MessageEncoder.isSevenBitOnly("你好", MessageEncoder.getEncoding(context, "你好")));
        // Chinese text has no GSM form, so encode returns it unchanged rather than stripping it.
        assertEquals("你好", MessageEncoder.encode(context, "你好"));
    }
}
