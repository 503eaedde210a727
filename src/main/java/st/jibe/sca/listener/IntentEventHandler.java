package st.jibe.sca.listener;

import android.content.Intent;

/**
 * Handles the RCS event intents (incoming chat, call, transfer, share, ...) that
 * IncomingRcsEventService receives.
 */
public interface IntentEventHandler {

    /**
     * @return true if the intent was handled
     */
    boolean handleIntent(Intent intent);
}
