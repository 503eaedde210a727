/*
 * Configures the inherited XCAP request builder for the xcap-directory application usage and adds
 * no operations of its own.
 */
package com.brivavex.rcs.core.ims.protocol.xcap.directory;

import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequestBuilder;
import com.brasavik.rcs.core.RcsConfiguration;

public final class DirectoryClient extends XcapRequestBuilder
{
	public DirectoryClient(RcsConfiguration rcsConfig)
	{
		super(rcsConfig, "org.openmobilealliance.xcap-directory");
	}
}
