/*
 * Fixes the provide-services selection to ALL, the only value ProvideServices accepts, so it never
 * throws.
 */
package com.brivavex.rcs.core.ims.xml.presrules.transformations;

/**
 * The provide-services transformation that gives the watcher all services (RFC 5025).
 *
 * <pre>
 *	&lt;pr:provide-services>
 *		&lt;pr:all-services/>
 *	&lt;/pr:provide-services>
 * </pre>
 */
public final class ProvideAllServices extends ProvideServices {

	public ProvideAllServices() {
		super(ALL);
	}
}
