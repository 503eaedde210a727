/*
 * Provides three fixed lists of Android permissions and helpers that check, request and interpret
 * runtime permission grants. A caller first checks with hasPermissions. If anything is missing,
 * requestPermissions either shows the system dialog or sends the user to the app's settings
 * screen. The answer arrives later in the activity's permission callback, where verifyPermissions
 * or getGrantResult turns the result arrays into a yes/no or a three-way verdict. Below Android M
 * every helper reports success at once, because permissions there are granted at install time. The
 * lists are null there, and no method reads them on those versions.
 */
package st.jibe.sdk.client.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers runtime-permission calls; each public method returns early on
 * versions below M before reaching any of them.
 */
@SuppressLint("NewApi")
public class Permissions {

    private static final String TAG = Permissions.class.getCanonicalName();

    /**
     * Null below M. Passing a null list to a helper is harmless only because every helper returns
     * before iterating on those versions.
     */
    public static String[] basePermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new String[] {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.INTERNET,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.DISABLE_KEYGUARD,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BROADCAST_STICKY,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO
    } : null;

    /**
     * Same null-below-M rule as basePermissions; this list also carries PROCESS_OUTGOING_CALLS and
     * WRITE_SYNC_SETTINGS, which basePermissions does not.
     */
    public static String[] bootPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new String[] {
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.VIBRATE,
            Manifest.permission.INTERNET,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,

            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_SYNC_SETTINGS,

            Manifest.permission.ACCESS_COARSE_LOCATION,

            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,

            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
    } : null;

    /**
     * Contains every entry of basePermissions plus PROCESS_OUTGOING_CALLS and
     * READ_EXTERNAL_STORAGE, 30 entries against 28.
     */
    public static String[] extendedPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new String[] {
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.INTERNET,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.VIBRATE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.DISABLE_KEYGUARD,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.BROADCAST_STICKY,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    } : null;

    /**
     * Checks if the application has all given permissions.
     *
     * @param context the context to check permissions in.
     * @return {@code true} if all permissions are granted, {@code false} otherwise.
     * @see Permissions#requestPermissions(Activity, String[], boolean)
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Before M, install-time grants mean nothing needs checking, so the permissions array is
        // never read here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Stops at the first permission that is not granted, so only that one is logged. An empty
        // array falls through and yields true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, permission + " is not granted");
                return false;
            }
        }
        return true;
    }

    /**
     * Ranks how a request ended. PERMANENTLY_DENIED means the system will no longer show the
     * request dialog for at least one permission.
     */
    public enum GrantResult {
        GRANTED, DENIED, PERMANENTLY_DENIED
    }

    /**
     * permissions and grantResults are the parallel arrays from the permission callback;
     * grantResults is indexed by permissions.length, so both must have the same length.
     */
    public static GrantResult getGrantResult(Activity activity, String[] permissions, int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return GrantResult.GRANTED;
        }
        GrantResult result = GrantResult.GRANTED;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }

            // After a denial, a false rationale flag means the user chose not to be asked again.
            // Returning at once lets this outrank any DENIED found earlier. Example: results
            // [granted, denied with rationale, denied without rationale] give DENIED at index 1,
            // then PERMANENTLY_DENIED at index 2.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                return GrantResult.PERMANENTLY_DENIED;
            }
            // The loop keeps going after a plain denial so that a later permanent denial can still
            // win.
            result = GrantResult.DENIED;
        }
        return result;
    }

    /**
     * Checks if permission request results fits with all given permissions.
     *
     * @param grantResults results of {@link ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])} callback.
     * @return {@code true} if all permissions are granted, {@code false} otherwise.
     * @see Permissions#requestPermissions(Activity, String[], boolean)
     */
    public static boolean verifyPermissions(String[] permissions, int[] grantResults) {
        // Only grantResults is read; an empty result array, as seen when a request is
        // cancelled, yields false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (grantResults.length == 0) {
            return false;
        }
        // A single non-granted entry makes the whole group fail. Each entry is read by position,
        // so it does not matter which permission it belongs to.
        for (int i = 0; i < grantResults.length; i++) {
            final int result = grantResults[i];
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests given permissions group.
     * If permission is not granted requests given permissions group.
     *
     * @param activity the activity that wants given permissions.
     * @return {@code true} if all permissions of group are granted, {@code false} otherwise.
     * @see Permissions#hasPermissions(Context, String[])
     * @see Permissions#verifyPermissions(String[], int[])
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, boolean openSettingsIfRejected) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Collects only the denied permissions, so the system dialog lists just what is still
        // missing.
        final List<String> requestPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                // When the rationale flag is false, the app goes to the settings screen instead of
                // showing a dialog. The method returns at once, so permissions collected earlier
                // in the loop are not requested in this call.
                if (openSettingsIfRejected && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    openAppSettings(activity);
                    return false;
                } else {
                    requestPermissions.add(permission);
                }
            }
        }
        if (requestPermissions.size() > 0) {
            // Uses request code 1. The outcome arrives asynchronously in the activity's
            // onRequestPermissionsResult, so false here means a request is pending, not that
            // anything was refused.
            ActivityCompat.requestPermissions(activity, requestPermissions.toArray(new String[requestPermissions.size()]), 1);
            return false;
        }
        // True only when no permission in the list was denied, so no dialog or settings screen was
        // needed.
        return true;
    }

    /**
     * Opens this app's detail page in system settings, addressed by a package: URI built from the
     * activity's package name, and then closes the calling activity.
     */
    private static void openAppSettings(Activity activity) {
        final Uri uri = Uri.parse("package:" + activity.getPackageName());
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Cannot open app settings screen", e);
        }
        // Finishes the activity even when the settings screen could not be started, so the caller
        // leaves its screen in both cases.
        activity.finish();
    }
}
