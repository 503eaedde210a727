/*
 * Maps two action strings to a boolean preference and ignores every other action.
 */
package st.jibe.sca.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import st.jibe.sca.app.UserPreferences;

/**
 * Records the enableSdk and disableSdk broadcasts in the user's preferences.
 */
public final class SdkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // equals is called on the constant, so a null action passes through both branches without
        // error.
        if ("st.jibe.intent.action.enableSdk".equals(action)) {
            UserPreferences.setSdkEnabled(true);
        } else if ("st.jibe.intent.action.disableSdk".equals(action)) {
            UserPreferences.setSdkEnabled(false);
        }
    }
}
