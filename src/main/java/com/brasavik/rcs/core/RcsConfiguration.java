package com.brasavik.rcs.core;

import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.core.ims.ImsDomainProfile;
import com.brasavik.rcs.core.ims.service.capability.CapabilityConfiguration;
import com.brasavik.rcs.core.ims.service.im.InstantMessageConfiguration;
import com.brivavex.rcs.core.ims.JibeConfiguration;
import com.brivavex.rcs.core.ims.ServicesConfiguration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * RCS configuration as delivered by the auto-configuration server, with its provisioning state.
 * The document's parameters are kept by path: the characteristic types from the root down and the
 * parm name, joined by '/', e.g. "VERS/version" or "APPLICATION/IM/ftThumb". Every settings
 * holder reads from these parameters. The configuration is serializable so that it can be stored
 * and read back as a whole, state included.
 */
public class RcsConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Kinds of configuration documents: a full one, or only the version (and a message) telling
	 * that the stored configuration stays in force
	 */
	public enum ConfigType {
		FULL, VERS, VERSMSG
	}

	/**
	 * A configuration is pending until it has been applied (after the user's confirmation where
	 * its message asks for one)
	 */
	public enum ConfigState {
		PENDING, APPLIED
	}

	/**
	 * Message of the MSG characteristic, shown to the user with an accept and/or reject button
	 */
	public static class ServerMessage implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String title;
		private final String message;
		private final boolean acceptButton;
		private final boolean rejectButton;

		public ServerMessage(String title, String message, boolean acceptButton, boolean rejectButton) {
			this.title = title;
			this.message = message;
			this.acceptButton = acceptButton;
			this.rejectButton = rejectButton;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * @return true when the user can only accept
		 */
		public boolean isMandatory() {
			return acceptButton && !rejectButton;
		}

		/**
		 * @return true when the message is only a notice, with neither button
		 */
		public boolean isNotify() {
			return !acceptButton && !rejectButton;
		}
	}

	/**
	 * Token of the TOKEN characteristic, used to authenticate the next requests
	 */
	public static class TokenHolder implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String value;
		private final long validity;

		public TokenHolder(String value, long validity) {
			this.value = value == null ? "" : value;
			this.validity = validity;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Settings of the UX characteristic
	 */
	public static class UxSettings implements Serializable {
		private static final long serialVersionUID = 1L;

		private final boolean fullyIntegratedMessaging;

		UxSettings(Map<String, String> parameters) {
			fullyIntegratedMessaging = "1".equals(parameters.get("APPLICATION/UX/messagingUX"));
		}

		/**
		 * @return true when the messaging UX is the fully integrated one
		 */
		public boolean a() {
			return fullyIntegratedMessaging;
		}
	}

	private final HashMap<String, String> parameters;
	private final ImsConfiguration imsConfiguration;
	private final ServicesConfiguration servicesConfiguration;
	private final InstantMessageConfiguration imConfiguration;
	private final CapabilityConfiguration capabilityConfiguration;
	private final JibeConfiguration jibeConfiguration;
	private final UxSettings uxSettings;
	private final ImsDomainProfile domainProfile;

	private ConfigState state = ConfigState.PENDING;
	private boolean disabled = false;
	private int version;
	private int versionState;
	private TokenHolder token;
	private ServerMessage serverMessage;
	private long validFrom;

	/**
	 * @param parameters The document's parameters by path; none for a device not yet provisioned
	 */
	public RcsConfiguration(Map<String, String> parameters) {
		this.parameters = new HashMap<String, String>(parameters);
		this.imsConfiguration = new ImsConfiguration(this.parameters);
		this.servicesConfiguration = new ServicesConfiguration(this.parameters);
		this.imConfiguration = new InstantMessageConfiguration(this.parameters);
		this.capabilityConfiguration = new CapabilityConfiguration(this.parameters);
		this.jibeConfiguration = new JibeConfiguration(this.parameters.get("CLIENT/id"), this.parameters.get("CLIENT/token"));
		this.uxSettings = new UxSettings(this.parameters);
		this.domainProfile = new ImsDomainProfile(imsConfiguration.getDomain());

		this.version = getInt("VERS/version", 0);
		this.versionState = getInt("VERS/validity", 0);
		this.token = new TokenHolder(this.parameters.get("TOKEN/token"), getInt("TOKEN/validity", 0));
		if (hasCharacteristic("MSG/")) {
			this.serverMessage = new ServerMessage(this.parameters.get("MSG/title"), this.parameters.get("MSG/message"),
					"1".equals(this.parameters.get("MSG/Accept_btn")), "1".equals(this.parameters.get("MSG/Reject_btn")));
		}
		this.validFrom = System.currentTimeMillis();
	}

	private int getInt(String key, int defaultValue) {
		String value = parameters.get(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private boolean hasCharacteristic(String prefix) {
		for (String key : parameters.keySet()) {
			if (key.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return FULL when the document holds more than the VERS, TOKEN and MSG characteristics,
	 *         else VERSMSG when it holds a message, else VERS
	 */
	public ConfigType getType() {
		for (String key : parameters.keySet()) {
			if (!key.startsWith("VERS/") && !key.startsWith("TOKEN/") && !key.startsWith("MSG/")) {
				return ConfigType.FULL;
			}
		}
		return serverMessage != null ? ConfigType.VERSMSG : ConfigType.VERS;
	}

	public ConfigState getState() {
		return state;
	}

	/**
	 * The configuration is in force from now on; its validity runs from now.
	 */
	public void markApplied() {
		state = ConfigState.APPLIED;
		validFrom = System.currentTimeMillis();
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return Validity of the version in seconds (VERS validity)
	 */
	public int getVersionState() {
		return versionState;
	}

	public void setVersionState(int versionState) {
		this.versionState = versionState;
	}

	/**
	 * @return true for a version that carries a configuration (above 0); 0 resets it, -1 and
	 *         below disable it
	 */
	public boolean isValid() {
		return version > 0;
	}

	/**
	 * @return false once the version says -1, i.e. the service is disabled and no update is asked
	 */
	public boolean isUpdateAllowed() {
		return version != -1;
	}

	/**
	 * @return true when, its version aside, the configuration holds IMS settings that can still
	 *         be used
	 */
	public boolean hasFallback() {
		return hasCharacteristic("APPLICATION/");
	}

	/**
	 * @return true when the validity of a valid configuration has run out
	 */
	public boolean isExpired() {
		return isValid() && System.currentTimeMillis() - validFrom >= versionState * 1000L;
	}

	/**
	 * Whether this configuration is due to be checked against the server: nothing fetched yet,
	 * reset or invalidated, or its validity has run out. The provisioner fetches when this is true
	 * and otherwise applies the stored configuration.
	 */
	public boolean isCurrent() {
		return version <= 0 || isExpired();
	}

	/**
	 * Forces a new request for the full configuration (version 0).
	 */
	public void invalidate() {
		version = 0;
	}

	/**
	 * Whether the configuration is switched on: the provisioner applies the IMS settings of a new
	 * one only then. It is switched off by {@link #disable()} or by a version below 0.
	 */
	public boolean isEnabled() {
		return !disabled && version >= 0;
	}

	/**
	 * Switches the configuration back on; version 0 has it fetched again.
	 */
	public void enable() {
		disabled = false;
		version = 0;
		versionState = 0;
	}

	public void disable() {
		disabled = true;
	}

	public ServerMessage getServerMessage() {
		return serverMessage;
	}

	public void setServerMessage(ServerMessage serverMessage) {
		this.serverMessage = serverMessage;
	}

	/**
	 * @return true when a token was provisioned to authenticate the next requests
	 */
	public boolean usesToken() {
		return token.getValue().length() > 0;
	}

	public TokenHolder getTokenHolder() {
		return token;
	}

	public void setToken(String value, long validity) {
		token = new TokenHolder(value, validity);
	}

	/**
	 * @return The public user identity
	 */
	public String getIdentity() {
		return imsConfiguration.getXui();
	}

	public ImsConfiguration getImsConfiguration() {
		return imsConfiguration;
	}

	public ImsConfiguration getImsConfig() {
		return imsConfiguration;
	}

	public ImsConfiguration getUserProfile() {
		return imsConfiguration;
	}

	public ImsDomainProfile getDomainProfile() {
		return domainProfile;
	}

	public ServicesConfiguration getServicesConfiguration() {
		return servicesConfiguration;
	}

	public ServicesConfiguration getServices() {
		return servicesConfiguration;
	}

	public ServicesConfiguration getFeatureSettings() {
		return servicesConfiguration;
	}

	public ServicesConfiguration A() {
		return servicesConfiguration;
	}

	public InstantMessageConfiguration r() {
		return imConfiguration;
	}

	public InstantMessageConfiguration getProvisioning() {
		return imConfiguration;
	}

	public CapabilityConfiguration t() {
		return capabilityConfiguration;
	}

	public CapabilityConfiguration getCapabilitySettings() {
		return capabilityConfiguration;
	}

	/**
	 * @return XCAP server settings (the XDMS characteristic)
	 */
	public XdmsConfiguration getXdmsConfiguration() {
		return new XdmsConfiguration(parameters.get("APPLICATION/XDMS/XCAPRootURI"),
				parameters.get("APPLICATION/XDMS/XCAPAuthenticationUserName"),
				parameters.get("APPLICATION/XDMS/XCAPAuthenticationSecret"));
	}

	public XdmsConfiguration getXcapSettings() {
		return getXdmsConfiguration();
	}

	public JibeConfiguration getJibeConfiguration() {
		return jibeConfiguration;
	}

	public UxSettings y() {
		return uxSettings;
	}
}
