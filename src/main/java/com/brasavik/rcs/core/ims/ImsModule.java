/*
 * Drives one IMS registration from a stored configuration. The constructor builds the core and
 * registers the services in a fixed order; that order is the start order and the order in which
 * dispatch offers requests, and stopping runs in reverse. start and stop run connect and
 * disconnect on the core's pool under the module lock. A lost connection calls restart, which
 * disconnects and retries connect with a doubling delay on the scheduler until it succeeds or stop
 * intervenes. Incoming requests go to the started services in order, then to the owner of a new
 * INVITE, and are otherwise refused with a SIP error.
 */
package com.brasavik.rcs.core.ims;

import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.core.XdmsConfiguration;
import com.brasavik.rcs.core.ims.network.ImsNetworkInterface;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;
import com.brasavik.rcs.core.ims.service.DialogManager;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.core.ims.service.SessionRegistry;
import com.brasavik.rcs.core.ims.service.capability.ImsCapabilityService;
import com.brasavik.rcs.core.ims.service.sharing.SharingService;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.ServicesConfiguration;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapServiceManager;
import com.brivavex.rcs.core.ims.service.confirmation.ConfirmationService;
import com.brivavex.rcs.core.ims.service.location.LocationService;
import com.brivavex.rcs.core.ims.service.presence.PresenceService;
import com.brivavex.rcs.core.ims.service.presence.PresenceUserService;
import com.brivavex.rcs.core.ims.service.presence.WatcherInfoService;
import com.brivavex.rcs.core.ims.service.mmtel.MmtelService;
import com.brivavex.rcs.core.sip.message.MessageFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The IMS module: from the configuration that provisioning stores, it connects to the outbound
 * proxy, registers, starts its services, keeps the registration (and registers again when the
 * connection is lost), hands each incoming request to the service that owns it, and stops.
 */
public class ImsModule {

	private static final Logger LOG = Logger.forClass(ImsModule.class.getCanonicalName());

	/**
	 * Created on first use by getHttpManager, under the module lock.
	 */
	private com.brasavik.rcs.core.ims.protocol.http.HttpManager httpManager;

	/**
	 * First wait before registering again after the connection was lost, in seconds; it doubles
	 * on each failure up to MAX_RETRY_DELAY
	 */
	static final int FIRST_RETRY_DELAY = 1;

	/**
	 * Retry delays in seconds run 1, 2, 4, ..., 128, 256, then stay at 300.
	 */
	static final int MAX_RETRY_DELAY = 300;

	/**
	 * Told how the module's life goes.
	 */
	public interface ImsModuleListener {

		void onStarted();

		void onStartFailed(TerminationReason reason);

		void onStopped(TerminationReason reason);

		void onSuspended();
	}

	/**
	 * Told each error response to a request of the module.
	 */
	public interface SipErrorListener {

		void onSipError(SipResponse response);
	}

	/**
	 * Settings of the real-time media.
	 */
	public static final class RtpSettings {

		private final int port;

		RtpSettings(int port) {
			this.port = port;
		}

		/**
		 * @return the first local port to try for RTP
		 */
		public int getPort() {
			return port;
		}
	}

	/**
	 * Shared by every module; the port is fixed and does not depend on the configuration.
	 */
	private static final RtpSettings RTP_SETTINGS = new RtpSettings(10000);

	private final ImsModuleListener listener;

	private final String operatorId;

	/**
	 * Volatile because updateConfiguration can replace it from another thread while connect and
	 * the getters read it.
	 */
	private volatile RcsConfiguration config;

	private final ImsCore core;

	private final SessionRegistry sessionRegistry = new SessionRegistry();

	private volatile XcapServiceManager xcapServiceManager;

	/**
	 * Keyed by concrete class. A second service of the same class would replace the first but keep
	 * its position, because LinkedHashMap keeps the insertion order of an existing key. Access
	 * holds this map's own monitor.
	 */
	private final Map<Class<?>, ImsService> services = new LinkedHashMap<Class<?>, ImsService>();

	/**
	 * Copy-on-write, so notifySipError iterates a snapshot and a listener can be added during a
	 * notification.
	 */
	private final CopyOnWriteArrayList<SipErrorListener> sipErrorListeners = new CopyOnWriteArrayList<SipErrorListener>();

	private volatile boolean enabled = true;

	/**
	 * Volatile so isStarted can read it without the lock; it is written only under the module
	 * lock.
	 */
	private volatile boolean started;

