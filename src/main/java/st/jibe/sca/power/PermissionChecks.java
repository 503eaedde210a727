package st.jibe.sca.power;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sdk.client.permissions.Permissions;

public final class PermissionChecks {

    private static final String logTag = PermissionChecks.class.getCanonicalName();


    public static boolean checkPermissions(Activity activity, boolean showRationalIfNeeded) {
        // Permissions were introduced on MarshMallow.
        // Look for the required permission only when running on a MarshMallow device
        if (!DeviceUtils.isMarshmallowOrLater()) {
            // Below Marshmallow permissions are granted at install, so the check always passes.
            return true;
        } else {
            return Permissions.requestPermissions(activity, getRequiredPermissions(), showRationalIfNeeded);
        }
    }

    public static boolean isIgnoringBatteryOptimizations2(Context context) {
        if (!DeviceUtils.isMarshmallowOrLater()) {
            // Battery optimization exemption does not exist below Marshmallow, so it is treated as
            // granted.
            return true;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = context.getPackageName();
            return pm.isIgnoringBatteryOptimizations(packageName);
        }
    }

    /**
     * Checks if the overlay permission is needed but not granted.
     * If the user chose to ignore the overlay permission, this method returns false.
     * @param context the application context
     * @return whether the overlay permission was required but not granted yet
     */
    public static boolean needsOverlayPermission(Context context) {
        // Short-circuits in order: the platform check comes first since canDrawOverlays needs
        // Marshmallow or later.
        return DeviceUtils.isMarshmallowOrLater()
                && FeatureSupport.isInCallOverlaySupported() 
                && !UserPreferences.isOverlayPermissionIgnored()
                && !Settings.canDrawOverlays(context);
    }

    private static String[] getRequiredPermissions() {
        // Chooses the extended permission set when getClassPackageName returns true, otherwise the
        // base set.
        return (JibeApplication.getClassPackageName()) ? Permissions.extendedPermissions : Permissions.basePermissions;
    }
}
