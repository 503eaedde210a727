package st.jibe.sca.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;

import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.common.data.listeners.JibeEventListener;
import st.jibe.sca.manager.JibeEventManager;
import st.jibe.sdk.client.JibeServiceException;
import st.jibe.sdk.client.JibeServiceListener;
import st.jibe.sdk.client.contacts.CapabilitiesUpdateEvent;
import st.jibe.sdk.client.contacts.ContactsManager2;
import st.jibe.sdk.client.contacts.ContactsService;
import st.jibe.sdk.client.contacts.ContactsServiceResult;
import st.jibe.sdk.client.events.Event;
import st.jibe.sdk.client.events.EventService;

/*
 * A stripped down, in-memory cache for contact capabilities.
 * The cache is created with a <code>CapabilitiesListener</code> which is expected to provide logic to
 * handle capabilities changes, and optionally an initial contact number. It requires access to the
 * event service via the <code>JibeEventManager</code> class. The set of cached contacts can be
 * changed later via the editing methods.
 *
 */
public class ContactCapabilitiesCache {
	
	public static final String TAG = ContactCapabilitiesCache.class.getCanonicalName();
	
	/**
	 * This is field-initialized, so the event manager is resolved when the cache is constructed.
	 */
	private JibeEventManager eventManager = JibeApplication.getInstance().getEventManager();
	
	/**
	 * A null value means a contact is tracked but not yet loaded. getCapabilities fills it in from
	 * the registry on first read.
	 */
	private HashMap<String, ContactCapabilities> contactCache = new HashMap<String, ContactCapabilities>();
	private CapabilitiesListener listener;
	private ContactsService contactsService;
	private Context context;
	private ContactsManager2 contactsRegistry;
	private final Handler handler;
	// Used to detect repeated failures for the same reason so as to avert a connect loop.
	private volatile JibeServiceListener.ConnectFailedReason connectFailedReason;
	
	private JibeEventListener eventListener = new JibeEventListener() {
		@Override
		public void notifyEvent(Event event) throws RemoteException {
			// 40013: capabilities update event code.
			if (event != null && event.getEventCode() == 40013) {
				synchronized (contactCache) {
					final CapabilitiesUpdateEvent evt = (CapabilitiesUpdateEvent)event;
					final String number = evt.getNumber();
					// Cache does not auto-update. Ignore updates for any contacts that are not in
					// the cache.
					if (!contactCache.containsKey(number)) {
						return;
					}
					final ContactCapabilities contact = new ContactCapabilities(evt);
					ContactCapabilities oldContact;
					// To avoid querying db unnecessarily, try to retrieve old status from cache
					// first. An offline update only carries its last activity over to it.
					if (!contact.online) {
						// The tracked entry may be null, so the registry is queried instead.
						oldContact = contactCache.get(number);
						if (oldContact == null) {
							oldContact = fetchCapabilities(number);
						}
						// The cached record keeps its capability flags; only online is set false
						// and the last activity timestamp is copied from the update.
						copyLastActivity(oldContact, contact);
					}
					else {
						oldContact = contact;
					}
					contactCache.put(number, oldContact);
					// This runs under the cache lock, so the listener must not block.
					listener.onCapabilitiesChanged(oldContact);
				}
			}
		}

		@Override
		public void onJibeEventManagerConnected() {
			// Event manager has connected. If not already subscribed to listen for capabilities
			// changes, subscribe.
			if (subscribeToEvents()) {
				refreshAllCapabilities();
			}
		}
	};
	
	private static void copyLastActivity(ContactCapabilities destination, ContactCapabilities source) {
		if (source != null && destination != null && !source.online) {
			destination.online = false;
			destination.capabilities.setLastActivityTimestamp(source.capabilities.getLastActivityTimestamp());
		}
	}
	
