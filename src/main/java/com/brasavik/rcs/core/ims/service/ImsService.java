package com.brasavik.rcs.core.ims.service;

import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.core.ims.ImsCore;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.protocol.sip.SipMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service of the IMS module: it is started once the module is registered and stopped with it,
 * owns its sessions, subscriptions and references, and takes the incoming requests that belong
 * to them.
 */
public abstract class ImsService implements SipMarker {

	private static final Logger LOG = Logger.forClass(ImsService.class.getCanonicalName());

	private final ImsModule parent;

	private volatile boolean started;

	private final CopyOnWriteArrayList<ImsSessionListener> listeners = new CopyOnWriteArrayList<ImsSessionListener>();

	private final CopyOnWriteArrayList<EventSubscription> subscriptions = new CopyOnWriteArrayList<EventSubscription>();

	private final CopyOnWriteArrayList<ImsReference> references = new CopyOnWriteArrayList<ImsReference>();

	/**
	 * Incoming sessions whose listeners are being told of them: the requests of their dialogs
	 * find them, and they are counted once the listeners know of them
	 */
	private final CopyOnWriteArrayList<ImsServiceSession> arriving = new CopyOnWriteArrayList<ImsServiceSession>();

	protected ImsService(ImsModule parent) {
		this.parent = parent;
	}

	public final ImsModule getImsModule() {
		return parent;
	}

	public final ImsCore getImsCore() {
		return parent.getCore();
	}

	/**
	 * @return the IMS settings of the configuration in force
	 */
	public final ImsConfiguration getConfiguration() {
		return parent.getConfig().getImsConfiguration();
	}

	public final boolean isStarted() {
		return started;
	}

	public final boolean isServiceStarted() {
		return started;
	}

	/**
	 * @throws IllegalStateException when the service is not started
	 */
	protected final void checkServiceStarted() {
		if (!started) {
			throw new IllegalStateException(getClass().getSimpleName() + " is not started");
		}
	}

	/**
	 * Starts the service: onStart, onStarted, then onReady unless one of them stopped it.
	 */
	protected void start() {
		if (started) {
			return;
		}
		started = true;
		onStart();
		if (started) {
			onStarted();
		}
		if (started) {
			onReady();
		}
	}

	/**
	 * Stops the service; onStop ends what it still owns.
	 */
	protected void stop(TerminationReason reason) {
		if (!started) {
			return;
		}
		started = false;
		onStop(reason);
	}

	/**
	 * Called by the module, and by a service that cannot run.
	 */
	public final void stopService(TerminationReason reason) {
		stop(reason);
	}

	public final void startService() {
		start();
	}

	protected void onStart() {
	}

	protected void onStarted() {
	}

	/**
	 * The service is started and registered: it may be used
	 */
	protected void onReady() {
	}

	/**
	 * Ends the sessions still running; subscriptions stop refreshing and, with references, are
	 * dropped.
	 */
	protected void onStop(TerminationReason reason) {
		for (ImsServiceSession session : getSessions()) {
			session.terminateSession();
		}
		for (EventSubscription subscription : subscriptions) {
			subscription.cancelRefresh();
		}
		subscriptions.clear();
		references.clear();
	}

	public final void addListener(ImsSessionListener listener) {
		listeners.addIfAbsent(listener);
	}

	public final void removeListener(ImsSessionListener listener) {
		listeners.remove(listener);
	}

	public final int getSessionCount() {
		return parent.getSessionRegistry().getSessionCount(this);
	}

	public final List<ImsServiceSession> getSessions() {
		return new ArrayList<ImsServiceSession>(parent.getSessionRegistry().getSessions(this));
	}

	public final void addSession(ImsServiceSession session) {
		parent.getSessionRegistry().addSession(session);
	}

	public final void removeSession(ImsServiceSession session) {
		parent.getSessionRegistry().removeSession(session);
	}

	final void addSubscription(EventSubscription subscription) {
		subscriptions.addIfAbsent(subscription);
	}

	final void removeSubscription(EventSubscription subscription) {
		subscriptions.remove(subscription);
	}

	/**
	 * A REFER was accepted: the NOTIFYs that follow it come to this service.
	 */
	public final void addReference(ImsReference reference) {
		references.addIfAbsent(reference);
	}

	/**
	 * Builds the session of an incoming INVITE; a service that takes none returns null.
	 */
	protected ImsServiceSession createSipSession(SipRequest invite) {
		return null;
	}

	/**
	 * Takes an incoming request that belongs to one of this service's dialogs, or a new INVITE
	 * when the module has found this service its owner.
	 *
	 * @param newInvite true when the request is an INVITE outside any dialog, meant for this service
	 * @return true when the request was taken
	 */
	public final boolean receiveRequest(SipRequest request, boolean newInvite) {
		String callId = request.getStackMessage().getCallId();
		List<ImsServiceSession> sessions = getSessions();
		sessions.addAll(arriving);
		for (ImsServiceSession session : sessions) {
			if (callId != null && callId.equals(session.getDialogPath().getCallId())) {
				session.receiveRequest(request);
				return true;
			}
		}
		if ("NOTIFY".equals(request.getMethod())) {
			for (EventSubscription subscription : subscriptions) {
				if (callId != null && callId.equals(subscription.getCallId())) {
					subscription.processNotify(request);
					return true;
				}
			}
			for (ImsReference reference : references) {
				if (callId != null && callId.equals(reference.getSipSession().getCallId())) {
					reference.processNotify(request);
					return true;
				}
			}
		}
		if (newInvite && "INVITE".equals(request.getMethod())) {
			ImsServiceSession session = createSipSession(request);
			if (session == null) {
				return false;
			}
			arriving.add(session);
			session.receiveInvite();
			for (ImsSessionListener listener : listeners) {
				try {
					listener.onSessionAdded(this, session);
				} catch (Exception e) {
					LOG.logError("Error while notifying the new session", e);
				}
			}
			addSession(session);
			arriving.remove(session);
			// A session ended meanwhile, by a listener or by its dialog, is not counted
			if (session.getSessionState() == SessionState.TERMINATED) {
				removeSession(session);
			}
			return true;
		}
		return onRequest(request);
	}

	/**
	 * A request outside the dialogs of the service (OPTIONS, MESSAGE ...)
	 *
	 * @return true when the service took it
	 */
	protected boolean onRequest(SipRequest request) {
		return false;
	}
}
