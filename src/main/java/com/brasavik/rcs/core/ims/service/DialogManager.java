/*
 * Holds what one dialog's requests share beyond their path: the remote tag and the last digest
 * challenge. processResponse reads each response, keeping a 401 or 407 challenge or the To tag of
 * the first 101 to 299 answer. prepareRequest then writes that tag into To and adds an RFC 2617
 * Digest answer built by buildAuthorization from the user profile of the core. Both run under the
 * object's lock, so responses and new requests from different threads see one consistent state.
 */
package com.brasavik.rcs.core.ims.service;

import com.brasavik.rcs.core.ims.ImsCore;
import com.brasavik.rcs.core.ims.network.sip.SipUtils;
import com.brasavik.rcs.core.ims.protocol.sip.SipRequest;
import com.brasavik.rcs.core.ims.protocol.sip.SipResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

/**
 * The state that the requests of one dialog share beyond the dialog path: the tag of the remote
 * side, and the last digest challenge, which every later request answers (RFC 2617).
 */
public class DialogManager {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final ImsCore core;

	private String remoteTag;

	private Map<String, String> challenge;

	/**
	 * True when the challenge came in Proxy-Authenticate, which selects Proxy-Authorization over
	 * Authorization for the answer.
	 */
	private boolean proxyChallenge;

	/**
	 * Counts the answers to the current nonce. A new challenge resets it.
	 */
	private int nonceCount;

	public DialogManager(ImsCore core) {
		this.core = core;
	}

	public final synchronized void setRemoteTag(String remoteTag) {
		this.remoteTag = remoteTag;
	}

	/**
	 * Keeps the challenge of a 401 or 407, and the remote tag of a response that makes a dialog.
	 */
	public final synchronized void processResponse(SipResponse response) {
		int code = response.getStatusCode();
		if (code == 401 || code == 407) {
			proxyChallenge = response.getHeader("Proxy-Authenticate") != null;
			challenge = SipUtils.parseAuthenticate(response.getAuthenticateHeader());
			nonceCount = 0;
		} else if (code > 100 && code < 300 && remoteTag == null) {
			remoteTag = getTag(response.getHeader("To"));
		}
	}

	/**
	 * Writes the remote tag into To and answers the last challenge, if any.
	 */
	public final synchronized void prepareRequest(SipRequest request) {
		String to = request.getHeader("To");
		// An existing tag in To is left alone.
		if (remoteTag != null && to != null && getTag(to) == null) {
			request.setHeader("To", to + ";tag=" + remoteTag);
		}
		// A challenge without a nonce adds no authorization header.
		if (challenge != null && challenge.get("nonce") != null) {
			request.setHeader(proxyChallenge ? "Proxy-Authorization" : "Authorization",
					buildAuthorization(request.getMethod(), request.getStackMessage().getRequestUri()));
		}
	}

	private String buildAuthorization(String method, String uri) {
		String user = core.getUserProfile().getPrivateId();
		String password = core.getUserProfile().getPassword();
		String realm = challenge.get("realm") == null ? "" : challenge.get("realm");
		String nonce = challenge.get("nonce");
		String qop = challenge.get("qop");
		// HA1 is the MD5 of "user:realm:password". A missing realm or password counts as an empty
		// string.
		String ha1 = md5(user + ":" + realm + ":" + (password == null ? "" : password));
		String ha2 = md5(method + ":" + uri);
		StringBuilder auth = new StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", algorithm=MD5");
		String response;
		// Any qop containing "auth", including a list such as "auth,auth-int", is answered as
		// qop=auth.
		if (qop != null && qop.contains("auth")) {
			// Eight lowercase hex digits, so the first answer to a nonce sends nc=00000001.
			String nc = String.format("%08x", ++nonceCount);
			String cnonce = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
			// With qop the response is MD5(HA1:nonce:nc:cnonce:auth:HA2). Without it, it is
			// MD5(HA1:nonce:HA2).
			response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
			auth.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		} else {
			response = md5(ha1 + ":" + nonce + ":" + ha2);
		}
		auth.append(", response=\"").append(response).append('"');
		if (challenge.get("opaque") != null) {
			auth.append(", opaque=\"").append(challenge.get("opaque")).append('"');
		}
		return auth.toString();
	}

	/**
	 * @return the tag parameter of a From or To value, or null
	 */
	public static String getTag(String addressValue) {
		if (addressValue == null) {
			return null;
		}
		int gt = addressValue.lastIndexOf('>');
		// Only parameters after the last '>' are read, so a tag inside the URI is ignored.
		// "<sip:b@x>;tag=12" gives "12".
		String params = gt < 0 ? addressValue : addressValue.substring(gt + 1);
		for (String param : params.split(";")) {
			String p = param.trim();
			if (p.toLowerCase().startsWith("tag=")) {
				return p.substring(4);
			}
		}
		return null;
	}

	/**
	 * Returns 32 lowercase hex digits. MD5 is an algorithm every Java platform must provide, so
	 * the catch only wraps the checked exception.
	 */
	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
