/*
 * Adds nothing to the pres-rules client: its requests are used as they are, with only the auid the
 * caller passes, so any rules document of the user can be fetched and stored whole.
 */
package com.brivavex.rcs.core.ims.protocol.xcap.document;

import com.brivavex.rcs.core.ims.protocol.xcap.presrules2.PresRulesClient;
import com.brasavik.rcs.core.RcsConfiguration;

/**
 * XCAP client for a rules document of the current user, fetched and stored whole; the requests
 * are those of the pres-rules client it extends, under the application usage given here.
 */
public class DocumentClient extends PresRulesClient {

	/**
	 * Constructor
	 *
	 * @param config RCS configuration
	 * @param applicationUsage the auid of the document
	 */
	public DocumentClient(RcsConfiguration config, String applicationUsage) {
		super(config, applicationUsage);
	}
}
