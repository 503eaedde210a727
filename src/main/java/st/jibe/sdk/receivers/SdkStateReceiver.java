/*
 * Turns the SDK preference on when the enableSdk broadcast arrives and never turns it off; the
 * isSdkEnabled check skips the write when the setting is already on.
 */
package st.jibe.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import st.jibe.sdk.preferences.JoynPreferences;

/**
 * Enables SDK as an intents reactor
 */
public class SdkStateReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = SdkStateReceiver.class
            .getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if ("st.jibe.intent.action.enableSdk".equals(action)
                && !JoynPreferences.getInstance().isSdkEnabled()) {
            JoynPreferences.getInstance().setSdkEnabled(true);
        }
    }
}
