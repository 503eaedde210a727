/*
 * Drives a search EditText and its cancel button and forwards the current query to a
 * QueryListener. Each text edit notifies at once. Contact changes, reported both by the
 * raw-contacts observer and by the SDK event code 40013, go through onRawContactsChanged, which
 * schedules one delayed refresh through SearchHandler. The lifecycle calls pair up: start and stop
 * register and unregister the observer and the event listener, while resume and detach attach and
 * remove the text watcher. Both notification paths first check that the provided activity exists
 * and is not finishing.
 */
package st.jibe.sca.util.helpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.common.data.listeners.JibeEventListener;
import st.jibe.sca.jsc.dataprovider.observer.ChangeListener;
import st.jibe.sca.jsc.dataprovider.observer.RawContactsObserver;
import st.jibe.sca.manager.JibeEventManager;
import st.jibe.sca.util.Analytics;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventService;

public final class SearchBoxController implements TextWatcher, View.OnClickListener, ChangeListener {

	// Shared widget
	protected EditText searchBox;
	protected ImageButton cancelButton;

	private JibeEventManager serviceManager;
	private RawContactsObserver dataProvider;

	private ActivityProvider activityProvider;

	private QueryListener listener;

	/**
	 * Set by pause; the next resume skips its immediate refresh because of it, then clears it.
	 */
	private boolean suspended = false;

	/**
	 * Subscribes only after the manager connects and only if the activity is still active;
	 * unsubscribeEvents later removes this same object.
	 */
	private JibeEventListener eventListener = new JibeEventListener() {

		public void onJibeEventManagerConnected() {
			final EventService eventService;

			if (isActivityActive()) {
				try {
					eventService = serviceManager.getEventService();
					eventService.subscribe(4, this);
				} catch (JibeServiceException e) {
					Log.w(getClass().getCanonicalName(), "", e);
					Analytics.logException(e);
				}
			}
		}

		public void notifyEvent(final Event event) throws RemoteException {
			final int eventCode;

			try {
				eventCode = event.getEventCode();
				// Only code 40013 is acted on; every other code is ignored.
				switch (eventCode) {
				// raw contacts changed
				case 40013:
					onRawContactsChanged();
					break;

				default:;
				}
			} catch (IllegalArgumentException e) {
				Analytics.logException(e);
				throw new RuntimeException(e);
			} catch (NullPointerException e) {
				Analytics.logException(e);
				throw new RuntimeException(e);
			}
		}
	};

	private Handler handler = new SearchHandler(this);

	public SearchBoxController(ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}
	
	public void setListener(QueryListener listener) {
		this.listener = listener;
	}

	/**
	 * Interface implemented by classes that are interested in search change events.
	 */
	public static interface QueryListener {
		/**
		 * Invoked when the search query is updated.
		 *
		 * @param query latest search query entered by the user.
		 */
		void onQueryChanged(String query);
	}

	/**
	 * Holds the controller weakly so queued messages do not keep it alive; a collected controller
	 * or an inactive activity makes a message a no-op.
	 */
	private static class SearchHandler extends Handler {
		WeakReference<SearchBoxController> owner;

		SearchHandler(SearchBoxController owner) {
			this.owner = new WeakReference<SearchBoxController>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			String query;
			SearchBoxController outer = owner.get();

			if (outer != null && outer.isActivityActive()) {
				switch (msg.what) {
				// Message 0 re-reads the box text, or sends "" when no box is bound.
				case 0:
					if (outer.searchBox != null) {
						query = outer.searchBox.getText().toString();
						outer.notifyQueryChanged(query);
					} else {
						outer.notifyQueryChanged("");
					}
					break;

				default: break;
				}
			}
		}
	}

	/**
	 * Returns false when the provider has no activity or the activity is finishing; query
	 * notifications depend on it.
	 */
	private boolean isActivityActive() {
		return activityProvider.getActivity() != null && !activityProvider.getActivity().isFinishing();
	}

	public void pause() {
		this.suspended = true;
	}

