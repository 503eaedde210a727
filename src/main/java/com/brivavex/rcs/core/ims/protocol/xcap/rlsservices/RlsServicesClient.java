/*
 * Fetches and stores the user's rls-services XCAP document named index. A fetch parses the reply
 * into an RlsServicesDocument. A store serializes one back for a full-document PUT with a null
 * etag. A fetch whose status is not 200 returns the response unparsed.
 */
package com.brivavex.rcs.core.ims.protocol.xcap.rlsservices;

import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequest;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequestBuilder;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapResponse;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapUri;
import com.brivavex.rcs.core.ims.protocol.xcap.xcaperror.XcapError;
import com.brivavex.rcs.core.ims.xml.rls.RlsServicesDocument;
import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public final class RlsServicesClient extends XcapRequestBuilder
{
	public RlsServicesClient(RcsConfiguration rcsConfig)
	{
		super(rcsConfig, "rls-services");
	}

	public final XcapResponse<RlsServicesDocument> fetchServices(String etag) throws IOException
	{
		XcapUri docRequest = newRequest(getIdentity(), getUsername(), "index");
		XcapResponse response = getClient().get(new XcapRequest(getUsername(), docRequest, etag));

		if (response.getStatusCode() == 200)
		{
			// A 200 reply with an empty body is rewritten as 404 with no body, so callers handle
			// it the same way as an absent document.
			if (StringUtils.isEmpty(response.getContent()))
			{
				response.setStatusCode(404);
				response.setBody(null);
			}
			else
			{
				response.setBody(RlsServicesDocument.parse(new StringReader(response.getContent())));
			}
		}
		return response;
	}

	public final XcapResponse<XcapError> storeServices(RlsServicesDocument rlsServices) throws IOException
	{
		XcapUri docRequest = newRequest(getIdentity(), getUsername(), "index");

		StringWriter writer = new StringWriter();
		RlsServicesDocument.serialize(writer, rlsServices);

		return getClient().put(new XcapRequest(getUsername(), docRequest, null, "application/rls-services+xml", writer.toString()));
	}
}
