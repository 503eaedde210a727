package com.brivavex.rcs.core.ims.protocol.xcap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Class for parsing a XCAP URI into its components and building a XCAP URI
 * given its components.<br>
 *<pre>
 * SYNTAX: &lt;XCAP-root&gt;/&lt;application-usage-id&gt;/[&lt;auid-specific-nodeselection-part&gt;]
 *	XCAP-root = &lt;scheme&gt;&lt;host&gt;:&lt;port&gt;/&lt;auid-prefix&gt;
 *</pre>
 */
public final class XcapUri {

	/**
	 * Fields left null here are omitted by buildUri, except auid, tree and documentName, which are
	 * always appended.
	 */
	private String prefix = null;
	private String tree = null;
	private String auid = null;
	private String user = null;
	private String documentName = "index";
	private String selector;
	private String scheme = "http";
	private String host = null;
	/**
	 * Port 80 and -1 are both treated as "no explicit port" when the URI is rebuilt.
	 */
	private int port = 80;
	private String folder = null;

	/**
	 * Constructor from a full XCAP uri
	 *
	 * @param uri XCAP URI
	 * @see #toString()
	 */
	public XcapUri(String uri) {
		super();
		parse(uri);
	}

	/**
	 * Constructor from XCAP URI components
	 *
	 * @param scheme Network scheme
	 * @param host Server host
	 * @param port Server port
	 * @param prefix Prefix path
	 * @param auid auid
	 * @param terminalName Document tree, "users" or "global"
	 * @param username User the document belongs to
	 * @param folder Folder of the document
	 * @param documentName name part of the document URI
	 * @param selector remaining part of the document URI
	 */
	public XcapUri(String scheme, String host, int port, String prefix, String auid, String terminalName, String username, String folder, String documentName, String selector) {
		super();
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		setPrefix(prefix);
		this.auid = auid;
		setTree(terminalName);
		this.user = username;
		setFolder(folder);
		this.documentName = documentName;
		setSelector(selector);
	}

	/**
	 * Constructor parsing an empty http URI
	 */
	public XcapUri() {
		this("http:///");
	}

	private void setAuid(String auid) {
		if (auid == null) {
			throw new IllegalArgumentException("AUID MUST NOT be null!");
		}
		this.auid = auid;
	}

	/**
	 * @return the user this document is for. null if this document is global.
	 */
	public final String getUser() {
		return user;
	}

	private void setUser(String name) {
		this.user = name;
	}

	/**
	 * @param documentName The document name
	 */
	private void setDocumentName(String documentName) {
		this.documentName = documentName;
		if (this.documentName != null) {
			this.documentName = stripLeadingSlash(documentName);
		}
	}

	/**
	 * @param prefix the auid prefix
	 */
	private void setPrefix(String prefix) {
		this.prefix = prefix;
		if (this.prefix != null) {
			this.prefix = stripLeadingSlash(prefix);
		}
	}

	/**
	 * @param tree Document tree
	 */
	private void setTree(String tree) {
		// Only the two XCAP tree names are accepted; null also fails this check.
		if (!"users".equals(tree) && !"global".equals(tree)) {
			throw new IllegalArgumentException("tree MUST not be null and MUST be equal to \"users\" or \"global\"!");
		}

		this.tree = tree;
	}

	/**
	 * @param selector the auid specific document selector
	 */
	private void setSelector(String selector) {
		this.selector = selector;
		if (this.selector != null) {
			this.selector = stripLeadingSlash(selector);
		}
	}

