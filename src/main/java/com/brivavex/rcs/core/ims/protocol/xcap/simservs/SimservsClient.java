/*
 * Configures the inherited XCAP request builder for the simservs application usage and adds no
 * operations of its own.
 */
package com.brivavex.rcs.core.ims.protocol.xcap.simservs;

import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequestBuilder;
import com.brasavik.rcs.core.RcsConfiguration;

public final class SimservsClient extends XcapRequestBuilder
{
	public SimservsClient(RcsConfiguration rcsConfig)
	{
		super(rcsConfig, "simservs.ngn.etsi.org");
	}
}
