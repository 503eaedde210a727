/*
 * Reads IMS settings from the path-keyed map it shares with RcsConfiguration, looking up its key
 * on every call. Two settings fall back to class-wide defaults when the document leaves them out.
 * initOperator clears these defaults, and initDefaults refills any that are null with SIP URIs and
 * plain RTP. A getter that finds a default null uses the same built-in value.
 */
package com.brasavik.rcs.core.ims;

import java.io.Serializable;
import java.util.Map;

/**
 * IMS settings of the RCS configuration (the IMS APPLICATION characteristic and the transport
 * of the real-time media), read from the document's parameters by path.
 */
public class ImsConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Format of the URIs built for phone numbers
	 */
	public enum UriFormat {
		SipURI, TelURI
	}

	/**
	 * Transport of the real-time media
	 */
	public enum TransportRtp {
		RTP, SecureRTP
	}

	/**
	 * Values used when the document leaves them out
	 */
	private static UriFormat defaultUriFormat;
	/**
	 * Static, so every instance in the process shares these defaults. Each read and write holds
	 * the class lock.
	 */
	private static TransportRtp defaultTransportRtp;

	static {
		// Class loading sets the built-in defaults, so the getters have values before any operator
		// set-up.
		initDefaults();
	}

	private final Map<String, String> parameters;

	/**
	 * @param parameters The document's parameters by path, as RcsConfiguration keeps them
	 */
	public ImsConfiguration(Map<String, String> parameters) {
		// The reference is kept without a copy, so the getters see whatever the map holds at call
		// time.
		this.parameters = parameters;
	}

	/**
	 * Drops the defaults set for the previous operator, before a configuration is applied.
	 */
	public static synchronized void initOperator() {
		defaultUriFormat = null;
		defaultTransportRtp = null;
	}

	/**
	 * Sets each default that is not set to the built-in one: SIP URIs and plain RTP.
	 */
	public static synchronized void initDefaults() {
		if (defaultUriFormat == null) {
			defaultUriFormat = UriFormat.SipURI;
		}
		if (defaultTransportRtp == null) {
			defaultTransportRtp = TransportRtp.RTP;
		}
	}

	/**
	 * @return Home network domain name
	 */
	public String getDomain() {
		return parameters.get("APPLICATION/Home_network_domain_name");
	}

	/**
	 * @return Private user identity
	 */
	public String getUsername() {
		return parameters.get("APPLICATION/Private_User_Identity");
	}

	/**
	 * @return Public user identity, which is also the XCAP user identity
	 */
	public String getXui() {
		return parameters.get("APPLICATION/Public_User_Identity_List/Public_User_Identity");
	}

	/**
	 * @return The user's number with its country code, taken from the public user identity
	 *         (tel URI, or the user part of a SIP URI); empty when the identity holds none
	 */
	public String getCountryCode() {
		// Example: "tel:+4912345;phone-context=x" gives "+4912345", and
		// "sip:+4912345@host;user=phone" gives "+4912345". A user part such as "alice" gives "".
		String identity = getXui();
		if (identity == null) {
			return "";
		}
		String number = identity.trim();
		if (number.startsWith("tel:")) {
			number = number.substring(4);
		} else if (number.startsWith("sip:") || number.startsWith("sips:")) {
			// Cutting after the first ':' serves both "sip:" and "sips:".
			number = number.substring(number.indexOf(':') + 1);
			int at = number.indexOf('@');
			if (at >= 0) {
				number = number.substring(0, at);
			}
		}
		// Parameters are cut off for tel URIs and for SIP user parts alike.
		int params = number.indexOf(';');
		if (params >= 0) {
			number = number.substring(0, params);
		}
		// Only an optional leading '+' followed by digits passes; spaces or dashes in the number
		// give "".
		return number.matches("\\+?[0-9]+") ? number : "";
	}

	/**
	 * @return The national URI format (0 tel URI, 1 SIP URI)
	 */
	public UriFormat getUriFormat() {
		String format = parameters.get("APPLICATION/Ext/NatUrlFmt");
		// Any value other than "0" or "1", or no value, falls back to the default.
		if ("0".equals(format)) {
			return UriFormat.TelURI;
		} else if ("1".equals(format)) {
			return UriFormat.SipURI;
		}
		synchronized (ImsConfiguration.class) {
			return defaultUriFormat != null ? defaultUriFormat : UriFormat.SipURI;
		}
	}

	/**
	 * @return Transport of the real-time media (psRTMedia: RTP or SRTP)
	 */
	public TransportRtp getTransportRtp() {
		String transport = parameters.get("APPLICATION/OTHER/transportProto/psRTMedia");
		// The comparison ignores case, so "srtp" also selects secure RTP.
		if ("SRTP".equalsIgnoreCase(transport)) {
			return TransportRtp.SecureRTP;
		} else if ("RTP".equalsIgnoreCase(transport)) {
			return TransportRtp.RTP;
		}
		synchronized (ImsConfiguration.class) {
			return defaultTransportRtp != null ? defaultTransportRtp : TransportRtp.RTP;
		}
	}

	/**
	 * @return Password of the private user identity (APPAUTH), or null
	 */
	public String getPassword() {
		return parameters.get("APPLICATION/APPAUTH/UserPwd");
	}

	/**
	 * @return The outbound proxy (LBO P-CSCF) as host or host:port, or null when not provisioned
	 */
	public String getProxyAddress() {
		return parameters.get("APPLICATION/LBO_P-CSCF_Address/Address");
	}
}
