/*
 * Checks how RecentCall maps JOYN media info values to media types, that it orders calls by date
 * alone, and which call types count as compatible.
 */
package st.jibe.sca.recentcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.recentcall.RecentCall.MediaType;
import st.jibe.sca.recentcall.RecentCall.Origin;
import st.jibe.sca.recentcall.RecentCall.Type;

@RunWith(RobolectricTestRunner.class)
public class RecentCallTest {

    private static RecentCall joynCall(int mediaInfo, long date) {
        return new RecentCall(Origin.JOYN, "+15550100", "Ann", Type.INCOMING, mediaInfo, date, 1L);
    }

    @Test
    public void joynMediaInfoMapsToVoipOrVideoAndOrdersByDate() {
        // Media info 7 still maps to VOIP, so of 3, 7 and 15 only 15 gives VIDEO.
        assertEquals(MediaType.VOIP, joynCall(3, 0).getMediaType());
        assertEquals(MediaType.VIDEO, joynCall(15, 0).getMediaType());
        assertEquals(MediaType.VOIP, joynCall(7, 0).getMediaType());
        assertTrue(joynCall(3, 1000L).compareTo(joynCall(3, 2000L)) < 0);
        // compareTo looks only at the date: equal dates compare as 0 even when the media types
        // differ.
        assertEquals(0, joynCall(3, 1000L).compareTo(joynCall(15, 1000L)));
    }

    @Test
    public void failedAndRejectedShareAGroupButNoOtherTypes() {
        // FAILED and REJECTED are compatible in both directions, while MISSED stays apart from
        // FAILED.
        assertTrue(Type.FAILED.isCompatibleWith(Type.REJECTED));
        assertTrue(Type.REJECTED.isCompatibleWith(Type.FAILED));
        assertFalse(Type.MISSED.isCompatibleWith(Type.FAILED));
        assertFalse(Type.INCOMING.isCompatibleWith(Type.OUTGOING));
    }
}
