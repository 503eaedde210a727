/*
 * Reads and writes one presence-rules document for the configured user over XCAP. Both operations
 * resolve the document URI from the identity, the username and the current document name. A
 * subclass that calls setDocumentName before fetching or storing therefore sends both operations
 * to another document. Fetch passes the caller's etag through and parses the body only on a 200
 * reply. Store sends the whole document as a PUT with a null etag.
 */
package com.brivavex.rcs.core.ims.protocol.xcap.presrules2;

import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequest;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequestBuilder;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapResponse;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapUri;
import com.brivavex.rcs.core.ims.protocol.xcap.xcaperror.XcapError;
import com.brivavex.rcs.core.ims.xml.policy.RuleSet;
import com.brivavex.rcs.core.ims.xml.presrules.PresRulesCodec;
import com.brasavik.rcs.core.RcsConfiguration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class PresRulesClient extends XcapRequestBuilder
{
	private String mDocumentName = "pres-rules";

	public PresRulesClient(RcsConfiguration rcsConfig, String applicationUsage)
	{
		super(rcsConfig, applicationUsage);
	}

	protected final void setDocumentName(String documentName)
	{
		mDocumentName = documentName;
	}

	public final XcapResponse<RuleSet> fetchRules(String etag) throws IOException
	{
		XcapUri docRequest = newRequest(getIdentity(), getUsername(), mDocumentName);
		XcapResponse response = getClient().get(new XcapRequest(getUsername(), docRequest, etag));

		// Any other status comes back with no parsed body, so callers must check the status before
		// reading the body.
		if (response.getStatusCode() == 200)
		{
			response.setBody(PresRulesCodec.parse(new StringReader(response.getContent())));
		}

		return response;
	}

	public final XcapResponse<XcapError> storeRules(RuleSet ruleSet) throws IOException
	{
		XcapUri docRequest = newRequest(getIdentity(), getUsername(), mDocumentName);

		StringWriter writer = new StringWriter();
		PresRulesCodec.serialize(ruleSet, writer);

		return getClient().put(new XcapRequest(getUsername(), docRequest, null, "application/auth-policy+xml", writer.toString()));
	}
}
