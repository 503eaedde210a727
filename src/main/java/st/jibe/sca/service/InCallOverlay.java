package st.jibe.sca.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.miscwidgets.widget.Panel;

import st.jibe.sca.R;
import st.jibe.sca.activity.CallActivity;
import st.jibe.sca.activity.CallActivity.CallType;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.util.DeviceUtils;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.contacts.ContactsManager2;

/**
 * Manages showing an overlay on top of all the other apps, offering video, image and location sharing
 * during a phone call.
 * <p/>
 * Drawing over other apps requires the overlay permission to be granted.
 */
class InCallOverlay implements View.OnClickListener, Panel.a_2 {
	/**
	 * Tag for log messages written by this overlay.
	 */
	protected static final String TAG = InCallOverlay.class.getCanonicalName();

	/**
	 * Static so that a later instance can find and remove an overlay a previous instance left
	 * attached to the window manager.
	 */
	private static View overlayView;

	private final Context context;

	private String userId;

	// The overlay layout.
	private final View rootView;
	private Panel panel;

	private TextView nameView;
	private TextView phoneView;
	private ImageView logoView;
	private ImageView thumbnailView;

	private final View videoButton;
	private final View imageButton;
	private final View locationButton;

	// Set to true when the overlay is actually in the view hierarchy.
	private boolean overlayShown;

	private boolean enabled;
	private boolean autoHidePending;

	private static final int MESSAGE_AUTOHIDE = 0;
	/**
	 * Runs on the main looper, so the auto-hide message touches the panel on the UI thread
	 * whatever thread schedules it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_AUTOHIDE:
					// The panel is only collapsed if it reports itself open; the second argument
					// passes whether the auto-hide is still pending, and a click inside the
					// overlay clears that.
					if (panel != null && panel.a()) {
						panel.a(false, autoHidePending);
					}
					break;
			}
		}
	};

	// Auto-hide pending delay in ms
	private static final long HIDE_DELAY = 5000L;

	/**
	 * Inflated with a null parent because the view is attached to the window manager, not to a
	 * view group, so it gets its layout params set by hand below.
	 */
	@SuppressLint("InflateParams") public InCallOverlay(final Context context) {
		this.context = context;

		rootView = LayoutInflater.from(context).inflate(R.layout.in_call_bar, null);
		panel = (Panel) rootView.findViewById(R.id.panel);
		// The panel starts in one state without animating, before the listener is set, so this
		// call raises no panel callback.
		panel.a(true, false);
		panel.setOnPanelListener(this);

		// NOT_TOUCH_MODAL lets touches outside the bar reach the app beneath, and NOT_FOCUSABLE
		// keeps key input with that app during the call.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,                                                         // Full width
						WindowManager.LayoutParams.WRAP_CONTENT,                                                         // Auto height
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,                                                   // Draw over other apps
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |                                                // Pass touch events to other views
										(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES),
						PixelFormat.TRANSLUCENT                                                                         // Allow transparent regions
		);
		// Anchored to the top-left corner so the full-width bar sits at the top of the screen.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		rootView.setLayoutParams(params);