	/**
	 * Guarded by the module lock. It is true from restart until a retry connects or disconnect
	 * runs, and each retry checks it before connecting.
	 */
	private boolean reconnecting;

	private int retryDelay = FIRST_RETRY_DELAY;

	/**
	 * The pending retry, or null when none is scheduled.
	 */
	private ScheduledFuture<?> retry;

	public ImsModule(ImsModuleListener listener, String operatorId, RcsConfiguration config) {
		this.listener = listener;
		this.operatorId = operatorId;
		this.config = config;
		// The core's user profile comes from the same configuration; updateConfiguration later
		// replaces both.
		this.core = new ImsCore(this, new UserProfile(config.getImsConfiguration()));
		this.xcapServiceManager = new XcapServiceManager(config);
		// Registered first, so it starts first, is asked first in dispatch, and stops last.
		addService(new ImsCapabilityService(this));
		addService(new MmtelService(this));
		// Before the messaging services: the MESSAGEs of end user confirmation are its own
		addService(new ConfirmationService(this));
		addService(new com.brasavik.rcs.core.ims.service.im.InstantMessagingService(this));
		addService(new com.brasavik.rcs.core.ims.service.MessagingService(this));
		addService(new SharingService(this));
		addService(new LocationService(this));
		addService(new PresenceUserService(this));
		addService(new PresenceService(this));
		addService(new WatcherInfoService(this));
	}

	private void addService(ImsService service) {
		services.put(service.getClass(), service);
	}

	public final RcsConfiguration getConfig() {
		return config;
	}

	/**
	 * Takes the configuration provisioning has stored since; it is used from the next
	 * registration on.
	 */
	public final void updateConfiguration(RcsConfiguration config) {
		this.config = config;
		// Contacts built from now on use the new profile.
		core.setUserProfile(new UserProfile(config.getImsConfiguration()));
		this.xcapServiceManager = new XcapServiceManager(config);
	}

	public final ImsCore getCore() {
		return core;
	}

	public final UserProfile getUserProfile() {
		return core.getUserProfile();
	}

	public final ServicesConfiguration getSettings() {
		return config.getServices();
	}

	public final RtpSettings getRtpSettings() {
		return RTP_SETTINGS;
	}

	public final SessionRegistry getSessionRegistry() {
		return sessionRegistry;
	}

	public final RegistrationManager getRegistrationManager() {
		return core.getRegistrationManager();
	}

	/**
	 * @return the network interface the module is connected over, or null
	 */
	public final ImsNetworkInterface getNetworkInterface() {
		return core.getNetworkInterface();
	}

	/**
	 * @return the service of that class, or null when the module has none
	 */
	public final <T extends ImsService> T getService(Class<T> type) {
		// An exact class match comes first. Otherwise the first service in registration order that
		// is an instance of the type is returned. For example, getService(ImsService.class) gives
		// the capability service. A miss casts null and returns null.
		synchronized (services) {
			ImsService service = services.get(type);
			if (service == null) {
				for (ImsService s : services.values()) {
					if (type.isInstance(s)) {
						service = s;
						break;
					}
				}
			}
			return type.cast(service);
		}
	}

	/**
	 * @return the file transfer over HTTP through the provisioned content server
	 */
	public final synchronized com.brasavik.rcs.core.ims.protocol.http.HttpManager getHttpManager() {
		if (httpManager == null) {
			httpManager = new com.brasavik.rcs.core.ims.protocol.http.HttpManager(this);
		}
		return httpManager;
	}

	public final ImsCapabilityService getCapabilityService() {
		return getService(ImsCapabilityService.class);
	}

	public final com.brasavik.rcs.core.ims.service.capability.CapabilityCache getCapabilityCache() {
		// The constructor always registers the capability service, so this lookup finds it.
		return getCapabilityService().getCapabilityCache();
	}

	/**
	 * @return the instant messaging service: pager messages, chats and file transfers
	 */
	public final com.brasavik.rcs.core.ims.service.im.InstantMessagingService getMessagingManager() {
		return getService(com.brasavik.rcs.core.ims.service.im.InstantMessagingService.class);
	}

	public final SharingService getContentSharingManager() {
		return getService(SharingService.class);
	}

	/**
	 * @return the settings of the services, presence among them (isEnabled)
	 */
	public final ServicesConfiguration getPresenceConfig() {
		return config.getServices();
	}

	public final XdmsConfiguration getXcapConfig() {
		return config.getXdmsConfiguration();
	}

