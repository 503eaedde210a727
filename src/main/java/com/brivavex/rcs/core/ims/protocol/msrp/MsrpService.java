/*
 * Loads or creates the key store, certificate and fingerprint used for secure MSRP, and only lets
 * the service start once all three exist. On start, initKeyStore reads the key store from the file
 * "msrp.bks" through SecurityUtils. If that yields null, it generates a new key pair and
 * certificate and saves them back to the same file. It then derives the certificate and its
 * fingerprint from the store. If any of the three values is still null, the service stops itself
 * instead of starting. Stop clears all three, and the getters refuse access while the service is
 * not started.
 */
package com.brivavex.rcs.core.ims.protocol.msrp;

import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.security.SecurityUtils;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.logging.Logger;
import com.brasavik.rcs.platform.file.FileFactory;
import com.brasavik.rcs.core.ims.ImsModule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class MsrpService extends ImsService {

	private static final Logger LOG = Logger.forClass(MsrpService.class.getName());

	private KeyStore keyStore;

	private Certificate certificate;

	private String fingerprint;

	public MsrpService(ImsModule config) {
		super(config);
	}

	/**
	 * Throws IllegalStateException unless the service is started, so callers never see a store
	 * that stop has already cleared.
	 */
	public final KeyStore getKeyStore() {
		if (isStarted()) {
			return keyStore;
		} else {
			throw new IllegalStateException("MSRP service not started");
		}
	}

	public final String getFingerprint() {
		if (isStarted()) {
			return fingerprint;
		} else {
			throw new IllegalStateException("MSRP service not started");
		}
	}

	@Override
	protected final void start() {
		LOG.debug();
		try {
			// Failures during setup are logged here and not propagated; the null check below alone
			// decides whether the service comes up.
			initKeyStore();
		} catch (Exception e) {
			LOG.logError("Error while initializing the MSRPS setup", e);
		}
		// Any one missing value is enough to stop with TerminationReason.UNKNOWN and return before
		// super.start, so isStarted stays false for the getters.
		if (keyStore == null || certificate == null || fingerprint == null) {
			LOG.error("Error while initializing the MSRPS setup. Will stop service");
			stopService(TerminationReason.UNKNOWN);
			return;
		}
		super.start();
	}

	@Override
	protected final void stop(TerminationReason reason) {
		// Clearing before super.stop means the next start rebuilds everything from the key store
		// file.
		certificate = null;
		fingerprint = null;
		keyStore = null;
		super.stop(reason);
	}

	private void initKeyStore() {
		KeyStore ks = null;
		InputStream in = FileFactory.getFactory().openFileInputStream("msrp.bks");
		try {
			ks = SecurityUtils.loadKeyStore(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LOG.logError("Error while closing file", e);
					return;
				}
			}
		}
		// A null store from loadKeyStore triggers generation, and the result is written to the
		// same file so later starts load it instead of generating a new identity.
		if (ks == null) {
			ks = createSelfSignedKeyStore();
			OutputStream out = FileFactory.getFactory().openFileOutputStream("msrp.bks");
			try {
				SecurityUtils.saveKeyStore(ks, out);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						LOG.logError("Error while closing file", e);
						return;
					}
				}
			}
		}
		keyStore = ks;
		certificate = SecurityUtils.getCertificate(keyStore);
		fingerprint = SecurityUtils.getFingerprint(certificate);
		String logMessage = "Using fingerprint for MSRPS: " + fingerprint;
		LOG.debug();
	}

	private static KeyStore createSelfSignedKeyStore() {
		LOG.debug();
		KeyPair keyPair = SecurityUtils.generateKeyPair();
		// Issuer and subject are given the same distinguished name, and the certificate is built
		// for the freshly generated key pair.
		X509Certificate cert = (X509Certificate) SecurityUtils.generateCertificate("C=US, ST=California, L=California, O=Acme, OU=Acme, CN=Acme", "C=US, ST=California, L=California, O=Acme, OU=Acme, CN=Acme", keyPair);
		String logMessage = "Done - issuer: " + cert.getIssuerDN() + " subject: " + cert.getSubjectDN();
		LOG.debug();
		// The store holds the private key with a one-element chain made of this certificate.
		return SecurityUtils.createKeyStore(new Certificate[] { cert }, keyPair.getPrivate());
	}
}
