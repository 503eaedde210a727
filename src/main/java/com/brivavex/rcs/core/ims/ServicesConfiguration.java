/*
 * Answers service authorisation questions by looking up keys under APPLICATION/SERVICES/ in a flat
 * map of configuration parameters and parsing them as integers. The map is kept by reference and
 * read on every query, so answers follow changes made to it after construction. Flags are on only
 * for the exact value 1. geolocPullAuth is enabled for any non-zero value, and the voice and video
 * call values are kept whole as network bit masks.
 */
package com.brivavex.rcs.core.ims;

import java.io.Serializable;
import java.util.Map;

/**
 * Services the user is authorised for (the SERVICES characteristic of the RCS configuration), read
 * from the document's parameters by path. A flag is on for the value 1 and off when missing.
 */
public class ServicesConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Authorisation of geolocation pull (geolocPullAuth)
	 */
	public enum GeoLocationPullAuth {
		DISABLED, ENABLED
	}

	/**
	 * A service authorised on some networks only: a bit mask of the networks, 0 when the service
	 * is disabled
	 */
	public static class NetworkDependentService {
		/**
		 * The mask as provisioned; any non-zero value, negative included, counts as enabled.
		 */
		private final int networks;

		public NetworkDependentService(int networks) {
			this.networks = networks;
		}

		public boolean isDisabled() {
			return networks == 0;
		}

		/**
		 * @return Bit mask of the networks the service is authorised on
		 */
		public int getNetworks() {
			return networks;
		}
	}

	/**
	 * Prefix of every service key, e.g. ChatAuth is read from APPLICATION/SERVICES/ChatAuth.
	 */
	private static final String SERVICES = "APPLICATION/SERVICES/";

	private final Map<String, String> parameters;

	/**
	 * @param parameters The document's parameters by path, as RcsConfiguration keeps them
	 */
	public ServicesConfiguration(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * A missing key and a value that is not an integer both read as 0, which switches a service
	 * off. Spaces around the value are trimmed, so " 1 " counts as on.
	 */
	private int getInt(String name) {
		String value = parameters.get(SERVICES + name);
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return true when the presence profile is enabled
	 */
	public boolean isEnabled() {
		return getInt("presencePrfl") == 1;
	}

	/**
	 * @return true when the presence profile is enabled
	 */
	public boolean isPresenceEnabled() {
		// Reads the same presencePrfl flag as isEnabled.
		return isEnabled();
	}

	/**
	 * @return true when presence is enabled and an XCAP root URI is provisioned
	 */
	public boolean isXcapEnabled() {
		// This key lies outside the SERVICES prefix, so it is read from the map directly; a blank
		// value counts as missing.
		String root = parameters.get("APPLICATION/XDMS/XCAPRootURI");
		return isEnabled() && root != null && root.trim().length() > 0;
	}

	public boolean isChatEnabled() {
		return getInt("ChatAuth") == 1;
	}

	public boolean isFileTransferEnabled() {
		return getInt("ftAuth") == 1;
	}

	public boolean isImageSharingEnabled() {
		return getInt("isAuth") == 1;
	}

	public boolean isVideoSharingEnabled() {
		return getInt("vsAuth") == 1;
	}

	public boolean isGeoLocationPushEnabled() {
		return getInt("geolocPushAuth") == 1;
	}

	public GeoLocationPullAuth getGeoLocationPullAuth() {
		// Any value other than 0, such as 2 or -1, enables pull; a missing or non-numeric value
		// disables it.
		return getInt("geolocPullAuth") == 0 ? GeoLocationPullAuth.DISABLED : GeoLocationPullAuth.ENABLED;
	}

	public NetworkDependentService getVoiceCallService() {
		// The raw value becomes the mask, e.g. 3 sets two network bits and 0 disables the service.
		return new NetworkDependentService(getInt("rcsIPVoiceCallAuth"));
	}

	public NetworkDependentService getVideoCallService() {
		return new NetworkDependentService(getInt("rcsIPVideoCallAuth"));
	}
}
