/*
 * Runs MmsFetchTask synchronously through run() for an id with no stored MMS and checks that the
 * listener hears exactly one onMmsLoadFailed and never onMmsFetched. The one-element arrays let
 * the anonymous listener record outcomes that the test reads afterwards.
 */
package st.jibe.sca.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.providers.HostProviders;
import st.jibe.sca.jsc.dataprovider.history.model.MmsMessageItem;

@RunWith(RobolectricTestRunner.class)
public class MmsFetchTaskTest {

    @Test
    public void anMmsThatIsNotStoredIsReportedAsAFailedLoad() {
        HostProviders.install();
        final int[] failures = {0};
        final MmsMessageItem[] fetched = {null};
        MmsFetchTask.MmsFetchListener listener = new MmsFetchTask.MmsFetchListener() {
            @Override
            public void onMmsFetched(MmsMessageItem message) {
                fetched[0] = message;
            }

            @Override
            public void onMmsLoadFailed() {
                failures[0]++;
            }
        };

        // run() executes on the test thread, so any callback has already happened when it returns;
        // nothing was ever stored under id 4242.
        new MmsFetchTask(4242L, RuntimeEnvironment.getApplication(), listener).run();

        assertEquals(1, failures[0]);
        assertNull(fetched[0]);
    }
}
