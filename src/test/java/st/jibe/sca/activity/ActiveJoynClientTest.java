/*
 * Replaces the test Application with a subclass whose onCreate first installs a fake package in
 * Robolectric's package manager. That package carries joyn client metadata and has an enabled flag
 * written to its shared preferences. The test waits for the start to launch
 * ActiveJoynClientActivity and opens it with that intent. It presses the dialog's positive button,
 * then checks that the next intent uses the other client's settings action and that the app
 * reports no joyn settings.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import st.jibe.sdk.filetransfer.TwoUsers;
import st.jibe.sca.app.JibeApplication;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi", application = ActiveJoynClientTest.WithOtherClient.class)
public class ActiveJoynClientTest {

    /**
     * Package name of the fake client; it also forms the settings action it declares.
     */
    private static final String OTHER = "com.example.otherclient";

    /** The device as the app finds it at its start: another joyn client installed and enabled. */
    public static final class WithOtherClient extends JibeApplication {
        @Override
        public void onCreate() {
            // Everything up to super.onCreate() runs first, so the Application's own start already
            // finds the other client in place.
            PackageInfo client = new PackageInfo();
            client.packageName = OTHER;
            client.applicationInfo = new ApplicationInfo();
            client.applicationInfo.packageName = OTHER;
            // Gives the fake package a real data directory under this app's files.
            client.applicationInfo.dataDir = getDir(OTHER, Context.MODE_PRIVATE).getPath();
            client.applicationInfo.metaData = new Bundle();
            client.applicationInfo.metaData.putBoolean("gsma.joyn.client", true);
            client.applicationInfo.metaData.putString("gsma.joyn.settings.activity", OTHER + ".SETTINGS");
            shadowOf(getPackageManager()).installPackage(client);
            try {
                // commit() writes at once, so the enabled flag is stored before super.onCreate()
                // runs.
                createPackageContext(OTHER, 0).getSharedPreferences("gsma.joyn.preferences", Context.MODE_PRIVATE)
                        .edit().putBoolean("gsma.joyn.enabled", true).commit();
            } catch (PackageManager.NameNotFoundException e) {
                // The package was installed just above, so a missing package is treated as a
                // broken setup.
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }

    /** Job 1's active-client gate: the start finds the other client and asks the user to turn it off in its settings. */
    @Test
    public void otherActiveClientSendsTheUserToItsSettings() throws Exception {
        JibeApplication app = (JibeApplication) RuntimeEnvironment.getApplication();
        // Polls the looper until the Application has started some activity; peek leaves that
        // intent in place for the read below.
        assertTrue(TwoUsers.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(app).peekNextStartedActivity() != null;
        }));
        Intent gate = shadowOf(app).getNextStartedActivity();
        assertEquals(ActiveJoynClientActivity.class.getName(), gate.getComponent().getClassName());

        ActiveJoynClientActivity screen = Robolectric.buildActivity(ActiveJoynClientActivity.class, gate).setup().get();
        // The screen's dialog is shown during setup, so it is the latest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The expected action is the settings activity value put in the fake client's metadata.
        assertEquals(OTHER + ".SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(app.hasJoynSettings());
    }
}