	/**
	 * Must run before stop, which uses the serviceManager and dataProvider set here.
	 */
	public void start() {
		serviceManager = JibeApplication.getInstance().getEventManager();
		serviceManager.addListener(eventListener);

		dataProvider = new RawContactsObserver(this);
		dataProvider.register(activityProvider.getActivity());
	}

	public void resume() {
		if (!suspended) {
			// An immediate refresh is sent only when pause has not been called since the last
			// resume, including the first resume.
			handler.sendEmptyMessage(0);
		}

		// The watcher is re-added on every resume, replacing any earlier copy, and detach removes it.
		removeTextWatcher();
		addTextWatcher();
		suspended = false;
	}

	private void addTextWatcher() {
		if (searchBox != null) {
			searchBox.addTextChangedListener(this);	
		}
	}

	public void detach() {
		removeTextWatcher();
	}

	private void removeTextWatcher() {
		if (searchBox != null) {
			searchBox.removeTextChangedListener(this);
		}
	}

	public void stop() {
		dataProvider.unregister(activityProvider.getActivity());
		unsubscribeEvents();
	}

	private void unsubscribeEvents() {
		serviceManager.removeListener(eventListener);
		// The listener is always removed from the manager, but the service unsubscribe is tried
		// only while connected, and a failure there is only logged.
		if (serviceManager.isConnected()) {
			EventService service = serviceManager.getEventService();
			try {
				service.unsubscribe(4, eventListener);
			} catch (JibeServiceException e) {
				Log.w(getClass().getCanonicalName(), 
						"Failed to unsubscribe from IMS sharing and MyProfile events:", e);
			}
		}
	}

	@Override
	public void onRawContactsChanged() {
		if (isActivityActive()) {
			scheduleDelayedQuery();
		}
	}

	/**
	 * De-boucing the onRawContactsChanged observer mechanism, so if Contacts database gets updated,
	 * only one refresh is done instead of multiple ones.
	 */
	private void scheduleDelayedQuery() {
		// See if it has some pending one
		if (isActivityActive() && !handler.hasMessages(0)) {
			// While a refresh is pending, further changes are dropped, so a burst of contact
			// updates yields one refresh 2000 ms after the first change.
			handler.sendEmptyMessageDelayed(0, 2000);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// empty, must override
	}

	/**
	 * Shows the cancel button only when the box has text; reading searchBox here assumes it is
	 * bound whenever cancelButton is.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (cancelButton != null) {
			if (TextUtils.isEmpty(searchBox.getText())) {
				cancelButton.setVisibility(View.GONE);
			} else {
				cancelButton.setVisibility(View.VISIBLE);
			}	
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Edits notify the listener at once, unlike contact changes, which are delayed.
		if (isActivityActive()) {
			notifyQueryChanged(searchBox.getText().toString());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_cancel) {
			clearSearch();	
		}
	}

	/**
	 * Needs both views bound; with the watcher attached, clearing the text fires afterTextChanged,
	 * so the listener also receives "".
	 */
	public void clearSearch() {
		searchBox.setText("");
		cancelButton.setVisibility(View.GONE);
	}

	/**
	 * Looks the views up by id under parent; a missing view stays null and its features are
	 * skipped. The box must be bound before resume for the watcher to attach.
	 */
	public void bindViews(View parent) {
		searchBox = (EditText) parent.findViewById(R.id.search_box);
		if (searchBox != null) {
			int paddingLeft = searchBox.getContext().getResources()
					.getDimensionPixelSize(R.dimen.search_box_padding_left);
			int paddingRight = searchBox.getContext().getResources()
					.getDimensionPixelSize(R.dimen.search_box_padding_right);

			searchBox.setPadding(paddingLeft, 0, paddingRight, 0);
		}

		cancelButton = (ImageButton) parent.findViewById(R.id.search_cancel);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}	
	}

	public interface ActivityProvider {
		Activity getActivity();
	}

	/**
	 * Notifies the listener that the query has changed from search view.
	 * @param query New search query.
	 */
	protected final void notifyQueryChanged(String query) {
		if (listener != null) {
			listener.onQueryChanged(query);
		}
	}

	/**
	 * Requires bindViews to have found a search box.
	 */
	public String getQuery() {
		return searchBox.getText().toString();
	}
}
