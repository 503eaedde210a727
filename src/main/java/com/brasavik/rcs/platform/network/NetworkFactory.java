/*
 * Process-wide holder of the NetworkFactory in use, loaded by reflection and guarded by the class
 * lock. AndroidPlatform.init loads AndroidNetworkFactory when none is set, and getFactory returns
 * null until then.
 */
package com.brasavik.rcs.platform.network;

/**
 * Creates network connections. The platform loads its implementation by class name.
 */
public abstract class NetworkFactory {

	private static NetworkFactory factory;

	/**
	 * @param className a NetworkFactory subclass with a public no-argument constructor
	 * @throws IllegalArgumentException when the class cannot be loaded or created
	 */
	public static synchronized void loadFactory(String className) {
		try {
			factory = (NetworkFactory) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalArgumentException("Can't load network factory " + className, e);
		}
	}

	/**
	 * @return the loaded factory, or null when none is loaded
	 */
	public static synchronized NetworkFactory getFactory() {
		return factory;
	}

	/**
	 * Returns a connection that is not yet open; open must be called before its streams are used.
	 */
	public abstract SocketClientConnection createSocketClientConnection();

	/**
	 * Same as the method above, but the connection speaks TLS once opened.
	 */
	public abstract SocketClientConnection createSecureSocketClientConnection();
}
