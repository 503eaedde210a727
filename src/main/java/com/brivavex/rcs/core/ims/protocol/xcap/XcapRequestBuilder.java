package com.brivavex.rcs.core.ims.protocol.xcap;

import com.brasavik.rcs.core.RcsConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Base class for Xcap requests builders
 */
public class XcapRequestBuilder {

	private XcapClient client;

	private String identity;

	private String username;

	private String host;

	private int port;

	private String scheme;

	private String path;

	/**
	 * Instantiates a new xcap request builder.
	 * 
	 * @param config
	 *            RCS configuration
	 */
	public XcapRequestBuilder(RcsConfiguration config, String identity) {
		this.client = new XcapClient(config.getXdmsConfiguration(), config.getImsConfiguration());
		this.identity = identity;
		this.username = config.getImsConfiguration().getUsername();
		String uri = config.getXdmsConfiguration().getRootUri();
		if (uri != null) {
			try {
				URI rootUri = new URI(uri);
				this.host = rootUri.getHost();
				// getPort returns -1 when the root URI has no explicit port.
				this.port = rootUri.getPort();
				this.scheme = rootUri.getScheme();
				this.path = rootUri.getPath();
			} catch (final URISyntaxException e) {
				throw new IllegalArgumentException("Root uri is not formated correctly: " + e.getMessage());
			}
		} else {
			throw new IllegalArgumentException("Root uri not set in config");
		}
	}

	/**
	 * Gets the identity.
	 * 
	 * @return the identity
	 */
	public final String getIdentity() {
		return identity;
	}

	public final String getUsername() {
		return username;
	}

	/**
	 * Gets the client.
	 * 
	 * @return the client
	 */
	protected final XcapClient getClient() {
		return client;
	}

	/**
	 * Creates a new XCAP request
	 * 
	 * @param auid
	 *            The auid
	 * @param user
	 *            The user
	 * @param selector
	 *            The selector
	 * @return the xcap request
	 */
	protected final XcapUri newRequest(final String auid, final String user, final String selector) {
		return newRequest(auid, user, null, selector);
	}

	/**
	 * Creates a new XCAP request
	 * 
	 * @param auid
	 *            The auid
	 * @param user
	 *            The user
	 * @param documentName
	 * @param selector
	 *            The selector
	 * @return the xcap request
	 */
	protected final XcapUri newRequest(final String auid, final String user, String documentName, final String selector) {
		return new XcapUri(scheme, host, port, path, auid, user == null ? "global" : "users", user, documentName, selector, null);

	}

	/**
	 * Creates a new XCAP node request
	 * 
	 * @param auid
	 *            The auid
	 * @param user
	 *            The user
	 * @param selector
	 *            The selector
	 * @param namespace
	 *            The namespace
	 * @return the xcap request
	 */
	protected final XcapUri newNodeRequest(final String auid, final String user, final String selector, final String namespace) {
		return new XcapUri(scheme, host, port, path, auid, user == null ? "global" : "users", user, null, selector, namespace);
	}
}
