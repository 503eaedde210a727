/*
 * A thin wrapper over Context.startService and stopService aimed at JibeService. Calling start
 * again while the service runs delivers another start to the same service rather than creating a
 * second one.
 */
package st.jibe.sdk.manager;

import android.content.Context;
import android.content.Intent;

import st.jibe.sdk.service.JibeService;

/**
 * Keeps the engine service running for the app in <i>Jibe-ON</i> mode, where the app starts it
 * from outside the engine process.
 */
public class SdkManager {

    private final Context context;

    public SdkManager(Context context) {
        this.context = context;
    }

    /**
     * Starts the engine service.
     */
    public void start() {
        context.startService(new Intent(context, JibeService.class));
    }

    /**
     * Stops the engine service.
     */
    public void stop() {
        // A started service is stopped by one stopService call, however many start calls came
        // before.
        context.stopService(new Intent(context, JibeService.class));
    }
}
