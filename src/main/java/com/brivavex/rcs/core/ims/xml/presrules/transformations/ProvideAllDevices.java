/*
 * Fixes the provide-devices selection to ALL, the only value ProvideDevices accepts, so it never
 * throws.
 */
package com.brivavex.rcs.core.ims.xml.presrules.transformations;

/**
 * The provide-devices transformation that gives the watcher all devices (RFC 5025).
 *
 * <pre>
 *	&lt;pr:provide-devices>
 *		&lt;pr:all-devices/>
 *	&lt;/pr:provide-devices>
 * </pre>
 */
public final class ProvideAllDevices extends ProvideDevices {

	public ProvideAllDevices() {
		super(ALL);
	}
}
