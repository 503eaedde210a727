/*
 * Starts app screens and external activities through Intents. Flow screens such as splash,
 * welcome, permissions and update are started in a new task, and when launched from an Activity
 * that Activity is finished so it leaves the back stack. Outside intents are first checked with
 * the PackageManager, and when no activity can handle them the user sees a short toast instead of
 * an ActivityNotFoundException. Also builds picker and crop intents whose results return through
 * onActivityResult with fixed request codes, handles Up navigation, and detects share intents.
 */
package st.jibe.sca.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActiveJoynClientActivity;
import st.jibe.sca.activity.BatteryOptimizationsActivity;
import st.jibe.sca.activity.GalleryActivity;
import st.jibe.sca.activity.OverlayPermissionActivity;
import st.jibe.sca.activity.PermissionsActivity;
import st.jibe.sca.activity.SplashScreenActivity;
import st.jibe.sca.activity.UpdateAvailableActivity;
import st.jibe.sca.activity.WelcomeActivity;

public class IntentUtils {
	private static final String TAG = IntentUtils.class.getCanonicalName();
	/**
	 * The system chooser component, used as the crop target when several apps can handle the crop
	 * intent.
	 */
	private static final ComponentName RESOLVER_COMPONENT = new ComponentName("android", "com.android.internal.app.ResolverActivity");

	public static void startActiveJoynClient(Context context, Intent jibeIntent) {
		// Takes a Context, so it can also be called from a non-Activity context; only an Activity
		// caller is finished afterwards.
		startActivityClearTask(context, ActiveJoynClientActivity.class, ActiveJoynClientActivity.createArguments(jibeIntent));
	}

	public static void startUpdateAvailable(Activity activity, Bundle args) {
		startActivityClearTask(activity, UpdateAvailableActivity.class, args);
	}

	public static void startPermissions(Activity activity) {
		startActivityClear(activity, PermissionsActivity.class);
	}	

	public static void startBatteryOptimizations(Activity activity) {
		startActivityClear(activity, BatteryOptimizationsActivity.class);
	}
	
	public static void startOverlayPermission(Activity activity) {
		startActivityClear(activity, OverlayPermissionActivity.class);
	}

	private static void startActivityClear(Activity activity, Class<? extends Activity> activityClass) {
		startActivityClearTask(activity, activityClass, null);
	}

