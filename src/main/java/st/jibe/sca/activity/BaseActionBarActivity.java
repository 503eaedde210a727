/*
 * Base class for action-bar screens. It routes each lifecycle callback to a Base helper and
 * exposes Base's message and service-wait methods to subclasses. All its flag methods return true,
 * so Base runs every check for these screens. It can also build a custom action bar view with an
 * up button.
 */
package st.jibe.sca.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.EnumSet;

import st.jibe.sca.R;
import st.jibe.sca.app.ServiceInfo;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.Analytics;

public abstract class BaseActionBarActivity extends ActionBarActivity implements ActivityCallbacks {
	/**
	 * Created during field initialization with this as host, so it exists before onCreate runs.
	 */
	private Base base = new Base(this);
	@Override
	protected void onStart() {
		super.onStart();
		base.onHostStart();
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Runs before super.onCreate; this activity keeps creating even after a redirect has been
		// started.
		base.checkRequiredPermissions();
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_title));
	}
	@Override
	protected void onResume() {
		super.onResume();
		Analytics.beginTransaction(getClass().getSimpleName() + ": onResume()");
		base.onHostResume();
	}
	@Override
	public final boolean isDrawerEnabled() {
		return base.isResumed();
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
		super.onDestroy();
		// Marked after super.onDestroy here, whereas BaseActivity marks it before.
		base.onHostDestroy();
	}
	@Override
	public void dispatchMessage(Message message) {
	}
	public final boolean hasPendingMessage(final int messageId) {
		return base.hasMessage(messageId);
	}
	public final void postDelayedMessage(final int messageId, final long delayMs) {
		base.postDelayedMessage(messageId, delayMs);
	}
	public final void postObjectMessage(final int messageId, final Object object) {
		base.postObjectMessage(messageId, object);
	}
	public final void postEmptyMessage(final int messageId) {
		base.postEmptyMessage(messageId);
	}
	public final void postResetMessage() {
		base.postResetMessage();
	}
	public final void postResultMessage(final Object object, final int result) {
		base.postResultMessage(object, result);
	}
	public final void removePendingMessages(final int messageId) {
		base.removeMessages(messageId);
	}
	public final void waitForServices(EnumSet<ServiceInfo> requiredServices) {
		base.waitForServices(requiredServices);
	}
	/**
	 * Ends the wait early along the timeout path, dismissing the progress dialog.
	 */
	public final void cancelServiceWait() {
		base.onServiceWaitTimeout();
	}
	@Override
	public final Activity getActivity() {
		return this;
	}
	@SuppressLint("NewApi")
	public final boolean isHostDestroyed() {
		// On platforms without Activity.isDestroyed, the flag set by onHostDestroy is used
		// instead.
		if (DeviceUtils.supportsIsDestroyed()) {
			return isDestroyed();
		} else {
			return base.isHostDestroyed();
		}
	}
	@Override
	public boolean usesSwipeBack() {
		return true;
	}
	@Override
	public boolean allowsBackNavigation() {
		return true;
	}
	public final void configureActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		{
			final int options = actionBar.getDisplayOptions();
			// Adds the home flag to the existing display options rather than replacing them.
			actionBar.setDisplayOptions(options | ActionBar.DISPLAY_SHOW_HOME);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
		}
	}
	public final View setCustomActionBarView(final int viewId) {
		final ActionBar actionBar = getSupportActionBar();
		// Throws when there is no support action bar, before any view is inflated.
		if (actionBar == null) {
			throw new IllegalStateException("activity does not contain action bar");
		} else {
			final int options = actionBar.getDisplayOptions();
			actionBar.setDisplayOptions(options | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_USE_LOGO);
			{
				actionBar.isShowing();
				// Custom-view and logo flags are added to the current options, and any tabs are
				// removed.
				actionBar.removeAllTabs();
			}
		}
		// Inflated without a parent, then attached filling the bar's width and height.
		final View view = LayoutInflater.from(this).inflate(viewId, null);
		final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(view, params);
		applyViewPadding(view);
		return view;
	}
	private void applyViewPadding(final View view) {
		// The left and right padding of R.id.root is cleared only on devices without a permanent
		// menu key, and in that case the inflated view must contain that id.
		if (hasPermanentMenuKey()) {
			return;
		}
		final View root = view.findViewById(R.id.root);
		final int left = 0;
		final int top = root.getPaddingTop();
		final int right = 0;
		final int bottom = root.getPaddingBottom();
		root.setPadding(left, top, right, bottom);
	}
	@SuppressLint("NewApi")
	private boolean hasPermanentMenuKey() {
		// When the check is unsupported, the device is treated as having the key, so the padding
		// stays as it is.
		if (DeviceUtils.supportsPermanentMenuKey()) {
			return ViewConfiguration.get(this).hasPermanentMenuKey();
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean handle;
		final int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			// The home press is always consumed. Up navigation happens only while resumed and not
			// finishing, so a tap after pause or finish does nothing.
			if (isDrawerEnabled() && !isFinishing()) {
				IntentUtils.navigateUp(this);
			}
			handle = true;
			break;
		default:
			handle = super.onOptionsItemSelected(item);
			break;
		}
		return handle;
	}
	@Override
	public boolean usesToolbar() {
		return true;
	}
	@Override
	public void onServiceInfo(final ServiceInfo state) {
	}
	@Override
	public final FragmentManager getFragmentManagerCompat() {
		return getSupportFragmentManager();
	}
	@Override
	public final boolean isFullScreen() {
		return true;
	}
	@Override
	public final String getScreenTag() {
		return getClass().getCanonicalName();
	}
	@Override
	public final boolean isStatusBarHidden() {
		return true;
	}
	@Override
	public final boolean isToolbarVisible() {
		return true;
	}
}
