/*
 * Builds and stores the RSA key pair and self-signed certificate for MSRP over TLS, and derives
 * the fingerprint that goes into SDP. All key store methods share one alias and one password, so
 * loadKeyStore accepts only a store laid out as createKeyStore builds it. generateCertificate
 * hand-encodes the certificate in DER. tlv puts a tag and length in front of a value, and
 * sequence, integer, oid, utcTime and name build on it. The platform's X.509 factory then parses
 * the result.
 */
package com.brivavex.rcs.core.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The key store, key pair and self-signed certificate that secure MSRP over TLS (RFC 4975,
 * RFC 4572).
 */
public final class SecurityUtils {

	private static final String ALIAS = "msrp";

	private static final char[] PASSWORD = "msrp".toCharArray();

	private static final long DAY = 24L * 3600 * 1000;

	private SecurityUtils() {
	}

	/**
	 * @return the key store read from the stream, or null when there is no stream or it does
	 *         not hold a key store
	 */
	public static KeyStore loadKeyStore(InputStream in) {
		if (in == null) {
			return null;
		}
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(in, PASSWORD);
			// A store that loads but lacks the alias gives null, and so does any load failure.
			return keyStore.containsAlias(ALIAS) ? keyStore : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the key store; with no stream nothing is written.
	 *
	 * @throws IllegalStateException when the store can't be written
	 */
	public static void saveKeyStore(KeyStore keyStore, OutputStream out) {
		if (out == null) {
			return;
		}
		try {
			keyStore.store(out, PASSWORD);
		} catch (Exception e) {
			throw new IllegalStateException("Can't save key store", e);
		}
	}

	/**
	 * @return a key store holding the key and its certificate chain
	 */
	public static KeyStore createKeyStore(Certificate[] chain, PrivateKey key) {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream initialises an empty store; setKeyEntry would fail on an
			// uninitialised one.
			keyStore.load(null, PASSWORD);
			keyStore.setKeyEntry(ALIAS, key, PASSWORD, chain);
			return keyStore;
		} catch (Exception e) {
			throw new IllegalStateException("Can't create key store", e);
		}
	}

	public static Certificate getCertificate(KeyStore keyStore) {
		try {
			return keyStore.getCertificate(ALIAS);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the fingerprint as SDP writes it (RFC 4572): "SHA-1 " and the hash of the DER
	 *         certificate in upper-case hex pairs separated by ':'
	 */
	public static String getFingerprint(Certificate certificate) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
			StringBuilder sb = new StringBuilder("SHA-1 ");
			for (int i = 0; i < hash.length; i++) {
				// %02X prints a negative byte as its unsigned value, so every byte gives two
				// digits. The 20-byte SHA-1 hash gives 20 pairs, 59 characters after the prefix.
				sb.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", hash[i]));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static KeyPair generateKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048, new SecureRandom());
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An X.509 v3 certificate for the public key, signed with SHA256withRSA by the private key,
	 * valid from a day ago for ten years.
	 *
	 * @param issuer a distinguished name such as "C=US, O=Acme, CN=Acme" (C, ST, L, O, OU, CN)
	 */
	public static Certificate generateCertificate(String issuer, String subject, KeyPair keyPair) {
		try {
			// The same algorithm identifier goes inside the signed part and beside the signature,
			// and the two have to agree.
			byte[] algorithm = sequence(oid("1.2.840.113549.1.1.11"), new byte[] { 0x05, 0x00 });
			long now = System.currentTimeMillis();
			// Version 2 in the explicit [0] tag marks an X.509 v3 certificate. The serial is a
			// random non-negative number below 2^63, so its DER integer is never negative.
			byte[] tbs = sequence(
					tlv(0xA0, integer(BigInteger.valueOf(2))),
					integer(new BigInteger(63, new SecureRandom())),
					algorithm,
					name(issuer),
					sequence(utcTime(now - DAY), utcTime(now + 3650 * DAY)),
					name(subject),
					keyPair.getPublic().getEncoded());
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(keyPair.getPrivate());
			signature.update(tbs);
			byte[] signed = signature.sign();
			// A BIT STRING starts with the count of unused bits, here zero, so the signature is
			// copied in one byte along.
			byte[] bits = new byte[signed.length + 1];
			System.arraycopy(signed, 0, bits, 1, signed.length);
			byte[] der = sequence(tbs, algorithm, tlv(0x03, bits));
			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Can't create certificate", e);
		}
	}

	private static byte[] name(String dn) {
		String[][] types = { { "C", "2.5.4.6" }, { "ST", "2.5.4.8" }, { "L", "2.5.4.7" }, { "O", "2.5.4.10" },
				{ "OU", "2.5.4.11" }, { "CN", "2.5.4.3" } };
		ByteArrayOutputStream rdns = new ByteArrayOutputStream();
		// Each part needs an '=' and becomes its own single-attribute SET, in the order written,
		// and parts whose type is not in the table are dropped. For example "C=US, CN=Bob" gives
		// two SETs, with the country as PrintableString.
		for (String part : dn.split(",")) {
			int eq = part.indexOf('=');
			String key = part.substring(0, eq).trim();
			String value = part.substring(eq + 1).trim();
			for (String[] type : types) {
				if (type[0].equalsIgnoreCase(key)) {
					// Country codes are PrintableString, the other names UTF8String
					int tag = key.equalsIgnoreCase("C") ? 0x13 : 0x0C;
					byte[] atv = sequence(oid(type[1]), tlv(tag, value.getBytes(StandardCharsets.UTF_8)));
					byte[] set = tlv(0x31, atv);
					rdns.write(set, 0, set.length);
				}
			}
		}
		return tlv(0x30, rdns.toByteArray());
	}

	private static byte[] utcTime(long millis) {
		// UTCTime keeps a two-digit year and is written in UTC whatever the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return tlv(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] integer(BigInteger value) {
		return tlv(0x02, value.toByteArray());
	}

	private static byte[] oid(String dotted) {
		String[] arcs = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
		for (int i = 2; i < arcs.length; i++) {
			long arc = Long.parseLong(arcs[i]);
			// Each further arc is written in base 128, high groups first, with the top bit set on
			// all but the last byte. For 200 the highest bit is 7, so s starts at 7 and the output
			// is 0x81, 0x48. An arc of 0 writes a single 0.
			int shift = 63 - Long.numberOfLeadingZeros(arc | 1);
			for (int s = shift / 7 * 7; s > 0; s -= 7) {
				out.write((int) ((arc >> s) & 0x7F) | 0x80);
			}
			out.write((int) (arc & 0x7F));
		}
		return tlv(0x06, out.toByteArray());
	}

	private static byte[] sequence(byte[]... items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] item : items) {
			out.write(item, 0, item.length);
		}
		return tlv(0x30, out.toByteArray());
	}

	private static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = value.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			// In the long form, the first byte holds 0x80 plus the count of length bytes. For 300,
			// nine bits need two bytes, giving 0x82, 0x01, 0x2C; out.write keeps only the low
			// eight bits of each shift.
			int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				out.write(length >> (8 * i));
			}
		}
		out.write(value, 0, length);
		return out.toByteArray();
	}
}
