/*
 * Checks how ImsConfiguration reads its values from a flat parameter map keyed by provisioning
 * paths. The number is taken from the public user identity, and URI format and RTP transport fall
 * back to defaults when their keys are missing.
 */
package com.brasavik.rcs.core.ims;

import static org.junit.Assert.assertEquals;

import com.brasavik.rcs.core.ims.ImsConfiguration.TransportRtp;
import com.brasavik.rcs.core.ims.ImsConfiguration.UriFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ImsConfigurationTest {

	/**
	 * Builds a configuration whose only entry is the public user identity, so every other value
	 * comes from the fallbacks.
	 */
	private static ImsConfiguration withIdentity(String identity) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("APPLICATION/Public_User_Identity_List/Public_User_Identity", identity);
		return new ImsConfiguration(parameters);
	}

	@Test
	public void numberComesFromTheTelOrSipIdentity() {
		// A tel URI and a sip URI marked user=phone give the full number with its plus sign. A sip
		// URI with a name as user part gives the empty string, and so does a map with no identity
		// at all.
		assertEquals("+31612345678", withIdentity("tel:+31612345678").getCountryCode());
		assertEquals("+31612345678", withIdentity("sip:+31612345678@ims.example.org;user=phone").getCountryCode());
		assertEquals("", withIdentity("sip:alice@ims.example.org").getCountryCode());
		assertEquals("", new ImsConfiguration(Collections.<String, String>emptyMap()).getCountryCode());
	}

	@Test
	public void missingFormatsFallBackToTheDefaults() {
		// The operator and the defaults are set up first, so the empty map below resolves against
		// known fallbacks.
		ImsConfiguration.initOperator();
		ImsConfiguration.initDefaults();
		ImsConfiguration config = new ImsConfiguration(Collections.<String, String>emptyMap());
		assertEquals(UriFormat.SipURI, config.getUriFormat());
		assertEquals(TransportRtp.RTP, config.getTransportRtp());

		Map<String, String> parameters = new HashMap<String, String>();
		// The value "SRTP" under the psRTMedia key turns into TransportRtp.SecureRTP and overrides
		// the RTP default.
		parameters.put("APPLICATION/OTHER/transportProto/psRTMedia", "SRTP");
		assertEquals(TransportRtp.SecureRTP, new ImsConfiguration(parameters).getTransportRtp());
	}
}
