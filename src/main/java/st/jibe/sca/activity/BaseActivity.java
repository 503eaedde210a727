/*
 * Base class for fragment screens without an action bar. It routes lifecycle callbacks to a Base
 * helper and exposes part of its messaging. Its flag methods return true, and subclasses can
 * override the non-final ones, such as usesToolbar and usesSwipeBack, to skip Base checks.
 */
package st.jibe.sca.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import st.jibe.sca.app.ServiceInfo;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.DeviceUtils;

public abstract class BaseActivity extends FragmentActivity implements ActivityCallbacks {
	private Base base = new Base(this);
	@Override
	protected void onStart() {
		super.onStart();
		base.onHostStart();
	}
	@Override
	public boolean usesToolbar() {
		return true;
	}
	@Override
	public boolean usesSwipeBack() {
		return true;
	}
	private String getSimpleClassName() {
		return getClass().getSimpleName();
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Runs before super.onCreate, so the permission or welcome redirect starts first.
		base.checkRequiredPermissions();
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.beginTransaction(getSimpleClassName() + ": onResume()");
		base.onHostResume();
	}
	public final boolean isStarted() {
		return base.isStarted();
	}
	@Override
	public boolean isFullScreen() {
		return true;
	}
	@Override
	public final boolean isDrawerEnabled() {
		return base.isResumed();
	}
	@SuppressLint("NewApi")
	public final boolean isHostDestroyed() {
		if (DeviceUtils.supportsIsDestroyed()) {
			return isDestroyed();
		} else {
			return base.isHostDestroyed();
		}
	}
	@Override
	public boolean allowsBackNavigation() {
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		base.onHostPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
		base.onHostStop();
	}
	@Override
	protected void onDestroy() {
		// Marked before super.onDestroy, so the flag is already set while the platform teardown
		// runs.
		base.onHostDestroy();
		super.onDestroy();
	}
	@Override
	public boolean isStatusBarHidden() {
		return true;
	}
	@Override
	public boolean isToolbarVisible() {
		return true;
	}
	@Override
	public void dispatchMessage(Message message) {
	}
	public final void postObjectMessage(final int messageId, final Object object) {
		base.postObjectMessage(messageId, object);
	}
	public final void postEmptyMessage(final int messageId) {
		base.postEmptyMessage(messageId);
	}
	public final void postDelayedReset(final long delay) {
		// Posts message id 2 after the given delay in milliseconds.
		base.postDelayedMessage(2, delay);
	}
	public final void postResetMessage() {
		base.postResetMessage();
	}
	public final Handler getHandler() {
		return base.getHandler();
	}
	@Override
	public final Activity getActivity() {
		return this;
	}
	@Override
	public final void onServiceInfo(ServiceInfo state) {
	}
	@Override
	public final FragmentManager getFragmentManagerCompat() {
		return getSupportFragmentManager();
	}
	@Override
	public final String getScreenTag() {
		return getClass().getCanonicalName();
	}
}
