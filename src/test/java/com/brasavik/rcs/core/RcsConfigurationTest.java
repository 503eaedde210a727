/*
 * Tests RcsConfiguration. A full configuration must survive Java serialization with its applied
 * state, token and domain intact. Version and validity decide the type and whether the
 * configuration is current, valid, expired or open to updates, and disabling and re-enabling
 * switch those flags. A server message's two button flags decide whether it is mandatory, a notice
 * or a choice. document() and full() build the flat parameter maps the constructor reads.
 */
package com.brasavik.rcs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brasavik.rcs.core.RcsConfiguration.ConfigState;
import com.brasavik.rcs.core.RcsConfiguration.ConfigType;
import com.brasavik.rcs.core.ims.ImsConfiguration.UriFormat;
import com.brasavik.rcs.core.ims.service.im.InstantMessageConfiguration.FileTransferMechanism;
import com.brivavex.rcs.core.ims.ServicesConfiguration.GeoLocationPullAuth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RcsConfigurationTest {

	private static Map<String, String> document(String... pairs) {
		Map<String, String> parameters = new HashMap<String, String>();
		// Reads keys and values two at a time. An odd count throws ArrayIndexOutOfBoundsException,
		// and a repeated key keeps its last value.
		for (int i = 0; i < pairs.length; i += 2) {
			parameters.put(pairs[i], pairs[i + 1]);
		}
		return parameters;
	}

	/**
	 * Only the validity varies, so a test can build an expired configuration with 0 or a lasting
	 * one with 3600.
	 */
	private static Map<String, String> full(String validity) {
		return document("VERS/version", "3", "VERS/validity", validity,
				"APPLICATION/Home_network_domain_name", "ims.example.org",
				"APPLICATION/Ext/NatUrlFmt", "0",
				"APPLICATION/SERVICES/rcsIPVoiceCallAuth", "0",
				"APPLICATION/SERVICES/rcsIPVideoCallAuth", "15",
				"APPLICATION/IM/MaxSizeFileTr", "2",
				"APPLICATION/IM/ftDefaultMech", "HTTP",
				"MSG/title", "Terms", "MSG/Accept_btn", "1", "MSG/Reject_btn", "0");
	}

	@Test
	public void storedConfigurationReadsBackWithItsState() throws Exception {
		RcsConfiguration config = new RcsConfiguration(full("3600"));
		config.markApplied();
		config.setToken("token-1", 600);
		config.getDomainProfile().setDomain("home.example.org");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// ObjectOutputStream throws NotSerializableException unless the configuration and
		// everything it holds are serializable, so the round trip covers every state read back
		// below.
		out.writeObject(config);
		out.close();
		RcsConfiguration read = (RcsConfiguration) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(ConfigState.APPLIED, read.getState());
		assertEquals(ConfigType.FULL, read.getType());
		assertEquals(3, read.getVersion());
		assertTrue(read.isValid());
		assertFalse(read.isCurrent());
		assertTrue(read.usesToken());
		assertEquals("token-1", read.getTokenHolder().getValue());
		assertEquals("home.example.org", read.getDomainProfile().getDomain());
		// Accept_btn 1 with Reject_btn 0 in full() must read as mandatory, the same combination
		// ServerMessage(t, m, true, false) checks in the last test.
		assertTrue(read.getServerMessage().isMandatory());
		// Expected from NatUrlFmt 0, just as the voice and video checks follow from call auth
		// values 0 and 15.
		assertEquals(UriFormat.TelURI, read.getImsConfig().getUriFormat());
		assertTrue(read.getServicesConfiguration().getVoiceCallService().isDisabled());
		assertFalse(read.A().getVideoCallService().isDisabled());
		assertEquals(GeoLocationPullAuth.DISABLED, read.A().getGeoLocationPullAuth());
		assertEquals(2048, read.r().g());
		assertEquals(FileTransferMechanism.HTTP, read.r().w());
	}

	@Test
	public void versionDecidesWhenToFetchAndWhetherUpdatesAreAllowed() {
		// An empty map gives a configuration that is current and open to updates but not valid.
		RcsConfiguration none = new RcsConfiguration(document());
		assertTrue(none.isCurrent());
		assertTrue(none.isUpdateAllowed());
		assertFalse(none.isValid());
		assertFalse(none.hasFallback());
		assertFalse(none.usesToken());

		RcsConfiguration expired = new RcsConfiguration(full("0"));
		expired.markApplied();
		// Validity 0 makes an applied configuration expired, yet it is still current.
		assertTrue(expired.isExpired());
		assertTrue(expired.isCurrent());

		// Version -1 gives the VERS type with no server message, updates refused and the service
		// disabled. Version 3 with only MSG/message gives VERSMSG.
		RcsConfiguration vers = new RcsConfiguration(document("VERS/version", "-1", "VERS/validity", "0"));
		assertEquals(ConfigType.VERS, vers.getType());
		assertNull(vers.getServerMessage());
		assertFalse(vers.isUpdateAllowed());
		assertFalse(vers.isEnabled());
		assertEquals(ConfigType.VERSMSG,
				new RcsConfiguration(document("VERS/version", "3", "MSG/message", "Hi")).getType());

		RcsConfiguration config = new RcsConfiguration(full("3600"));
		config.markApplied();
		// After invalidate the configuration stays current and reports a fallback.
		config.invalidate();
		assertFalse(config.isValid());
		assertTrue(config.isCurrent());
		assertTrue(config.hasFallback());
	}

	@Test
	public void toggleSwitchesOffAndBackOn() {
		RcsConfiguration config = new RcsConfiguration(full("3600"));
		config.markApplied();
		assertTrue(config.isEnabled());

		config.disable();
		// disable is paired with version -1 here, and enable alone restores all three flags
		// checked below.
		config.setVersion(-1);
		assertFalse(config.isEnabled());
		assertFalse(config.isUpdateAllowed());

		config.enable();
		assertTrue(config.isEnabled());
		assertTrue(config.isUpdateAllowed());
		assertTrue(config.isCurrent());
	}

	@Test
	public void serverMessageButtonsTellWhetherTheUserMustAnswer() {
		assertTrue(new RcsConfiguration.ServerMessage("t", "m", true, false).isMandatory());
		assertTrue(new RcsConfiguration.ServerMessage("t", "m", false, false).isNotify());
		RcsConfiguration.ServerMessage choice = new RcsConfiguration.ServerMessage("t", "m", true, true);
		// With both flags true, the message is neither mandatory nor a notice.
		assertFalse(choice.isMandatory() || choice.isNotify());
	}
}
