/*
 * Starts the sign-up screen by class name from any context, either as a new screen or by reusing
 * one already on top.
 */
package st.jibe.sdk.signup.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the sign-up screen ({@link VerificationActivity}) from the engine, which has no activity
 * of its own to start it from.
 */
public final class SignupLauncher {

    private SignupLauncher() {
    }

    /**
     * Opens the sign-up: the user gives the number that the one-time code is sent to.
     */
    public static void launch(Context context) {
        context.startActivity(createIntent(context));
    }

    /**
     * Opens the sign-up once a configuration has set the number, bringing an open sign-up screen
     * back instead of opening a second one.
     */
    public static void launchAfterSetup(Context context) {
        Intent intent = createIntent(context);
        // CLEAR_TOP removes the screens above an existing sign-up screen, and SINGLE_TOP hands
        // that screen the new intent instead of making another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private static Intent createIntent(Context context) {
        Intent intent = new Intent();
        // By name: the engine starts the screen without depending on the sign-up classes.
        intent.setClassName(context, "st.jibe.sdk.signup.activity.VerificationActivity");
        // Needed because the context may be a service or the application, which can only start an
        // activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
