package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;

@RunWith(RobolectricTestRunner.class)
public class StartGatesTest {

    /** Without the permissions the launcher does not start the app: a new user goes to the welcome, a signed-up one to the permissions. */
    @Test
    public void missingPermissionsSendTheUserOn() {
        Activity launcher = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        StatePreferences.setSignedUp(true);
        launcher = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
        assertEquals(PermissionsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertFalse(JibeApplication.getInstance().isReady());

        // Screens opened meanwhile, which build nothing, still resume and pause without crashing
        Robolectric.buildActivity(StickersActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(ViewerActivity.class).setup().pause().stop().destroy();
        // and one destroyed meanwhile is destroyed in full, its fragments with it
        assertTrue(Robolectric.buildActivity(CameraActivity.class).create().destroy().get().getSupportFragmentManager().isDestroyed());
    }
}
