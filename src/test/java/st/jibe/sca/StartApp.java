package st.jibe.sca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import host.network.NetworkServer;
import st.jibe.sca.activity.SplashScreenActivity;
import st.jibe.sca.util.helpers.AppUtils;

/**
 * The app's start under Robolectric, its host: a device with a SIM, the Application from the
 * manifest, the engine service bound the way Android would bind it, then the launcher and the
 * screens before it (welcome, sign-up with the SIM's number, the notices), answered as a user
 * would; once the engine is registered with the stand-in network, the launcher's texts are printed
 * and its window is saved as target/start-screen.png.
 *
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The network is started first and stopped in the finally block, so its ports are released
        // even when a later step throws.
        NetworkServer network = Host.startNetwork();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String configUrl = app.getString(R.string.st_rcs_config_url);
            System.out.println("Network stand-in: " + network.getHttpBase() + "/ (SIP tcp " + network.getSipPort()
                    + "), the app's configuration server: " + configUrl);
            // Including the trailing slash in the prefix check keeps a base such as host:80 from
            // matching a URL on host:8080.
            if (!configUrl.startsWith(network.getHttpBase() + "/")) {
                throw new IllegalStateException("network.properties does not match res/values/network.xml");
            }
            Host.insertSim(app, "+16502530000");
            Host.start();
            System.out.println("Application: " + app.getClass().getName());

            // The user taps the launcher icon and answers each screen the launcher and its gates
            // send them to, up to the launcher with its tabs
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, SplashScreenActivity.class);
            ActivityController<? extends Activity> screen = open(intent);
            // answer() is evaluated before the bound, so after ten screens it still runs once
            // more, but its result is dropped; a null from answer() ends the walk early.
            for (int screens = 0; (intent = answer(screen)) != null && screens < 10; screens++) {
                screen = open(intent);
            }
            // The engine registers with the configuration it was given; the app's client sees it
            long end = System.currentTimeMillis() + 30000;
            // Each round idles the looper five times with 20 ms sleeps, so registration is checked
            // about every 100 ms until the 30-second deadline.
            while (!AppUtils.isImsRegistered() && System.currentTimeMillis() < end) {
                awaitIdle(screen.get(), 5);
            }
            System.out.println("Registered with the network: " + AppUtils.isImsRegistered());
            View root = screen.get().getWindow().getDecorView();
            System.out.println("  title: " + screen.get().getTitle());
            printTexts(root, "  ");
            save(root, new File("target", "start-screen.png"));
        } finally {
            network.stop();
        }
    }

    /** Opens the screen an intent names, as Android would, and lets its main looper run. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The intent must name a component: the first one is built with setClass, and awaitNext
        // only returns intents that have one.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        Activity activity = controller.get();
        // Lets work posted during create and resume run before the screen is checked or answered.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screen.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        return controller;
    }

    /**
     * Does what the user does on a screen of the start: accepts on the welcome screen, confirms
     * the default SMS notice, allows the system's battery and overlay prompts. Returns the app's
     * own screen it sends the user on to, or null when the screen stays.
     */
    static Intent answer(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        String name = activity.getClass().getSimpleName();
        // A welcome screen that already finished itself has nothing to tap, so it falls through to
        // waiting for its next screen.
        if (name.equals("WelcomeActivity") && !activity.isFinishing()) {
            activity.findViewById(R.id.accept_continue).performClick();
            System.out.println("  accepted; signing up with the network (up to 20 s)");
            // On timeout this returns null, which ends the screen loop in start().
            Intent next = awaitNext(activity, 20000);
            if (next == null) {
                System.out.println("  the sign-up did not finish within 20 s; the start stops here");
            }
            return next;
        } else if (name.equals("VerificationActivity") && !activity.isFinishing()) {
            // The SIM's number is filled in: the user sends it and the network answers with the configuration
            awaitIdle(activity, 10);
            activity.findViewById(R.id.input_number_ok_btn).performClick();
            System.out.println("  number sent; provisioning (up to 20 s)");
            return awaitNext(activity, 20000);
        } else if (name.equals("DefaultSmsNoticeActivity")) {
            awaitIdle(activity, 50);
            activity.findViewById(R.id.ok_btn).performClick();
        } else if (name.equals("BatteryOptimizationsActivity") || name.equals("OverlayPermissionActivity")) {
            // The user allows it on the system's screen and comes back
            if (name.equals("BatteryOptimizationsActivity")) {
                PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                // The system state the gate checks is set first; the pause and resume that follow
                // mimic the user returning from the system screen, so the activity checks again.
                shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
            } else {
                ShadowSettings.setCanDrawOverlays(true);
            }
            if (!activity.isFinishing()) {
                controller.pause().resume();
            }
        }
        // Notice and prompt screens, and any screen not named above, get up to 10 s to send the
        // user on.
        return awaitNext(activity, 10000);
    }

    /** The latest of the app's own screens this one started, waited for up to the given time. */
    static Intent awaitNext(Activity activity, long millis) throws Exception {
        // Each round drains every intent this activity started, printing them all. It keeps the
        // first one aimed at the app's own package, so intents with no component or for system
        // screens are ignored. The round repeats with 50 ms sleeps until the deadline.
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Intent own = null;
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  sent to: " + next);
                if (own == null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                    own = next;
                }
            }
            // && binds tighter than ||, so a still-running SplashScreenActivity returns at once
            // with own, which is null when it started none of the app's screens; this is how the
            // walk learns the launcher has been reached.
            if (own != null || !activity.isFinishing() && activity.getClass() == SplashScreenActivity.class) {
                return own;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Each round idles the main looper and then sleeps 20 ms; for example, 50 rounds take at least
     * one second.
     */
    static void awaitIdle(Activity activity, int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Prints the text of every visible text view, tab titles included. */
    static void printTexts(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree, even children marked VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in order, and the indent is never increased, so the
            // output is a flat list.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    static void save(View root, File file) throws Exception {
        // A window that was never laid out has zero size, so 480 by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getPath());
    }
}