	/**
	 * @return the URI
	 * @see #buildUri
	 */
	@Override
	public final String toString() {
		String uri;
		try {
			// Returns the decoded form of buildUri, so percent-escaped user and document names
			// show in plain text. If UTF-8 were unavailable, the encoded form is returned instead.
			uri = URLDecoder.decode(buildUri(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			uri = buildUri();
		}

		return uri;
	}

	/**
	 * @return the URI
	 */
	public final String buildUri() {
		StringBuffer buff = new StringBuffer();
		if (this.host != null) {
			buff.append(this.scheme);
			buff.append("://");
			buff.append(this.host);

			if (this.port != 80 && this.port != -1) {
				buff.append(":");
				buff.append(this.port);
			}
		}

		if (this.prefix != null) {
			buff.append("/");
			buff.append(this.prefix);
		}

		buff.append("/");
		buff.append(this.auid);
		buff.append("/");
		buff.append(this.tree);

		// The user segment is written only for the "users" tree. It is URL-encoded, so a SIP URI
		// such as "sip:a@b" becomes "sip%3Aa%40b".
		if ("users".equals(tree)) {
			buff.append("/");
			try {
				buff.append(URLEncoder.encode(this.user, "utf-8"));
			} catch (UnsupportedEncodingException e1) {
			}
		}
		if (folder != null) {
			buff.append("/");
			buff.append(this.folder);
		}
		buff.append("/");
		try {
			buff.append(URLEncoder.encode(this.documentName, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}

		// "~~" separates the document path from the node selector, as in XCAP node selection.
		if (this.selector != null) {
			buff.append("/~~/");
			buff.append(this.selector);
		}

		return buff.toString();
	}

	/**
	 * @param path the auid relative path for the document
	 */
	private void setFolder(String path) {
		this.folder = path;
		if (this.folder != null) {
			this.folder = stripLeadingSlash(this.folder);
		}
	}

	/**
	 * Tokens are gathered until a tree name appears. The token just before it is the auid, earlier
	 * tokens form the prefix, and the following tokens give the user, folder and document name.
	 */
	private void parse(String uri) {
		StringTokenizer parser = new StringTokenizer(uri, "/");
		LinkedList<String> buffer = new LinkedList<String>();
		StringBuffer temp = new StringBuffer();
		while (parser.hasMoreElements()) {
			String token = parser.nextToken();
			if ("http:".equals(token) || "https:".equals(token)) {
				// Drops the trailing colon, so "https:" becomes "https".
				scheme = token.substring(0, (token.length() - 1));

				if (!parser.hasMoreTokens()) {
					return;
				}
				host = parser.nextToken();

				int breakIndex = host.indexOf(':');
				if (breakIndex >= 0) {
					// A non-numeric port after the colon throws NumberFormatException.
					port = Integer.parseInt(host.substring(breakIndex + 1));
					host = host.substring(0, breakIndex);
				}
			} else if ("~~".equals(token)) {
				for (String s : buffer) {
					temp.append("/");
					temp.append(s);
				}
				if (documentName == null) {
					documentName = temp.toString();
				}

				temp.setLength(0);
				buffer.clear();
			} else if ("users".equals(token) || "global".equals(token)) {
				// Throws NoSuchElementException if the URI has no segment before the tree name.
				setAuid(buffer.removeLast());
				setTree(token);
				for (String s : buffer) {
					temp.append("/");
					temp.append(s);
				}

				setPrefix(temp.toString());
				temp.setLength(0);
				buffer.clear();

				if (token.equals("users")) {
					try {
						setUser(URLDecoder.decode(parser.nextToken(), "utf-8"));
					} catch (UnsupportedEncodingException e) {
					}
				}

				// Assumes at least one segment follows the user (or the tree for "global");
				// otherwise nextToken throws.
				String s = parser.nextToken();
				buffer.add(s);

				// Collects segments up to "~~" or the end of the URI. If "~~" is consumed here,
				// later tokens end up in the selector.
				while (parser.hasMoreTokens()) {
					s = parser.nextToken();
					if ("~~".equals(s)) {
						break;
					}
					buffer.addLast(s);
				}

				// Every segment but the last becomes the folder. Example: "a/b/doc" gives folder
				// "a/b" and document name "doc".
				if (buffer.size() > 1) {
					setFolder(joinSegments(buffer, buffer.size() - 1));
				}
				setDocumentName(buffer.removeLast());
			} else {
				buffer.addLast(token);
			}
		}

		if (buffer.size() > 0) {
			// A lone leftover segment with no auid set is read as the auid; any other leftover
			// segments become the selector.
			if (buffer.size() == 1 && auid == null) {
				auid = buffer.getFirst();
			} else {
				for (String s : buffer) {
					temp.append("/");
					temp.append(s);
				}

				setSelector(temp.toString());
			}
		}
	}

	/**
	 * Removes the first size elements from segments, so the caller's list is left with only the
	 * remaining ones.
	 */
	private static String joinSegments(final LinkedList<String> segments, final int size) {
		StringBuffer segmentsPath = new StringBuffer();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				segmentsPath.append("/");
			}
			segmentsPath.append(segments.removeFirst());
		}

		return segmentsPath.toString();
	}

	private static String stripLeadingSlash(String input) {
		String result = input;
		if (input.startsWith("/")) {
			result = input.substring(1);
		}
		return result;
	}

}
