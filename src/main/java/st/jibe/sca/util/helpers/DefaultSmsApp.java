/*
 * Tracks whether this app is the device's default SMS app and asks the user to make it so. The
 * answer is cached in a volatile static flag. refreshDefaultSms reads the system default package
 * and stores the comparison, isDefaultSms returns the stored value without querying, and
 * checkDefaultSms does both. requestDefaultSms, reached from the dialog's OK button, opens the
 * system change-default screen and marks a request as pending; a later refreshIfPending then
 * re-reads the default once and clears the mark.
 */
package st.jibe.sca.util.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.view.ContextThemeWrapper;

import st.jibe.sca.R;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.IntentUtils;

public final class DefaultSmsApp {

  /**
   * Starts true, so isDefaultSms reports true until the first refresh; volatile, so a write on one
   * thread is seen by readers on others.
   */
  private static volatile boolean defaultSmsApp = true;

  private static volatile boolean requestPending = false;

  public static void showDefaultSmsDialog(final Context context) {
    createDefaultSmsDialog(context).show();
  }

  private static Dialog createDefaultSmsDialog(final Context context) {
    ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
    return new AlertDialog.Builder(contextWrapper).setTitle(R.string.default_sms_app_request_title).setMessage(R.string.default_sms_app_request_message)
        .setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int i) {
            requestDefaultSms(context);
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialogInterface, int i) {
            // Cancel only dismisses the dialog; no request is made and no state changes.
            dialogInterface.cancel();
          }
        }).create();
  }

  public static boolean hasTelephony(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }

  public static void refreshIfPending(Context context) {
    if (requestPending) {
      refreshDefaultSms(context);
    }
  }

  public static void refreshDefaultSms(Context context) {
    String defaultSmsPackageName = getDefaultSmsPackage(context);
    // Before KitKat, getDefaultSmsPackage returns this app's own package, so the flag becomes true
    // there; on KitKat and later it is true only when the system default names this package.
    defaultSmsApp = context.getPackageName().equals(defaultSmsPackageName);
    requestPending = false;
  }

  public static boolean isDefaultSms() {
    return defaultSmsApp;
  }

  public static boolean checkDefaultSms(Context context) {
    refreshDefaultSms(context);
    return isDefaultSms();
  }

  @SuppressLint("NewApi")
  public static String getDefaultSmsPackage(Context context) {
    return DeviceUtils.isKitKatOrLater() ? Telephony.Sms.getDefaultSmsPackage(context) : context.getPackageName();
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  public static void requestDefaultSms(Context context) {
    if (DeviceUtils.isKitKatOrLater()) {
      Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
      intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
      IntentUtils.startIntentIfResolvable(context, intent);
      // The mark is set whether or not an activity was found for the intent; on older releases
      // nothing is launched and nothing is marked.
      requestPending = true;
    }
  }
}
