/*
 * Checks that a self-signed certificate built from a fresh key pair is valid now and verifies
 * against its own public key. It then checks that the key store holding it can be saved to bytes
 * and loaded back with an equal certificate and a well-formed fingerprint, and that loading from
 * null or from bytes that are not a key store gives null instead of an exception.
 */
package com.brivavex.rcs.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class SecurityUtilsTest {

	@Test
	public void selfSignedKeyStoreSurvivesSaveAndLoad() throws Exception {
		String dn = "C=US, ST=California, L=California, O=Acme, OU=Acme, CN=Acme";
		KeyPair keyPair = SecurityUtils.generateKeyPair();
		X509Certificate cert = (X509Certificate) SecurityUtils.generateCertificate(dn, dn, keyPair);
		cert.checkValidity();
		// Verifying with the pair's own public key shows the certificate was signed by the private
		// half of that pair.
		cert.verify(keyPair.getPublic());
		assertEquals(cert.getIssuerX500Principal(), cert.getSubjectX500Principal());
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Acme"));

		KeyStore keyStore = SecurityUtils.createKeyStore(new Certificate[] { cert }, keyPair.getPrivate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SecurityUtils.saveKeyStore(keyStore, out);
		KeyStore loaded = SecurityUtils.loadKeyStore(new ByteArrayInputStream(out.toByteArray()));
		Certificate reloaded = SecurityUtils.getCertificate(loaded);
		assertEquals(cert, reloaded);
		// The fingerprint is "SHA-1 " followed by 20 colon-separated uppercase hex bytes, which is
		// the 20-byte length of a SHA-1 digest.
		assertTrue(SecurityUtils.getFingerprint(reloaded).matches("SHA-1 [0-9A-F]{2}(:[0-9A-F]{2}){19}"));

		assertNull(SecurityUtils.loadKeyStore(null));
		assertNull(SecurityUtils.loadKeyStore(new ByteArrayInputStream("not a key store".getBytes())));
	}
}
