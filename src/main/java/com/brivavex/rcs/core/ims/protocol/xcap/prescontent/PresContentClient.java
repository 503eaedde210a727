package com.brivavex.rcs.core.ims.protocol.xcap.prescontent;

import android.util.Pair;

import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequest;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequestBuilder;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapResponse;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapUri;
import com.brivavex.rcs.core.ims.protocol.xcap.xcaperror.XcapError;
import com.brivavex.rcs.core.ims.xml.content.XmlDocument;
import com.brasavik.rcs.core.RcsConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Methods are synchronized, so only one content request runs at a time on a given instance.
 */
public final class PresContentClient extends XcapRequestBuilder {

	/**
	 * Constructor
	 * 
	 * @param config RCS configuration
	 */
	public PresContentClient(RcsConfiguration config) {
		super(config, "org.openmobilealliance.pres-content");
	}

	/**
	 * Upload a content
	 * 
	 * @param type the content path, optionally prefixed by a folder and a slash
	 * @param content XML content of the document to be uploaded
	 * @return the response
	 * @throws IOException if the request fails
	 */
	public final synchronized XcapResponse<XcapError> putContent(String type, XmlDocument content) throws IOException {
		XcapUri uri = buildUri(type);
		StringWriter writer = new StringWriter();
		XmlDocument.write(content, writer);
		String document = writer.toString();
		XcapRequest request = new XcapRequest(getUsername(), uri, null, "application/vnd.oma.pres-content+xml", document);
		XcapResponse<XcapError> response = getClient().put(request);

		// Stores the new ETag on the document only when the server created or updated it.
		if (response.getStatusCode() == 201 || response.getStatusCode() == 200) {
			// 201 SUCCESSFULLY CREATED
			// 200 SUCCESSFULLY UPDATED
			content.setEtag(response.getEtag());
		}
		return response;
	}

	/**
	 * Download a content
	 * 
	 * @param url the content URL
	 * @return the response
	 * @throws IOException if the request fails
	 */
	public final synchronized XcapResponse<XmlDocument> getContent(String url) throws IOException {
		// The URL is parsed only to find the owning user. The raw URL string is what gets sent in
		// the request.
		XcapUri uri = new XcapUri(url);
		XcapRequest request = new XcapRequest(uri.getUser(), url);
		XcapResponse response = getClient().get(request);
		// Only a 200 body is parsed; other statuses are returned with the body left unset.
		if (response.getStatusCode() == 200) {
			// 200 SUCCESSFULLY FETCHED
			response.setBody(XmlDocument.parse(new StringReader(response.getContent())));
		}
		return response;
	}

	/**
	 * Delete a content
	 * 
	 * @param type the content path, optionally prefixed by a folder and a slash
	 * @return the response
	 * @throws IOException if the request fails
	 */
	public final synchronized XcapResponse<XcapError> deleteContent(String type) throws IOException {
		XcapUri uri = buildUri(type);
		XcapRequest request = new XcapRequest(getUsername(), uri);
		return getClient().delete(request);
	}

	/**
	 * Build the URI from the type
	 * 
	 * @param type the content path, optionally prefixed by a folder and a slash
	 * @return XCAP URI
	 */
	private XcapUri buildUri(String type) {
		return buildDocumentUri(type);
	}

	/**
	 * Build the document URI from a type. The part before the first slash is used
	 * as folder, the rest as document name.
	 * 
	 * @param type type of the document to retrieve from the Xcap-Server
	 * @return the full document URI
	 */
	private XcapUri buildDocumentUri(String type) {
		// Same auid as the one passed to the constructor.
		String auid = "org.openmobilealliance.pres-content";
		String username = getUsername();

		Pair<String, String> splitResult = splitPath(type);
		return newRequest(auid, username, splitResult.first, splitResult.second);
	}

	/**
	 * Splits at the first slash only. Example: "icons/a/b.png" gives folder "icons" and name
	 * "a/b.png"; "avatar" gives a null folder and name "avatar".
	 */
	private static Pair<String, String> splitPath(String input) {
		String folder = null;
		String name = input;
		int slashIndex = input.indexOf('/');
		if (slashIndex >= 0) {
			folder = input.substring(0, slashIndex);
			name = input.substring(slashIndex + 1);
		}

		return new Pair<String, String>(folder, name);
	}

}
