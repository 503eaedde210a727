/*
 * Starts the app through Host and builds the launcher activity directly. It then asserts that the
 * Application reports ready, that it has a history store, that a CommunicationManager instance
 * exists, and that the launcher's pager adapter holds exactly four pages.
 */
package st.jibe.sca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import st.jibe.sca.activity.SplashScreenActivity;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.manager.CommunicationManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class StartTest {

    /** Job 1: the Application starts its parts and the launcher shows its four tabs. */
    @Test
    public void applicationStartsAndLauncherShowsFourTabs() throws Exception {
        JibeApplication app = Host.start();
        // The launcher is built only after Host.start() has returned, so it starts inside an
        // Application that is already running.
        SplashScreenActivity launcher = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertTrue(app.isReady());
        assertNotNull(app.getHistoryStore());
        assertNotNull(CommunicationManager.getInstance());
        ViewPager pager = (ViewPager) launcher.findViewById(R.id.pager);
        // The tab count is read from the pager's adapter; a different number of pages fails here.
        assertEquals(4, pager.getAdapter().getCount());
    }
}
