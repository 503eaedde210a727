/*
 * Creates the two call audio singletons, which must exist before either getInstance is called. On
 * release it stops their sounds, resets call routing and drops their listeners.
 */
package st.jibe.sca.manager;

import android.content.Context;

/**
 * Creates, when the application starts, the process-wide managers of call audio that the call
 * screens share, and lets them go when it ends.
 */
public class AppManager {

    public AppManager(Context context) {
        CallAudioManager.initialize(context);
        InCallAudioManager.initialize(context);
    }

    public final void release() {
        CallAudioManager.getInstance().release();
        InCallAudioManager.getInstance().stop();
        InCallAudioManager.getInstance().resetState();
        InCallAudioManager.getInstance().clear();
    }
}