	private static void startActivityClearTask(Context context, Class<? extends Activity> activityClass, Bundle args) {
		Intent intent = new Intent(context, activityClass);
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity; SINGLE_TOP reuses
		// an instance already on top instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (args != null) {
			intent.putExtras(args);
		}
		context.startActivity(intent);
		// Finishing the caller keeps the previous screen from coming back on Back.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	public static void startSplashScreen(Activity activity) {		
		Intent intent = new Intent(activity, SplashScreenActivity.class);
		// CLEAR_TOP removes any activities above an existing splash instance before it is brought
		// forward.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		// Disables the transition animation; it must come after startActivity to apply to that
		// transition.
		activity.overridePendingTransition(0, 0);
		activity.finish();
	}
	
	public static void startWelcome(final Activity activity) {
		// The analytics event is logged before the welcome screen is started.
		Analytics.logNetworkEvent(activity, "signup_show_welcome");
		Intent intent = new Intent(activity, WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	public static boolean startIntentIfResolvable(Context context, Intent intent) {
		return tryStartIntent(context, intent);
	}

	private static boolean tryStartIntent(Context context, Intent intent) {
		boolean result = false;		
		// When nothing can handle the intent, a toast is shown and false is returned.
		if (canResolveIntent(context, intent)) {
			if (!(context instanceof Activity)) {
				// Starting an activity from a non-Activity context requires
				// FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			result = true;
		} else {
			Toast.makeText(context, R.string.message_no_activity_for_intent, Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	public static boolean startIntentForResult(Activity activity, Intent intent, int requestCode) {
		return tryStartIntentForResult(activity, intent, requestCode);
	}

	private static boolean tryStartIntentForResult(Activity activity, Intent intent, int requestCode) {
		boolean result = false;
		if (canResolveIntent(activity, intent)) {
			// The result is delivered to the activity's onActivityResult with the given request
			// code.
			activity.startActivityForResult(intent, requestCode);
			result = true;
		} else {
			Toast.makeText(activity, R.string.message_no_activity_for_intent, Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	public static void startFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
		tryStartFragmentIntent(fragment, intent, requestCode);
	}

	private static void tryStartFragmentIntent(Fragment fragment, Intent intent, int requestCode) {
		if (canResolveIntent(fragment.getActivity(), intent)) {
			// Started through the fragment, so the result reaches the fragment's onActivityResult.
			fragment.startActivityForResult(intent, requestCode);
		} else {
			Toast.makeText(fragment.getActivity(), R.string.message_no_activity_for_intent, Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean canResolveIntent(Context context, Intent intent) {
		// The intent's own flags are passed as the PackageManager query flags.
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, intent.getFlags());
		return list != null && list.size() > 0;
	}

	public static boolean pickImage(final Activity activity) {
		Intent intent = createPickIntent(activity, "image/*");
		// Limits the in-app gallery to one item; the result arrives with request code 15.
		intent.putExtra(GalleryActivity.EXTRA_MAX_ITEMS_KEY, 1);
		return startIntentForResult(activity, intent, 15);
	}

	public static Intent createPickIntent(Activity activity, String... mimeTypes) {
		Intent result = new Intent();
		// The in-app gallery receives every requested MIME type, while the system
		// ACTION_GET_CONTENT picker receives only the first.
		if (DeviceUtils.isInternalGalleryEnabled()) {
			result.setClass(activity, GalleryActivity.class);
			result.putExtra(GalleryActivity.EXTRA_MIME_TYPES_KEY, mimeTypes);
		} else {
			result.setAction(Intent.ACTION_GET_CONTENT);
			result.setType(mimeTypes[0]);
		}
		return result;
	}

	public static boolean startCrop(Activity activity, Uri imageUri, Uri destUri, int width, int height, int outputX, int outputY) {
		boolean result = false;
		try {
			Intent intent = createCropIntent(imageUri, destUri, width, height, outputX, outputY);
			PackageManager packageManager = activity.getPackageManager();
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
			// The crop intent is pinned to one component: the only handler when there is one,
			// otherwise the system chooser; with no handler, ActivityNotFoundException is caught
			// below and false is returned.
			intent.setComponent(resolveSingleComponent(list));
			// The result returns with request code 16, and the resolvability check and toast in
			// startIntentForResult still apply.
			result = startIntentForResult(activity, intent, 16);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "unable to start crop activity.", e);
		}
		return result;
	}

	private static Intent createCropIntent(Uri imageUri, Uri destUri, int width, int height, int outputX, int outputY) {
		// Targets the camera crop action; width and height give the aspect ratio, outputX and
		// outputY the output size, and EXTRA_OUTPUT names where the cropped image is written.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		intent.setData(imageUri);
		intent.putExtra("crop", true);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
		return intent;
	}

	private static ComponentName resolveSingleComponent(List<ResolveInfo> list) throws ActivityNotFoundException {
		// No candidates means the crop cannot be started, and the caller catches this exception.
		if (list.isEmpty()) {
			throw new ActivityNotFoundException();
		} else if (list.size() == 1) {
			ResolveInfo resolveInfo = list.get(0);
			return new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		} else {
			return RESOLVER_COMPONENT;
		}
	}

	public static void navigateUp(Activity activity) {
		Intent upIntent = NavUtils.getParentActivityIntent(activity);
		if (upIntent == null) {
			// Without a declared parent activity, Up behaves like Back.
			activity.onBackPressed();
		} else if (activity.isTaskRoot() || NavUtils.shouldUpRecreateTask(activity, upIntent)) {
			// Rebuild the back stack up to the parent activity.
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TaskStackBuilder.create(activity).addNextIntentWithParentStack(upIntent).startActivities();
			activity.finish();
		} else {
			// The parent is in this task, so navigate up to it directly.
			NavUtils.navigateUpTo(activity, upIntent);
		}
	}

	public static boolean isShareIntent(Intent intent) {
		boolean result = false;
		// A null intent is not a share intent; only ACTION_SEND and ACTION_SEND_MULTIPLE count.
		if (intent != null) {
			String action = intent.getAction();
			if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				result = true;
			}
		}
		return result;
	}
}
