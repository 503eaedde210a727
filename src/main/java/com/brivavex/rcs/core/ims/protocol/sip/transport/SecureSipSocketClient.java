/*
 * Secure variant of SipSocketClient whose only change is createSocket, which obtains a secure
 * connection from NetworkFactory. Connecting, sending, the receive thread and the transaction
 * timers are all inherited unchanged.
 */
package com.brivavex.rcs.core.ims.protocol.sip.transport;

import com.brivavex.rcs.core.ims.SipConfiguration;
import com.brasavik.rcs.logging.Logger;
import com.brasavik.rcs.platform.network.NetworkFactory;
import com.brasavik.rcs.platform.network.SocketClientConnection;

/**
 * Secure SIP socket client implementation
 * 
 */
public class SecureSipSocketClient extends SipSocketClient {

	private final static Logger LOG = Logger.forClass(SecureSipSocketClient.class.getCanonicalName());

	public SecureSipSocketClient(String host, int port, SipConfiguration config, SipTransportListener listener) {
		super(host, port, config, listener);
	}

	/**
	 * The base class calls this on every connect, so reconnects after a stop or a receive error
	 * also use a secure connection.
	 */
	@Override
	protected final SocketClientConnection createSocket() {
		LOG.debug();
		return NetworkFactory.getFactory().createSecureSocketClientConnection();
	}
}
