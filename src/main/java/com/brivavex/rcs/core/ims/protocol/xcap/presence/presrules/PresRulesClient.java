/*
 * Binds a DocumentClient to the "org.openmobilealliance.pres-rules" application usage and sets its
 * document name to "pres-rules" at construction, so callers supply only the configuration.
 */
package com.brivavex.rcs.core.ims.protocol.xcap.presence.presrules;

import com.brivavex.rcs.core.ims.protocol.xcap.document.DocumentClient;
import com.brasavik.rcs.core.RcsConfiguration;

public final class PresRulesClient extends DocumentClient {

	/**
	 * Constructor
	 * 
	 * @param config RCS configuration
	 */
	public PresRulesClient(RcsConfiguration config) {
		super(config, "org.openmobilealliance.pres-rules");
		setDocumentName("pres-rules");
	}
}
