/*
 * Fixes the provide-persons selection to ALL, the only value ProvidePersons accepts, so it never
 * throws.
 */
package com.brivavex.rcs.core.ims.xml.presrules.transformations;

/**
 * The provide-persons transformation that gives the watcher all persons (RFC 5025).
 *
 * <pre>
 *	&lt;pr:provide-persons>
 *		&lt;pr:all-persons/>
 *	&lt;/pr:provide-persons>
 * </pre>
 */
public final class ProvideAllPersons extends ProvidePersons {

	public ProvideAllPersons() {
		super(ALL);
	}
}