	// Contacts service is needed to refresh capabilities.
	private JibeServiceListener serviceListener = new JibeServiceListener() {
		@Override
		public void handleServiceConnected(String className) {
			connectFailedReason = null;
			// The listener may have unsubscribed by now.
			if (isSubscribedToEvents()) {
				refreshAllCapabilities();
			}
		}

		@Override
		public void handleServiceConnectFailed(String className,
				ConnectFailedReason reason) {
			// Stopping on a repeat of the same reason prevents an endless connect/fail loop; a
			// different reason is retried once more.
			if (connectFailedReason != null && reason == connectFailedReason) {
				// Consecutive failures for the same reason stop the reconnection attempts.
				Log.e(TAG, "Consecutive failures connecting to ContactsService due to "
						+ reason + ". Stopping reconnection attempt");
				return;
			}
			// Remember failure reason so that it can be used to detect deterministic
			// failures.
			connectFailedReason = reason;
			Log.w(TAG, "ContactsService connection failed due to " + reason
					+ ", reconnecting...");
			// Reconnect via the handler rather than directly from this callback.
			handler.sendEmptyMessage(0);
		}

		@Override
		public void handleServiceDisconnected(String className) {
			Log.w(TAG, "ContactsService disconnected, reconnecting...");
			// Since this is an unexpected event, forget any failures before this one.
			connectFailedReason = null;
			// Reconnect via the handler rather than directly from this callback.
			handler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * The handler holds the cache weakly, so queued reconnects do not keep a discarded cache
	 * alive.
	 */
	private static final class CacheHandler extends Handler {
		
		// If the callback reference is no longer in use, we are done.
		private WeakReference<ContactCapabilitiesCache> activityRef;
		
		public CacheHandler(final ContactCapabilitiesCache cache) {
			super();
			this.activityRef = new WeakReference<ContactCapabilitiesCache>(cache);
		}

		@Override
		public final void handleMessage(final Message msg) {
			final ContactCapabilitiesCache cache = this.activityRef.get();
			if (cache == null) {
				return;
			}
			// Message 0 requests a service (re)connection.
			if (msg.what == 0) {
				cache.connectService();
			}
		}
	}

	/**
	 * Interface for receiving IMS capabilities change data. Implementers of this interface should
	 * not do other blocking work in the event handler, including adding new rows to the adapter.
	 */
	public interface CapabilitiesListener {
		/**
		 * Notify client object that capabilities have changed. This method should not do any
		 * blocking work.
		 *
		 * @param capabilities Updated contact capabilities.
		 */
		void onCapabilitiesChanged(ContactCapabilities capabilities);
	}
	
	/**
	 * Creates the cache and connects the contacts service. Capabilities are refreshed once the
	 * service connects while events are subscribed.
	 *
	 * @param c Context in which cache is operating.
	 * @param listener Non-null listener events will be delivered to.
	 */
	public ContactCapabilitiesCache(Context c, CapabilitiesListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Listener cannot be null!");
		}
		this.listener = listener;
		this.context = c;
		// The handler must exist before connectService, because service callbacks post to it.
		this.handler = new CacheHandler(this);
		this.contactsRegistry = ContactsManager2.getInstance(this.context);
		connectService();
	}

	/**
	 * Constructor which sets the initial contact whose capabilities will be cached.
	 *
	 * @param context Context containing application attributes.
	 * @param listener Non-null listener events will be delivered to.
	 * @param number Contact number or address identifying a user.
	 */
	public ContactCapabilitiesCache(final Context context,
			CapabilitiesListener listener, final String number) {
		this(context, listener);
		// A null entry marks the number as tracked so update events for it are accepted.
		this.contactCache.put(number, null);
	}

	/**
	 * Retrieve fresh capabilities for the contact corresponding to the key if available.
	 * If the refresh cannot be started, the listener is notified with the cached data.
	 *
	 * @param contact Identifier for contact whose capabilities should be updated.
	 */
	private void refreshCapabilities(String contact) {
		if (this.contactsService == null) {
			Log.e(TAG, "Skipping capabilities for " + contact +
					". ContactsService is null!");
		}
		else if (!this.contactsService.isConnected()) {
			Log.w(TAG, "Skipping capabilities for " + contact +
					". ContactsService is not connected!");
		}
		else {
			try {
				final ContactsServiceResult result = this.contactsService.refreshCapabilities(contact);
				if (result.succeeded()) {
					return;
				}
				Log.e(TAG, "Unsuccessful capabilities refresh for " + contact +", result: " +
						result);
			}
			catch (JibeServiceException e) {
				Log.e(TAG, "unable to refresh capabilities for " + contact + " due to " + e);
				Analytics.logException(e);
			}
			
			// Here the refresh failed or threw; getCapabilities may load the record from the
			// registry and cache it.
			ContactCapabilities ci = getCapabilities(contact);
			// Notify that old data is being used.
			ci.cached = true;
			listener.onCapabilitiesChanged(ci);
		}
	}

	/**
	 * Retain the supplied item in the cache. All others are removed. If the provided object is
	 * not in the cache, a null entry is added for it.
	 *
	 * @param number Contact whose capabilities should be retained.
	 */
	public final void retain(String number) {
		synchronized (this.contactCache) {
			ContactCapabilities item = this.contactCache.get(number);
			// If the number was absent, item is null and the number becomes tracked-but-unloaded.
			this.contactCache.clear();
			this.contactCache.put(number, item);
		}
	}

	/**
	 * Retain only the contact capabilities in the specified set, discarding all others. Only
	 * capabilities from the currently available capabilities map are retained.
	 *
	 * @param contacts contact names whose capabilities are being retained, and all others purged.
	 */
	public final void retainContacts(Set<String> contacts) {
		synchronized (this.contactCache) {
			HashMap<String, ContactCapabilities> allContacts =
					new HashMap<String, ContactCapabilities>(this.contactCache);
			this.contactCache.clear();
			for (String number : contacts) {
				ContactCapabilities c = allContacts.get(number);
				// Numbers that were not previously cached are added with a null value, which still
				// tracks them.
				this.contactCache.put(number, c);
			}
			allContacts.clear();
		}
	}

	/**
	 * Register the event listener with the event manager.
	 */
	public final void startListening() {
		eventManager.addListener(this.eventListener);
	}

	/**
	 * Static capabilities for the supplied user/contact. If the supplied key is not in the
	 * current cache dataset, the capabilities are read from the contacts registry and cached.
	 *
	 * @param contact User identifier to be used in map lookup.
	 */
	public final ContactCapabilities getCapabilities(final String contact) {
		ContactCapabilities resp;
		
		synchronized (this.contactCache) {
			resp = this.contactCache.get(contact);
			if (resp == null) {
				resp = fetchCapabilities(contact);
				// The fetched record is cached, so later reads avoid the registry.
				this.contactCache.put(contact, resp);
			}
		}
		return resp;
	}
	
	/**
	 * Retrieve capabilities from the contacts registry.
	 *
	 * @param contact User identifier to be used in the registry query.
	 */
	private ContactCapabilities fetchCapabilities(final String contact) {
		ContactsManager2.ContactRecord cr = this.contactsRegistry.getContactRecord(contact);
		return new ContactCapabilities(contact, cr);
	}

	/**
	 * Checks the stickers support of the contact in the contacts registry.
	 *
	 * @param contact
	 * @return True if the contact supports stickers, false otherwise.
	 */
	public final boolean isCapable(final String contact) {
		ContactsManager2.ContactRecord cr = this.contactsRegistry.getContactRecord(contact);
		return cr.stickersSupported;
	}
	
	/**
	 * True if the contact is video capable or online capable.
	 *
	 * @param contact
	 * @return True if the contact is MMTEL capable, false otherwise.
	 */
	public final boolean isMmtelCapable(final String contact) {
		// Use cached capabilities before querying if possible.
		ContactCapabilities cachedCapabilities = this.contactCache.get(contact);
		ContactsManager2.ContactRecord cr;
		if (cachedCapabilities != null && cachedCapabilities.status != null) {
			cr = cachedCapabilities.status;
		}
		else {
			cr = this.contactsRegistry.getContactRecord(contact);
		}
		
		return (isVideoCapable(cr) || isOnlineCapable(cr));
	}

	/**
	 * Determine if the requested contact is an active user.
	 *
	 * @param contact number or SIP identifier used to query capabilities cache.
	 *
	 * @return True if the contact is an active user.
	 */
	public final boolean isActiveUser(final String contact) {
		FeatureSupport.isSubscriptionAlwaysOn();
		return getCapabilities(contact).capabilities.isActiveUser();
	}

	/**
	 * Determine if chat is supported with the requested contact.
	 *
	 * @param contact number or SIP identifier used to query capabilities cache.
	 *
	 * @return True if the contact's capabilities include chat.
	 */
	public final boolean canChat(final String contact) {
		return getCapabilities(contact).capabilities.isChatSupported();
	}

	/**
	 * Return the last activity timestamp of the contact.
	 *
	 * @param contact number or SIP identifier used to query capabilities cache.
	 *
	 * @return The last activity timestamp from the contact's capabilities.
	 */
	public final long getLastActivity(final String contact) {
		return getCapabilities(contact).capabilities.getLastActivityTimestamp();
	}

	/**
	 * Unsubscribe from events (if subscribed), remove any messages in the queue, and disconnect
	 * the capabilities service.
	 */
	public final void destroy() {
		if (isSubscribedToEvents()) {
			unsubscribeFromEvents();
		}
		else {
			eventManager.removeListener(this.eventListener);
		}
		// Pending reconnect requests are removed so that none of them reconnects the service after
		// destroy.
		handler.removeMessages(0);
		// Disconnect the service so as not to use unnecessary resources.
		this.disconnectService();
	}
	
	private void connectService() {
		// Any earlier service is released before a new one replaces it.
		disconnectService();
		this.contactsService = new ContactsService(this.context, this.serviceListener);
		if (!this.contactsService.connect()) {
			Log.e(TAG, "ContactsService connect() call failed!");
		}
	}
	
	private void disconnectService() {
		if (this.contactsService != null) {
			this.contactsService.disconnect();
		}
		this.contactsService = null;
	}
	
	private boolean isSubscribedToEvents() {
		final EventService eventService = eventManager.getEventService();
		if (eventService == null || !eventService.isConnected()) {
			Log.e(TAG, "Failed to ascertain if subscribed, EventService is null or not connected");
			return false;
		}
		return eventService.isSubscribed(eventListener);
	}
	
	private boolean subscribeToEvents() {
		// The result is true when already subscribed, and false only when the service is
		// unavailable or subscribing fails.
		boolean resp = true;
		final EventService eventService = eventManager.getEventService();
		if (eventService == null || !eventService.isConnected()) {
			resp = false;
			Log.e(TAG, "Failed to subscribe to IMS events, EventService is null or not connected");
		}
		else if (!eventService.isSubscribed(eventListener)) {
			try {
				// 4: IMS event category.
				eventService.subscribe(4, eventListener);
			}
			catch (JibeServiceException e) {
				resp = false;
				Log.w(TAG, "Failed to subscribe to IMS events", e);
				Analytics.logException(e);
			}
		}
		return resp;
	}
	
	private void unsubscribeFromEvents() {
		eventManager.removeListener(eventListener);
		if (eventManager.isConnected()) {
			final EventService eventService = eventManager.getEventService();
			if (eventService == null) {
				Log.w(TAG, "Failed to unsubscribe to IMS events, EventService is null or not connected");
			}
			else {
				try {
					eventService.unsubscribe(4, eventListener);
				}
				catch (JibeServiceException e) {
					Log.e(TAG, "Failed to unsubscribe to IMS events", e);
					Analytics.logException(e);
				}
			}
		}
	}

	/**
	 * Refreshes capabilities for every contact in the cache.
	 */
	private void refreshAllCapabilities() {
		synchronized (this.contactCache) {
			// refreshCapabilities may call back into the listener, which happens while this lock
			// is held.
			for (String contact : this.contactCache.keySet()) {
				refreshCapabilities(contact);
			}
		}
	}
	
	/**
	 * True if IM is supported or an RCS session is active, and the contact supports HTTP file
	 * transfer.
	 */
	private static boolean isOnlineCapable(ContactsManager2.ContactRecord cr) {
		final boolean isImSupported = 
			AppServices.getInstance().isImSupported();
		final boolean isRcsSessionActive = AppServices.getInstance()
			.isRcsSessionActive();
		// The contact must support HTTP file transfer, and the app must support IM or have an
		// active RCS session.
		return (isImSupported || isRcsSessionActive) && cr.httpFileTransferSupported;
	}
	
	/**
	 * True if the contact has service status 2 and video is supported by the app services.
	 */
	private static boolean isVideoCapable(ContactsManager2.ContactRecord cr) {
		return (cr.serviceStatus == 2 && 
				AppServices.getInstance().isVideoSupported());
	}
}