	/**
	 * @return the XCAP clients of the configuration in force; they are null when XCAP is not
	 *         provisioned
	 */
	public final XcapServiceManager getXcapServiceManager() {
		return xcapServiceManager;
	}

	/**
	 * @return the XCAP clients that presence uses, or null when presence or XCAP is not
	 *         provisioned
	 */
	public final XcapServiceManager getPresenceManager() {
		// Null when the services settings turn XCAP off, even if the XDMS settings are present.
		return config.getServices().isXcapEnabled() ? xcapServiceManager : null;
	}

	public final void addListener(SipErrorListener listener) {
		// A listener added twice is called once.
		sipErrorListeners.addIfAbsent(listener);
	}

	final void notifySipError(SipResponse response) {
		// Listeners run on the calling thread in the order added; an exception thrown by one skips
		// the rest.
		for (SipErrorListener l : sipErrorListeners) {
			l.onSipError(response);
		}
	}

	private List<ImsService> getServices() {
		synchronized (services) {
			// A snapshot, so callers iterate without the map's monitor while services may call
			// getService again.
			return new ArrayList<ImsService>(services.values());
		}
	}

	// ---- life

	public final boolean isStarted() {
		return started;
	}

	/**
	 * The user allows the module to run.
	 */
	public final void enable() {
		// Neither enable nor disable starts or stops anything; they are only read by the next
		// connect.
		enabled = true;
	}

	/**
	 * The user does not allow the module to run: it will not start until enabled again.
	 */
	public final void disable() {
		// During a reconnection, each retry then fails with DISABLED and is scheduled again until
		// stop is called.
		enabled = false;
	}

