package com.brivavex.rcs.core.ims.protocol.xcap;

import com.brivavex.rcs.core.ims.protocol.xcap.directory.DirectoryClient;
import com.brivavex.rcs.core.ims.protocol.xcap.document.DocumentClient;
import com.brivavex.rcs.core.ims.protocol.xcap.pidf.PidfManipulationClient;
import com.brivavex.rcs.core.ims.protocol.xcap.prescontent.PresContentClient;
import com.brivavex.rcs.core.ims.protocol.xcap.presence.presrules.PresRulesClient;
import com.brivavex.rcs.core.ims.protocol.xcap.resourcelists.ResourceListsClient;
import com.brivavex.rcs.core.ims.protocol.xcap.rlsservices.RlsServicesClient;
import com.brivavex.rcs.core.ims.protocol.xcap.simservs.SimservsClient;
import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.logging.Logger;

/**
 * Holds one client per XCAP application usage, all built from the same configuration. When XCAP is
 * disabled the constructor returns early and every field stays null, so callers of the getters
 * must handle null.
 */
public class XcapServiceManager {

	private final static Logger LOG = Logger.forClass(XcapServiceManager.class.getCanonicalName());

	private DirectoryClient attachmentClient;
	private RlsServicesClient elementClient;
	private ResourceListsClient policyClient;
	private DocumentClient documentClient;
	private SimservsClient usersClient;
	private PidfManipulationClient pidfClient;
	private PresContentClient contentClient;
	private PresRulesClient presRulesClient;


	/**
	 * Constructor
	 * 
	 * @param config RCS configuration
	 */
	public XcapServiceManager(RcsConfiguration config) {
		// Checked before any client is created, so a disabled feature leaves the manager empty
		// rather than partly built.
		if (!config.getFeatureSettings().isXcapEnabled()) {
			LOG.debug();
			return;
		}
		String msg = new StringBuilder("Starting XCAP Service Manager using config: root={")
			.append(config.getXcapSettings().getRoot()).append("}, XUI={")
			.append(config.getUserProfile().getXui()).append("}, AuthUser={")
			.append(config.getXcapSettings().getAuthUser()).append("}}, AuthSecret={")
			.append(config.getXcapSettings().getAuthSecret()).append("}")
			.toString();
		LOG.debug();

		// Clients are only created past the feature check; each getter returns null until this
		// point is reached.
		attachmentClient = new DirectoryClient(config);

		elementClient = new RlsServicesClient(config);
		policyClient = new ResourceListsClient(config);
		// The document client is a PresRulesClient, a DocumentClient subtype, so it targets the
		// same pres-rules document as presRulesClient, but as a separate instance.
		documentClient = new PresRulesClient(config);
		usersClient = new SimservsClient(config);
		pidfClient = new PidfManipulationClient(config);
		contentClient = new PresContentClient(config);
		presRulesClient = new PresRulesClient(config);
	}

	/**
	 * @return the lists client, null if not yet started
	 */
	public final RlsServicesClient getElementClient() {
		return elementClient;
	}

	/**
	 * @return the document client, null if not yet started
	 */
	public final DocumentClient getDocumentClient() {
		return documentClient;
	}

	public final ResourceListsClient getPolicyClient() {
		return policyClient;
	}

	/**
	 * Get the PIDF manipulation client
	 *
	 * @return the PIDF manipulation client, null if not yet started
	 */
	public final PidfManipulationClient getPidfClient() {
		return pidfClient;
	}

	/**
	 * Get the Presence Content Document client
	 *
	 * @return the Presence Content Document client, null if not yet started
	 */
	public final PresContentClient getContentClient() {
		return contentClient;
	}
}
