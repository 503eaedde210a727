/*
 * Brings the launcher past its start gates, announces an update by broadcast, and follows the
 * update offer through to the page it opens. The broadcast's extras reach UpdateAvailableActivity
 * through the intent the launcher starts. Accepting that screen's dialog starts a view intent and
 * clears the update extras the app holds.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import st.jibe.sca.Host;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.StatePreferences;
import st.jibe.sca.receivers.UpdateAvailableReceiver;
import st.jibe.sdk.state.SdkState;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UpdateAvailableTest {

    /** Job 1's update gate: a newer version announced while the launcher shows is offered at once; accepted, its page opens and the offer is dropped. */
    @Test
    public void announcedUpdateIsOfferedAndOpened() throws Exception {
        JibeApplication app = Host.start();
        app.isStPackage();
        // A user who signed up and granted what the start's other gates ask
        StatePreferences.setSignedUp(true);
        // A phone number, ignored battery optimisation and overlay permission are set so those
        // gates do not stop the launcher.
        SdkState.getInstance().setMsisdn("+15550001");
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        SplashScreenActivity launcher = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        app.sendBroadcast(new Intent(UpdateAvailableReceiver.ACTION_UPDATE_AVAILABLE)
                .putExtra("jibe.intent.extra.dialogTitle", "New version")
                .putExtra("jibe.intent.extra.updateUrl", "market://details?id=st.jibe.sca"));
        // Running the main looper delivers the broadcast before any started activities are read.
        ShadowLooper.idleMainLooper();
        // The launcher may start other activities first, so started intents are read until one
        // targets the update screen. If none does, getNextStartedActivity returns null and the
        // loop fails.
        Intent offer;
        do {
            offer = shadowOf(launcher).getNextStartedActivity();
        } while (!UpdateAvailableActivity.class.getName().equals(offer.getComponent().getClassName()));

        // The offer intent carries the broadcast's extras, so the dialog's title must be the one
        // sent.
        UpdateAvailableActivity screen = Robolectric.buildActivity(UpdateAvailableActivity.class, offer).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting opens the broadcast URL with ACTION_VIEW, and afterwards the app no longer
        // holds update extras.
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=st.jibe.sca", page.getDataString());
        assertFalse(app.hasUpdateExtras());
    }
}
