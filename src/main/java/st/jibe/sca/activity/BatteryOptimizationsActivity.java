/*
 * Asks the system to exempt the app from battery optimizations and keeps asking until it is exempt
 * or the user cancels. Each resume checks the exemption: if granted it opens the splash screen,
 * after a refused request it shows a retry dialog, and on the first resume it opens the system
 * request.
 */
package st.jibe.sca.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import st.jibe.sca.R;
import st.jibe.sca.fragments.dialog.DialogHelper;
import st.jibe.sca.power.PermissionChecks;
import st.jibe.sca.util.IntentUtils;

@TargetApi(23)
public class BatteryOptimizationsActivity extends BaseActivity implements DialogHelper.DialogListener {
	private boolean requestedSettings;
	@Override
	public final boolean usesToolbar() {
		return false;
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_activity);
	}
	private void requestIgnoreBatteryOptimizations() {
		final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
		// Set after launching, so the resume that follows the system request shows the retry
		// dialog instead of asking again.
		requestedSettings = true;
	}
	@Override
	protected void onResume() {
		// super.onResume runs Base's resume checks first. usesSwipeBack being false keeps them
		// from sending the user back here.
		super.onResume();
		if (PermissionChecks.isIgnoringBatteryOptimizations2(this)) {
			IntentUtils.startSplashScreen(this);
		} else if (requestedSettings) {
			showRetryDialog();
		} else {
			requestIgnoreBatteryOptimizations();
		}
	}
	private void showRetryDialog() {
		final String dialogText = getString(R.string.battery_optimizations_dialog_text, 
				getString(R.string.app_name));
		final Bundle args = new Bundle();
		args.putInt("titleId", R.string.battery_optimizations_dialog_title);
		args.putString("message", dialogText);
		args.putInt("positiveButtonId", R.string.retry);
		args.putBoolean("showNegativeButton", true);
		args.putInt("negativeButtonId", R.string.cancel);
		args.putBoolean("isCancelable", false);
		DialogHelper.showDialog(this, args, "batteryOptimizationsDialog");
	}
	@Override
	public final boolean usesSwipeBack() {
		return false;
	}
	@Override
	public final void onPositiveClick(final String tag) {
		DialogHelper.dismissDialog((ActivityCallbacks) this, tag);
		requestIgnoreBatteryOptimizations();
	}
	@Override
	public final void onNegativeClick(final String tag) {
		// Cancel closes this screen and removes its task.
		finishAndRemoveTask();
	}
}
