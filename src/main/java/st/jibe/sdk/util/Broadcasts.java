package st.jibe.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Utility class for broadcast related methods
 */
public class Broadcasts {

    private static final String TAG = Broadcasts.class.getCanonicalName();

    /**
     * Sends implicit broadcast (with activation capability, when available)
     * prepared with specific broadcast <i>action</i> and extra broadcast <i>data</i>.
     *
     * @param context,    Context holding the caller and receivers to whom the broadcast will be sent
     * @param broadcast,  Broadcast action string
     * @param data, Broadcast extras
     */
    public static void sendBroadcast(Context context, String broadcast, Bundle data) {
        Intent intent = new Intent(broadcast);
        // Extras are copied onto the implicit intent before the explicit copy is resolved, but the
        // explicit intent built later carries none of them.
        intent.putExtras(data);

        // Above API 10 a receiver is also addressed directly before the implicit send, so a
        // stopped receiver is activated first.
        if (isExplicitBroadcastSupported()) {
            sendActivationBroadcast(context, intent);
        }

        Log.d(TAG, "Sending broadcast " + broadcast + ", " + data);

        context.sendBroadcast(intent);
    }

    /**
     * Checks whether the activation broadcast is used.
     *
     * @return true on API levels above 10, false otherwise
     */
    private static boolean isExplicitBroadcastSupported() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * Resolves a receiver for the implicit intent and sends an explicit broadcast to it,
     * in order to activate the receiver in case if it is dormant at the moment.
     *
     * @param context, Contextual reference
     * @param intent,  Implicit intent
     */
    private static void sendActivationBroadcast(Context context, Intent intent) {
        Intent explicitIntent = resolveReceiverIntent(context, intent);
        if (explicitIntent != null) {
            Log.d(TAG, "Sending activation broadcast " + explicitIntent);
            context.sendBroadcast(explicitIntent);
        }
    }

    /**
     * Resolves receiver via passed implicit <i>intent</i>.
     *
     * @param context, Contextual instance for package manager to retrieve the <i>receiver</i> info
     * @param intent,  Intent to look the receiver for
     * @return resolved receiver intent, null otherwise
     */
    private static Intent resolveReceiverIntent(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // Only the first receiver with a non-empty class and package name gets the explicit
        // intent; any others receive only the implicit broadcast.
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        if (receivers != null && receivers.size() != 0) {
            // Iterate over the list of receivers and configure the first accepted by the filter
            // An implicit broadcast will be converted into explicit one
            for (ResolveInfo resolveInfo: receivers) {
                ActivityInfo receiverInfo = resolveInfo.activityInfo;
                String componentName = receiverInfo.name;
                String componentPackage = receiverInfo.packageName;

                if (!TextUtils.isEmpty(componentName) && !TextUtils.isEmpty(componentPackage)) {
                    Intent explicitIntent = new Intent();
                    // This explicit intent has no action and no extras; its purpose is only to
                    // wake the component.
                    explicitIntent.setClassName(componentPackage, componentName);
                    return explicitIntent;
                }
            }
        }

        return null;
    }

}
