/*
 * Round-trips an MMS send request through PduCodec: composeSendRequest builds the bytes from a
 * transaction id, recipients, an optional subject and the parts, and parse reads them back into a
 * Message. A second test cuts the end off a composed PDU and expects parse to throw
 * IllegalArgumentException.
 */
package st.jibe.sca.mms.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PduCodecTest {

    /**
     * Builds a Part by setting its public fields; the tests pass charset 106, UTF-8's MIBenum, for
     * text and 0 for binary data.
     */
    private static PduCodec.Part part(String type, String id, String location, int charset, byte[] data) {
        PduCodec.Part part = new PduCodec.Part();
        part.contentType = type;
        part.contentId = id;
        part.contentLocation = location;
        part.charset = charset;
        part.data = data;
        return part;
    }

    @Test
    public void composedSendRequestReadsBackWithItsParts() {
        // At 300 bytes, more than 127, the part's data length takes more than one byte in WSP's
        // variable-length integer form, so multi-byte lengths are exercised on both write and
        // read.
        byte[] image = new byte[300];
        Arrays.fill(image, (byte) 0x9C);
        List<PduCodec.Part> parts = new ArrayList<PduCodec.Part>();
        parts.add(part("application/smil", "<smil>", "smil.xml", 106, "<smil/>".getBytes(StandardCharsets.UTF_8)));
        parts.add(part("image/jpeg", "<a.jpg>", "a.jpg", 0, image));
        parts.add(part("text/plain", "<t.txt>", "t.txt", 106, "Grüße".getBytes(StandardCharsets.UTF_8)));

        // Two recipients and a non-ASCII subject, so the subject has to carry its charset to come
        // back intact.
        byte[] pdu = PduCodec.composeSendRequest("T1234", Arrays.asList("+15550101111", "+15550102222"),
                "Ünïcode subject", parts);
        PduCodec.Message message = PduCodec.parse(pdu);

        assertEquals(PduCodec.MESSAGE_TYPE_SEND_REQ, message.messageType);
        assertEquals("T1234", message.transactionId);
        assertEquals("Ünïcode subject", message.subject);
        assertEquals("application/vnd.wap.multipart.related", message.contentType);
        assertEquals(3, message.parts.size());
        PduCodec.Part second = message.parts.get(1);
        assertEquals("image/jpeg", second.contentType);
        // The content id given as <a.jpg> reads back as a.jpg, so the angle brackets do not
        // survive the round trip.
        assertEquals("a.jpg", second.contentId);
        assertEquals("a.jpg", second.contentLocation);
        assertArrayEquals(image, second.data);
        assertEquals(106, message.parts.get(2).charset);
        assertEquals("Grüße", new String(message.parts.get(2).data, StandardCharsets.UTF_8));
    }

    @Test
    public void truncatedMessageIsRefused() {
        List<PduCodec.Part> parts = new ArrayList<PduCodec.Part>();
        parts.add(part("text/plain", "<t.txt>", "t.txt", 106, "hello".getBytes(StandardCharsets.UTF_8)));
        byte[] pdu = PduCodec.composeSendRequest("T1", Arrays.asList("+1555"), null, parts);
        try {
            // The text part is last, so dropping 3 bytes cuts into its data and its declared
            // length then runs past the end of the buffer.
            PduCodec.parse(Arrays.copyOf(pdu, pdu.length - 3));
            fail("a truncated message must not parse");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