	/**
	 * Connects and registers on the core's threads; the listener hears onStarted or
	 * onStartFailed.
	 */
	public final void start() {
		// Returns at once. While the module is started, connect returns null, so a second start
		// does nothing. onStarted is called from connect itself.
		core.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				TerminationReason failure = connect();
				if (failure != null) {
					listener.onStartFailed(failure);
				}
			}
		});
	}

	/**
	 * Stops the services, ends the registration and closes the connection; the listener hears
	 * onStopped.
	 */
	public final void stop(final TerminationReason reason) {
		// Also ends a pending reconnection when the module is not started, because disconnect
		// clears it before checking started.
		core.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				disconnect(reason);
			}
		});
	}

	/**
	 * @return null when registered and started, else why not
	 */
	private synchronized TerminationReason connect() {
		if (started) {
			return null;
		}
		if (!enabled) {
			return TerminationReason.DISABLED;
		}
		try {
			// A missing or malformed proxy address is reported as RECONFIGURATION_REQUIRED.
			core.connect(config.getImsConfiguration().getProxyAddress());
		} catch (SipException e) {
			LOG.logError("Unable to connect", e);
			return TerminationReason.RECONFIGURATION_REQUIRED;
		}
		if (!core.getRegistrationManager().register()) {
			// The status code is read before lost() and the core's disconnect tear the attempt
			// down. A negative code maps to NETWORK_ERROR, any other to UNKNOWN.
			int code = core.getRegistrationManager().getLastStatusCode();
			core.getRegistrationManager().lost();
			core.disconnect();
			return code < 0 ? TerminationReason.NETWORK_ERROR : TerminationReason.UNKNOWN;
		}
		// started is set before the services start. A connection loss reported meanwhile blocks on
		// the module lock, then finds the module started and restarts it.
		started = true;
		for (ImsService service : getServices()) {
			service.startService();
		}
		// Called while the module lock is held, on a pool thread.
		listener.onStarted();
		return null;
	}

	private synchronized void disconnect(TerminationReason reason) {
		// Clearing these before the started check lets a stop during backoff, when started is
		// already false, still end the reconnection.
		reconnecting = false;
		cancelRetry();
		if (!started) {
			return;
		}
		started = false;
		List<ImsService> running = getServices();
		// Reverse of the start order, so the capability service stops last.
		Collections.reverse(running);
		for (ImsService service : running) {
			service.stopService(reason);
		}
		// A de-registration is sent only when the reason is not a SIP failure; lost() and the
		// core's disconnect always run.
		if (!reason.isSipFailure()) {
			core.getRegistrationManager().unregister();
		}
		core.getRegistrationManager().lost();
		core.disconnect();
		listener.onStopped(reason);
	}

	/**
	 * The connection is lost or no longer answers: the module stops and registers again, at
	 * growing intervals until it is registered or stopped.
	 */
	final void restart(final TerminationReason reason) {
		core.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				synchronized (ImsModule.this) {
					// A second loss report finds started false after the first disconnect and
					// returns, so only one retry chain starts.
					if (!started) {
						return;
					}
					disconnect(reason);
					// Set after disconnect, because disconnect clears reconnecting and would undo
					// it.
					reconnecting = true;
					retryDelay = FIRST_RETRY_DELAY;
					scheduleRetry();
				}
			}
		});
	}

	private synchronized void scheduleRetry() {
		// The scheduled task only hands the attempt to the pool, so the scheduler's single thread
		// is never held during connect.
		retry = core.getScheduler().schedule(new Runnable() {
			@Override
			public void run() {
				core.getExecutor().execute(new Runnable() {
					@Override
					public void run() {
						synchronized (ImsModule.this) {
							// Checked under the lock, so a stop between scheduling and running
							// wins.
							if (!reconnecting) {
								return;
							}
							if (connect() == null) {
								reconnecting = false;
							} else {
								// Example: a failure after the 4-second delay schedules the next
								// attempt 8 seconds later; from 256 the delay stays at 300.
								retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY);
								scheduleRetry();
							}
						}
					}
				});
			}
		}, retryDelay, TimeUnit.SECONDS);
	}

	private void cancelRetry() {
		if (retry != null) {
			// cancel(false) does not interrupt a task already running, and that task then stops at
			// the reconnecting check.
			retry.cancel(false);
			retry = null;
		}
	}

	// ---- incoming requests

	/**
	 * Hands a request to the service whose dialog it belongs to; a new INVITE to the service its
	 * feature tags and media name; else it is refused.
	 */
	final void dispatch(SipRequest request) {
		List<ImsService> running = getServices();
		// First pass: each started service may claim the request as part of a dialog it holds; the
		// first one in registration order that accepts it takes it.
		for (ImsService service : running) {
			if (service.isStarted() && service.receiveRequest(request, false)) {
				return;
			}
		}
		String method = request.getMethod();
		// SIP never answers an ACK, so an unclaimed one is dropped.
		if ("ACK".equals(method)) {
			return;
		}
		// An INVITE without a To tag is outside any dialog, so it is a new session.
		boolean newInvite = "INVITE".equals(method) && DialogManager.getTag(request.getHeader("To")) == null;
		if (newInvite) {
			ImsService owner = findInviteOwner(request);
			if (owner != null && owner.isStarted() && owner.receiveRequest(request, true)) {
				return;
			}
		}
		// These are the standard SIP codes: 488 Not Acceptable Here for an unowned new INVITE, 481
		// Call/Transaction Does Not Exist for BYE, CANCEL and NOTIFY, and 405 Method Not Allowed
		// for the rest. A re-INVITE with a To tag that nobody claims therefore gets 405, not 488.
		int code = newInvite ? 488 : "BYE".equals(method) || "CANCEL".equals(method) || "NOTIFY".equals(method) ? 481 : 405;
		try {
			core.getSipManager().sendResponse(new SipResponse(MessageFactory.createResponse(code, request.getStackMessage())));
		} catch (Exception e) {
			// A failed refusal is only logged; the request is dropped.
			LOG.logError("Unable to refuse " + method, e);
		}
	}

	/**
	 * @return the service that takes a new INVITE, by its feature tags and offered media
	 */
	private ImsService findInviteOwner(SipRequest invite) {
		// String.valueOf turns a missing header into the text "null", so the concatenation never
		// throws. Tags are matched as plain substrings.
		String tags = String.valueOf(invite.getHeader("Accept-Contact")) + String.valueOf(invite.getHeader("Contact"));
		String sdp = invite.getStackMessage().getContent();
		sdp = sdp == null ? "" : sdp;
		// The MMTEL service identifier is checked before any InviteOwner is asked, so such an
		// INVITE goes to MmtelService even if another service would claim it.
		if (tags.contains("3gpp-service.ims.icsi.mmtel")) {
			return getService(MmtelService.class);
		}
		for (ImsService service : getServices()) {
			// Owners are asked in registration order, and the first that accepts is returned.
			if (service instanceof InviteOwner && ((InviteOwner) service).ownsInvite(tags, sdp)) {
				return service;
			}
		}
		return null;
	}

	/**
	 * A service that takes new INVITEs by their feature tags and media.
	 */
	public interface InviteOwner {

		/**
		 * @param featureTags Accept-Contact and Contact of the INVITE
		 * @param sdp its SDP, or "" when it has none
		 */
		boolean ownsInvite(String featureTags, String sdp);
	}
}
