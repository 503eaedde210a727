/*
 * Stores a received MMS through the MMS provider as a message row, a sender address and parts,
 * then loads it back with PduLoader into an MmsMessage slideshow. load blocks on a latch until the
 * callback arrives, for at most five seconds. One test supplies a SMIL layout of two slides and
 * also checks the MessageItem view of the same row; the other omits the layout and checks the
 * slides built from the media alone.
 */
package st.jibe.sca.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.providers.HostProviders;
import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.model.MmsMessage;
import st.jibe.sca.mms.model.MmsSlide;

@RunWith(RobolectricTestRunner.class)
public class PduLoaderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        HostProviders.install();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        PduLoader.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts the message first, because the addr and part URIs need the id that the provider
     * assigns to it.
     */
    private Uri storeReceivedMms(String smil) throws Exception {
        ContentValues message = new ContentValues();
        message.put("thread_id", 1);
        message.put("m_type", 132);
        message.put("sub", "Holiday");
        Uri uri = resolver.insert(Uri.parse("content://mms/inbox"), message);
        String id = uri.getLastPathSegment();
        ContentValues from = new ContentValues();
        from.put("address", "+15550104444");
        from.put("type", 137);
        resolver.insert(Uri.parse("content://mms/" + id + "/addr"), from);
        Uri parts = Uri.parse("content://mms/" + id + "/part");
        // A null smil leaves out the layout part, which is how the second test gets a message
        // without SMIL.
        if (smil != null) {
            insertPart(parts, "application/smil", "smil.xml", smil);
        }
        // The image part is inserted without text, and its bytes are written afterwards through
        // the URI the insert returned.
        Uri image = insertPart(parts, "image/png", "beach.png", null);
        try (OutputStream out = resolver.openOutputStream(image)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        insertPart(parts, "text/plain", "text_0.txt", "Look at this");
        // This text carries a map link with coordinates, which the first test expects as the
        // second slide's location.
        insertPart(parts, "text/plain", "text_1.txt",
                "We are here https://maps.google.com/maps?f=q&q=(51.500000,-0.120000)");
        return uri;
    }

    /**
     * Each part is keyed by its content location, the name that the SMIL src attributes refer to.
     */
    private Uri insertPart(Uri parts, String type, String location, String text) {
        ContentValues part = new ContentValues();
        part.put("ct", type);
        part.put("cl", location);
        part.put("text", text);
        return resolver.insert(parts, part);
    }

    private MmsMessage load(Uri uri) throws InterruptedException {
        final MmsMessage[] loaded = new MmsMessage[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The callback may run on another thread; counting down the latch after the store makes
        // loaded[0] visible to the test thread once await returns.
        PduLoader.getInstance().load(uri, true, new MmsCallback() {
            @Override
            public void onComplete(Object result, Throwable error) {
                loaded[0] = ((PduLoader.PduLoadResult) result).slideshow;
                done.countDown();
            }
        });
        // await returns false after five seconds without a callback, failing the test instead of
        // hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return loaded[0];
    }

    @Test
    public void storedMmsWithTwoSlidesIsLoadedBackAsItsSlideshow() throws Exception {
        Uri uri = storeReceivedMms("<smil><body>"
                + "<par dur=\"5000ms\"><img src=\"beach.png\"/><text src=\"text_0.txt\"/></par>"
                + "<par dur=\"5000ms\"><text src=\"text_1.txt\"/></par></body></smil>");

        // Query.MMS reads the row the provider returned, so the item's address and subject come
        // from the stored addr and sub values.
        Cursor cursor = MessageItem.Query.MMS.query(resolver, uri, null, null, null);
        assertTrue(cursor.moveToFirst());
        MessageItem item = new MessageItem(MessageItem.Query.MMS, cursor);
        cursor.close();
        assertTrue(item.isMms());
        assertTrue(item.hasPdu());
        assertEquals("+15550104444", item.getAddress());
        assertEquals("Holiday", item.getSubject());

        MmsMessage slideshow = load(uri);
        assertEquals(2, slideshow.size());
        MmsSlide first = slideshow.getSlide(0);
        assertTrue(first.hasImage());
        assertEquals("Look at this", first.getText());
        assertEquals("beach.png", first.getImage().getContentInfo().getName());
        // The first slide, the one holding the image, is expected as the main slide.
        assertSame(first, slideshow.getMainSlide());
        MmsSlide second = slideshow.getSlide(1);
        // The text-only second slide cannot be opened; its location link parses to 51.5 and -0.12,
        // checked within 0.0001.
        assertFalse(second.canOpen());
        assertEquals(51.5, second.getLocation().first, 0.0001);
        assertEquals(-0.12, second.getLocation().second, 0.0001);
        assertNotNull(item.getSlideshow());
    }

    @Test
    public void mmsWithoutLayoutGetsASlidePerMediaWithItsFirstText() throws Exception {
        // Without a layout, one slide is built around the single image part and takes the first
        // text, Look at this.
        MmsMessage slideshow = load(storeReceivedMms(null));

        assertEquals(1, slideshow.size());
        assertTrue(slideshow.getSlide(0).hasImage());
        assertEquals("Look at this", slideshow.getSlide(0).getText());
        // No audio part was stored, so there is no audio slide.
        assertNull(slideshow.getAudioSlide());
    }
}
