/*
 * Checks that BaseHistoryStore keeps one history row per call session. A second incoming-call
 * intent for the same session id updates that row instead of adding one, and updateCallState
 * writes a new state and info into the row with the matching sessionid.
 */
package st.jibe.sdk.client.history;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import st.jibe.sdk.client.locationsharing.LocationInformation;

@RunWith(RobolectricTestRunner.class)
public class BaseHistoryStoreTest {

    /** Only the call rows are used here; the app's HistoryStore supplies the intent inserts. */
    private final BaseHistoryStore store = new BaseHistoryStore(RuntimeEnvironment.getApplication()) {
        @Override
        public long insertLocationReceived(Intent intent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long insertIncomingFileTransfer(Intent intent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void fillLocationValues(ContentValues values, LocationInformation location) {
            throw new UnsupportedOperationException();
        }
    };

    @Test
    public void missedCallAfterIncomingCallKeepsOneRowWithTheLastEvent() {
        Intent incoming = new Intent("st.jibe.intent.action.incomingCall")
                .putExtra("jibe.intent.extra.userId", "+15550001")
                .putExtra("jibe.intent.extra.sessionid", 42L)
                .putExtra("jibe.intent.extra.mediaInfo", 15);
        long id = store.insertIncomingCall(incoming);
        // The same intent, now with an info extra of 3, returns the first row's id.
        assertEquals(id, store.insertIncomingCall(incoming.putExtra("jibe.intent.extra.info", 3)));
        store.updateCallState(42L, 50003, 7L);
        // Session 43 has no row. The query below looks only at session 42, so this update must not
        // touch it.
        store.updateCallState(43L, 50002, 0L);

        Cursor c = store.getReadableDatabase().query("history",
                new String[]{"type", "direction", "info", "state", "number4", "userid"},
                "sessionid=?", new String[]{"42"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Reading the expected columns: info is 7 from updateCallState, not the 3 of the second
        // insert. state is 50003, number4 holds the mediaInfo extra 15, and userid keeps the
        // caller's number.
        assertEquals("3 1 7 50003 15 +15550001", c.getInt(0) + " " + c.getInt(1) + " " + c.getLong(2)
                + " " + c.getInt(3) + " " + c.getInt(4) + " " + c.getString(5));
        c.close();
    }
}
