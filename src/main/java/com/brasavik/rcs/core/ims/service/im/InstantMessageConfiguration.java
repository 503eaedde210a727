/*
 * Reads chat and file transfer settings on demand from a flat map of provisioning parameters, each
 * key being the IM prefix plus a parameter name. Nothing is cached, so every getter sees the map
 * as it is at the time of the call. A missing or unreadable value falls back to a fixed default
 * instead of throwing.
 */
package com.brasavik.rcs.core.ims.service.im;

import java.io.Serializable;
import java.util.Map;

/**
 * Chat and file transfer settings (the IM characteristic of the RCS configuration), read from the
 * document's parameters by path
 */
public class InstantMessageConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Default mechanism of file transfer (ftDefaultMech)
	 */
	public enum FileTransferMechanism {
		MSRP, HTTP
	}

	/**
	 * Path prefix that every key below is looked up under, e.g. APPLICATION/IM/ftWarnSize.
	 */
	private static final String IM = "APPLICATION/IM/";

	private final Map<String, String> parameters;

	/**
	 * @param parameters The document's parameters by path, as RcsConfiguration keeps them
	 */
	public InstantMessageConfiguration(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return Largest file that may be transferred, in bytes (MaxSizeFileTr is in KB); 0 for no
	 *         limit
	 */
	public int g() {
		return kilobytes("MaxSizeFileTr");
	}

	/**
	 * @return File size above which the user is warned before a transfer, in bytes (ftWarnSize is
	 *         in KB); 0 for no warning
	 */
	public int getFileTransferWarnSize() {
		return kilobytes("ftWarnSize");
	}

	/**
	 * Shared by the size getters: a missing or non-numeric value gives 0, otherwise the trimmed
	 * number times 1024, e.g. "2048" gives 2097152 bytes.
	 */
	private int kilobytes(String name) {
		String value = parameters.get(IM + name);
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim()) * 1024;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return true when a thumbnail may be sent with a file (ftThumb)
	 */
	public boolean q() {
		// Only the exact string "1" enables it; "true" or " 1" do not.
		return "1".equals(parameters.get(IM + "ftThumb"));
	}

	/**
	 * @return true when file transfer over HTTP is possible, i.e. a content server is provisioned
	 */
	public boolean s() {
		String url = t();
		return url != null && url.trim().length() > 0;
	}

	/**
	 * @return URL of the HTTP content server for file transfer (ftHTTPCSURI)
	 */
	public String t() {
		return parameters.get(IM + "ftHTTPCSURI");
	}

	public String getFtUrl() {
		return t();
	}

	/**
	 * @return URI of the conference factory that group chats are started at (conf-fcty-uri)
	 */
	public String getConferenceFactoryUri() {
		return parameters.get(IM + "conf-fcty-uri");
	}

	/**
	 * @return Seconds a sent one-to-one message waits for its delivery report before it counts as
	 *         undelivered (DeliveryReportTimeout); 300 when not provisioned
	 */
	public int getDeliveryReportTimeout() {
		// Unlike the size values this one is used as is, and an unreadable value falls back to the
		// same 300 seconds as a missing one.
		String value = parameters.get(IM + "DeliveryReportTimeout");
		if (value == null) {
			return 300;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 300;
		}
	}

	public FileTransferMechanism w() {
		// HTTP only when the value matches ignoring case; a missing or any other value selects
		// MSRP.
		return "HTTP".equalsIgnoreCase(parameters.get(IM + "ftDefaultMech")) ? FileTransferMechanism.HTTP
				: FileTransferMechanism.MSRP;
	}
}
