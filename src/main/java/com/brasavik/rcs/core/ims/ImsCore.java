/*
 * Owns the SIP connection of one ImsModule. connect parses the proxy address, finds the local
 * address and builds the SipInterface, SipManager and network interface; disconnect stops
 * keep-alives and closes the interface. onRequest passes each incoming request to the module's
 * dispatch on the cached pool, and a lost connection goes to the module's restart. The cached pool
 * and the single-thread scheduler serve the module and its services for the whole life of the
 * core, and only shutdown stops them.
 */
package com.brasavik.rcs.core.ims;

import com.brasavik.rcs.core.c;
import com.brasavik.rcs.core.ims.network.ImsNetworkInterface;
import com.brasavik.rcs.core.ims.network.MobileNetworkInterface;
import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.core.ims.protocol.sip.SipException;
import com.brasavik.rcs.core.ims.protocol.sip.SipInterface;
import com.brasavik.rcs.core.ims.protocol.sip.SipManager;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.TransportProtocol;
import com.brasavik.rcs.logging.Logger;
import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.SipConfiguration;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SIP side of the IMS module: the connection to the outbound proxy, the registration over
 * it, the threads the services run their SIP work on, and the incoming requests, which it hands
 * to the module.
 */
public class ImsCore implements SipInterface.RequestListener {

	private static final Logger LOG = Logger.forClass(ImsCore.class.getCanonicalName());

	private static final int DEFAULT_SIP_PORT = 5060;

	private final ImsModule module;

	/**
	 * Volatile because the module replaces the profile when the configuration changes, while other
	 * threads build Contacts from it.
	 */
	private volatile UserProfile userProfile;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	private final SipConfiguration sipConfiguration = new SipConfiguration();

	private final RegistrationManager registrationManager = new RegistrationManager(this);

	/**
	 * These three are written under the lock of connect and read without it, hence volatile. They
	 * stay null until the first connect.
	 */
	private volatile SipInterface sipInterface;

	private volatile SipManager sipManager;

	private volatile ImsNetworkInterface networkInterface;

	/**
	 * Set by connect, and used by getContact.
	 */
	private String localAddress;

	ImsCore(ImsModule module, UserProfile userProfile) {
		this.module = module;
		this.userProfile = userProfile;
	}

	public final ImsModule getImsModule() {
		return module;
	}

	public final UserProfile getUserProfile() {
		return userProfile;
	}

	final void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	/**
	 * @return the SIP stack, or null while not connected
	 */
	public final SipManager getSipManager() {
		return sipManager;
	}

	public final ImsNetworkInterface getNetworkInterface() {
		return networkInterface;
	}

	public final RegistrationManager getRegistrationManager() {
		return registrationManager;
	}

	public final ExecutorService getExecutor() {
		return executor;
	}

	public final ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	public final SipConfiguration getSipConfiguration() {
		return sipConfiguration;
	}

	/**
	 * @return how long a request waits for its final response, in seconds: the transport's
	 *         transaction timeout and one more
	 */
	public final int getTransactionTimeout() {
		// Integer arithmetic truncates. Example: baseTimeout 500 gives 500*50/1000 = 25, plus one
		// gives 26.
		return sipConfiguration.baseTimeout * 50 / 1000 + 1;
	}

	public final String getUserAgent() {
		return c.c();
	}

	/**
	 * @param featureTags tags to write after the address, or null
	 * @return the Contact of this side
	 */
	public final String getContact(String[] featureTags) {
		// Meaningful only after connect has set the local address. Example: user part u, local
		// address L and tag +g.x give <sip:u@L;transport=tcp>;+g.x. The tags sit outside the angle
		// brackets, so they are header parameters, not URI parameters.
		StringBuilder contact = new StringBuilder("<sip:").append(SipUtils.extractUsername(userProfile.getPublicUri()))
				.append('@').append(localAddress).append(";transport=tcp>");
		if (featureTags != null) {
			for (String tag : featureTags) {
				contact.append(';').append(tag);
			}
		}
		return contact.toString();
	}

	/**
	 * Opens the SIP interface to the proxy of the configuration (host or host:port, TCP).
	 *
	 * @throws SipException when no proxy is provisioned or its address is not usable
	 */
	final synchronized void connect(String proxyAddress) throws SipException {
		if (proxyAddress == null || proxyAddress.trim().isEmpty()) {
			throw new SipException("No outbound proxy provisioned");
		}
		String host = proxyAddress.trim();
		int port = DEFAULT_SIP_PORT;
		// Only a single colon is read as host:port. "proxy:5061" gives host "proxy" and port 5061.
		// An address with several colons, such as bare IPv6, keeps port 5060 and the whole string
		// as host. A colon at index 0 is ignored.
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(':') == colon) {
			try {
				port = Integer.parseInt(host.substring(colon + 1));
			} catch (NumberFormatException e) {
				throw new SipException("Bad proxy port: " + proxyAddress);
			}
			host = host.substring(0, colon);
		}
		// The local address is found before the interface is built, because the interface and the
		// Contact both need it.
		localAddress = findLocalAddress(host, port);
		SipInterface sip = new SipInterface(localAddress, host, port, TransportProtocol.TCP, sipConfiguration);
		sip.setRequestListener(this);
		sipInterface = sip;
		sipManager = new SipManager(sip);
		networkInterface = new MobileNetworkInterface(module, sip);
	}

	/**
	 * Closes the SIP interface; transactions still open end.
	 */
	final synchronized void disconnect() {
		if (networkInterface != null) {
			// Keep-alives stop before the interface closes.
			networkInterface.getKeepAliveManager().stop();
		}
		if (sipInterface != null) {
			// Detaching the listener first leaves the closing interface no listener to report to.
			sipInterface.setRequestListener(null);
			sipInterface.close();
		}
	}

	/**
	 * The connection is gone or no longer answers: the module registers again.
	 */
	public final void restartConnection(TerminationReason reason) {
		module.restart(reason);
	}

	/**
	 * Stops the threads for good, once the module has stopped.
	 */
	final void shutdown() {
		// shutdownNow cancels pending scheduled retries. shutdown lets queued work such as
		// dispatches finish but refuses new tasks, so a later execute throws
		// RejectedExecutionException.
		scheduler.shutdownNow();
		executor.shutdown();
	}

	@Override
	public final void onRequest(final SipRequest request) {
		// onRequest returns at once and dispatch runs on a pool thread. Requests can therefore be
		// dispatched concurrently and out of arrival order.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				module.dispatch(request);
			}
		});
	}

	@Override
	public final void onConnectionLost() {
		LOG.warn("SIP connection lost");
		// The module ignores this unless it is started, so repeated reports do not pile up
		// restarts.
		restartConnection(TerminationReason.NETWORK_ERROR);
	}

	/**
	 * @return the address of the interface a packet to the proxy leaves from
	 */
	private static String findLocalAddress(String host, int port) {
		// Connecting a UDP socket sends no packet; it only picks the route and so the local
		// address. If the host cannot be resolved or no route exists, the loopback address is
		// used.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.connect(new InetSocketAddress(host, port));
			return socket.getLocalAddress().getHostAddress();
		} catch (Exception e) {
			return "127.0.0.1";
		}
	}
}
