/*
 * Base for the networks the IMS is reached over. It ties a name and a SIP interface to the IMS
 * module and creates one keep-alive manager per interface, while subclasses report which network
 * is currently reached through getNetworkId(). checkState() lets callers fail early when the
 * platform context is missing.
 */
package com.brasavik.rcs.core.ims.network;

import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.network.keepalive.KeepAliveManager;
import com.brasavik.rcs.core.ims.protocol.sip.SipInterface;
import com.brasavik.rcs.platform.AndroidPlatform;

/**
 * A network the IMS is reached over, with its SIP interface and keep-alives.
 */
public abstract class ImsNetworkInterface {

	private final ImsModule imsModule;

	private final String name;

	private final SipInterface sipInterface;

	private final KeepAliveManager keepAliveManager;

	/**
	 * @param name the interface name, e.g. "mobile" or "wifi"
	 */
	protected ImsNetworkInterface(ImsModule imsModule, String name, SipInterface sipInterface) {
		this.imsModule = imsModule;
		this.name = name;
		this.sipInterface = sipInterface;
		// Created once here and held for the life of the interface; getKeepAliveManager always
		// returns this same manager.
		this.keepAliveManager = new KeepAliveManager(this);
	}

	/**
	 * The stored keep-alive values live in the platform registry, so the platform must be up.
	 *
	 * @throws IllegalStateException before AndroidPlatform.init
	 */
	public static void checkState() {
		// A null platform context means AndroidPlatform has not been initialised; failing here
		// avoids a null context surfacing later.
		if (AndroidPlatform.getContext() == null) {
			throw new IllegalStateException("Platform not initialised");
		}
	}

	public final ImsModule getImsModule() {
		return imsModule;
	}

	public final String getName() {
		return name;
	}

	/**
	 * @return the id of the network currently reached through this interface
	 */
	public abstract String getNetworkId();

	/**
	 * @return the SIP interface, or null while not connected
	 */
	public final SipInterface getSipInterface() {
		return sipInterface;
	}

	public final KeepAliveManager getKeepAliveManager() {
		return keepAliveManager;
	}
}