		// All three share buttons start disabled; the setVideoEnabled, setImageEnabled and
		// setLocationEnabled methods turn them on.
		videoButton = rootView.findViewById(R.id.in_call_video);
		videoButton.setOnClickListener(this);
		videoButton.setEnabled(false);
		imageButton = rootView.findViewById(R.id.in_call_image);
		imageButton.setOnClickListener(this);
		imageButton.setEnabled(false);
		locationButton = rootView.findViewById(R.id.in_call_location);
		locationButton.setOnClickListener(this);
		locationButton.setEnabled(false);
		nameView = (TextView) rootView.findViewById(R.id.name);
		phoneView = (TextView) rootView.findViewById(R.id.phone_number);
		thumbnailView = (ImageView) rootView.findViewById(R.id.thumbnail);
		logoView = (ImageView) rootView.findViewById(R.id.joyn_logo);
		// The overlay starts in the progress state; showProgress(false) shows the share options.
		showProgress(true);
	}

	/**
	 * Opens the call screen for video sharing and asks it to start on its own. NEW_TASK is needed
	 * because the context need not be an activity.
	 */
	public final void launchCallActivity() {
		final Intent intent = new Intent(context, CallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra("jibe.intent.extra.userId", userId);
		intent.putExtra(CallActivity.EXTRA_WAIT_FOR_CONNECTION, true);
		intent.putExtra(CallActivity.EXTRA_CALL_TYPE, CallType.VIDEO_SHARE);

		context.startActivity(intent);
	}

	// This method is callback for clicks inside the overlay, if the panel is open and the user clicks one of the buttons.
	@Override public final void onClick(final View view) {
		// Any click in the overlay clears the pending flag, so a later auto-hide still collapses
		// the panel but passes false.
		autoHidePending = false;
		switch (view.getId()) {
			case R.id.in_call_video:
				startVideoShare();
				break;
			case R.id.in_call_image:
				// Image sharing goes through InCallService and is marked as coming from a phone
				// call.
				final Intent imgShareIntent = new Intent(context, InCallService.class);
				imgShareIntent.setAction("st.jibe.sca.intent.action.REQUEST_IMAGE_SHARE");
				imgShareIntent.putExtra("jibe.isPhoneCall", true);
				imgShareIntent.putExtra("jibe.intent.extra.userId", userId);
				context.startService(imgShareIntent);
				break;
			case R.id.in_call_location:
				requestLocationShare();
				break;
		}
	}

	// Opens the call screen for video sharing, if video sharing can be started.
	private void startVideoShare() {
		if (AppUtils.isDataConnected(context)) {
			final Intent intent = new Intent(context, CallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("jibe.intent.extra.userId", userId);
			intent.putExtra(CallActivity.EXTRA_CALL_TYPE, CallType.VIDEO_SHARE);

			context.startActivity(intent);
		}
	}

	/**
	 * Location sharing is requested from InCallService for the current user id.
	 */
	private void requestLocationShare() {
		final Intent intent = new Intent(context, InCallService.class);
		intent.setAction("st.jibe.sca.intent.action.REQUEST_LOCATION_SHARE");
		intent.putExtra("jibe.intent.extra.userId", userId);
		context.startService(intent);
	}

	// Toggles between the progress indicator and the share options.
	public final void showProgress(boolean inProgress) {
		final View progressFrame = rootView.findViewById(R.id.progress_frame);
		final View optionsContainer = rootView.findViewById(R.id.options_container);
		if (inProgress) {
			progressFrame.setVisibility(View.VISIBLE);
			optionsContainer.setVisibility(View.GONE);

		} else {
			progressFrame.setVisibility(View.GONE);
			optionsContainer.setVisibility(View.VISIBLE);
		}
	}

	// Show/Hide overlay Joyn logo
	public final void setLogoVisible(final boolean isVisible) {
		if (isVisible) {
			logoView.setVisibility(View.VISIBLE);
		} else {
			logoView.setVisibility(View.GONE);
		}
	}

	// Use this method to enable or disable the overlay.
	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	// Returns true if the overlay is enabled, false otherwise.
	public final boolean isEnabled() {
		return enabled;
	}

	// Use this method to enable or disable the video button.
	public final void setVideoEnabled(final boolean enabled) {
		videoButton.setEnabled(enabled);
	}

	// Use this method to enable or disable the image button.
	public final void setImageEnabled(final boolean enabled) {
		imageButton.setEnabled(enabled);
	}

	// Use this method to enable or disable the location button.
	public final void setLocationEnabled(final boolean enabled) {
		locationButton.setEnabled(enabled);
	}

	public final String getUserId() {
		return userId;
	}

	/**
	 * Reads the user id and phone number from the bundle. With no display name, the phone number
	 * takes the name line and the second line is blanked, so the number is never shown twice.
	 */
	public final void updateFromArguments(final Bundle arguments) {
		userId = arguments.getString("jibe.intent.extra.userId");
		final String phoneNumber = arguments.getString("jibe.intent.extra.phoneNumber");
		final ContactInfo contactInfo = ContactInfo.fromUserId(userId);
		final String displayName = contactInfo.getDisplayName();
		if (TextUtils.isEmpty(displayName)) {
			nameView.setText(phoneNumber);
			phoneView.setText("");

		} else {
			nameView.setText(displayName);
			phoneView.setText(phoneNumber);
		}
		Log.d(TAG, "setupUserInfo - mName: " + nameView.getText() + "; mPhoneNumber: " + phoneView.getText());
		loadAvatar(contactInfo);
	}

	// Add the overlay to the view hierarchy. This will make it visible. Make sure you call hide() in order to remove the overlay.
	public final void show() {
		// From Marshmallow on, adding the view without the overlay permission is skipped and only
		// logged, so the overlay stays not shown.
		if (DeviceUtils.isAtLeastMarshmallow() && !Settings.canDrawOverlays(context)) {
			Log.w(TAG, "Cannot show overlay");

		} else {
			// A second call while shown does nothing, so the view is never added twice.
			if (overlayShown) {
				return;
			}

			// Remove an overlay left over from a previous instance.
			if (overlayView != null) {
				removeOverlay(overlayView);
			}
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// The static reference is set only after addView returns, so it names a view that
			// really is attached.
			wm.addView(rootView, rootView.getLayoutParams());
			overlayView = rootView;
			overlayShown = true;

			// Each show starts a new auto-hide countdown when the device asks for one.
			scheduleAutoHide();
		}
	}

	// Remove the overlay from view hierarchy. It will not be visible anymore. Make sure you call show() first.
	public final void hide() {
		// A call when not shown does nothing. Only this instance's view is removed, and the static
		// reference is cleared with it.
		if (overlayShown) {
			removeOverlay(rootView);
			overlayView = null;
			overlayShown = false;
		}
	}

	private void removeOverlay(final View view) {
		// Without the overlay permission, removal is skipped and only logged.
		if (DeviceUtils.isAtLeastMarshmallow() && !Settings.canDrawOverlays(context)) {
			Log.w(TAG, "Cannot hide overlay");

		} else {
			try {
				final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// removeView throws if the view is not attached, for example when it was already
				// removed elsewhere; that error is logged and not thrown on.
				wm.removeView(view);
			} catch (final Exception e) {
				Log.e(TAG, "Cannot remove overlay", e);
			}
		}
	}

	/**
	 * Brings back the call screen for a call that is already running, rather than starting a new
	 * share.
	 */
	public final void startOngoingCall() {
		final Intent intent = new Intent(context, CallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.putExtra(CallActivity.EXTRA_SHOW_ON_TOP, true);
		intent.putExtra("jibe.intent.extra.userId", userId);
		intent.putExtra("jibe.ongoingCall", true);
		intent.putExtra(CallActivity.EXTRA_CALL_TYPE, CallType.VIDEO_SHARE);

		context.startActivity(intent);
	}

	/**
	 * Clears the contact data so the next call shows nothing from this one; the user id becomes
	 * empty, not null.
	 */
	public final void reset() {
		userId = "";
		nameView.setText("");
		phoneView.setText("");
		thumbnailView.setImageDrawable(null);
		setLogoVisible(false);
	}

	private void loadAvatar(final ContactInfo contactInfo) {
		// The blocked state of the contact's number is passed on to the photo loader. The photo is
		// asked for with the overlay height for both sides.
		final boolean isBlocked = ContactsManager2.getInstance(context).isBlocked(contactInfo.getNumber());
		ContactPhotoLoader.getInstance().loadPhoto(context, contactInfo.getPhotoUri(), contactInfo.getDisplayName(), isBlocked,
						R.dimen.in_call_overlay_height, R.dimen.in_call_overlay_height, thumbnailView);
	}

	// Sets the width of the overlay's layout params (e.g. ViewGroup.LayoutParams.WRAP_CONTENT) while it is shown.
	private void resizeOverlay(final int width) {
		// Only a shown overlay is changed; updateViewLayout needs the view to be attached.
		if (DeviceUtils.isAtLeastMarshmallow() && !Settings.canDrawOverlays(context)) {
			Log.w(TAG, "Cannot change overlay");

		} else {
			if (overlayShown) {
				// The same params object given to addView is changed here, so the next show keeps
				// the new width.
				final WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
				params.width = width;
				final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.updateViewLayout(rootView, params);
			}
		}
	}

	/**
	 * Panel callback: the pending auto-hide is cancelled and the window shrinks to wrap its
	 * content.
	 */
	@Override public final void a() {
		handler.removeMessages(MESSAGE_AUTOHIDE);
		resizeOverlay(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Panel callback: a new auto-hide countdown starts and the window goes back to full width.
	 */
	@Override public final void b() {
		scheduleAutoHide();
		resizeOverlay(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Panel callback: the window goes back to full width without starting an auto-hide countdown.
	 */
	@Override public final void c() {
		resizeOverlay(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * A message already queued is removed first, so only one auto-hide is ever pending and it
	 * fires 5000 ms after the latest call.
	 */
	private void scheduleAutoHide() {
		if (DeviceUtils.shouldAutoHideOverlay()) {
			autoHidePending = true;
			handler.removeMessages(MESSAGE_AUTOHIDE);
			handler.sendEmptyMessageDelayed(MESSAGE_AUTOHIDE, InCallOverlay.HIDE_DELAY);
		}
	}
}
