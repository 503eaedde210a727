/*
 * Manages the user's resource-lists XCAP document named index. It can fetch all lists, replace the
 * whole document, and write or delete single list and entry nodes. Whole-document calls address
 * the document by name. Node calls build a selector with XcapPath and address it through
 * newNodeRequest. Node bodies come from a fresh XmlPull serializer whose default namespace is
 * resource-lists, and they are sent with the element content type. Node calls pass the caller's
 * etag along, while the whole-document store passes null.
 */
package com.brivavex.rcs.core.ims.protocol.xcap.resourcelists;

import com.brivavex.rcs.core.ims.protocol.xcap.XcapPath;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequest;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapRequestBuilder;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapResponse;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapUri;
import com.brivavex.rcs.core.ims.protocol.xcap.xcaperror.XcapError;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceList;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListEntry;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListsDocument;
import com.brasavik.rcs.core.RcsConfiguration;
import com.brasavik.rcs.logging.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ResourceListsClient extends XcapRequestBuilder
{
	private static final Logger log = Logger.forClass(ResourceListsClient.class.getCanonicalName());

	public ResourceListsClient(RcsConfiguration rcsConfig)
	{
		super(rcsConfig, "resource-lists");
	}

	public final XcapResponse<ResourceList[]> fetchLists(String etag) throws IOException
	{
		String message = "Get lists for etag " + etag;
		log.isActivated();

		XcapUri docRequest = newRequest(getIdentity(), getUsername(), "index");
		XcapResponse response = getClient().get(new XcapRequest(getUsername(), docRequest, etag));

		// Parsing is skipped when a 200 reply has a missing or empty body, so no body is set on
		// the response here.
		if (response.getStatusCode() == 200 && response.getContent() != null && response.getContent().length() != 0)
		{
			String content = response.getContent();
			ResourceListsDocument doc = ResourceListsDocument.parse(new StringReader(content));

			// The lists are copied into an array sized from the document's list count, in the
			// order getLists returns them.
			response.setBody(doc.getLists().toArray(new ResourceList[doc.getLists().size()]));
		}

		return response;
	}

	public final XcapResponse<XcapError> storeDocument(ResourceListsDocument document) throws IOException
	{
		String message = "Create document: " + document;
		log.isActivated();

		XcapUri docRequest = newRequest(getIdentity(), getUsername(), "index");

		StringWriter writer = new StringWriter();
		ResourceListsDocument.serialize(document, writer);

		return getClient().put(new XcapRequest(getUsername(), docRequest, null, "application/resource-lists+xml", writer.toString()));
	}

	public final XcapResponse<XcapError> storeList(ResourceList resourceList, String etag) throws IOException
	{
		String message = "Store list " + resourceList + ", etag " + etag;
		log.isActivated();

		XcapPath xcapPath = new XcapPath();
		xcapPath.addStep("resource-lists");
		// Selects, under the resource-lists root, the list element whose name attribute matches
		// this list's name, so the PUT targets only that node.
		xcapPath.addAttributeStep("list", "name", resourceList.getName());

		try
		{
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			StringWriter doc = new StringWriter();

			serializer.setOutput(doc);
			// Binding the empty prefix makes the resource-lists namespace the default, so the list
			// element is written without a prefix.
			serializer.setPrefix("", "urn:ietf:params:xml:ns:resource-lists");

			serializer.startTag("urn:ietf:params:xml:ns:resource-lists", "list");
			// The enclosing list tag is written here, so resourceList.serialize must write only
			// what belongs inside it.
			resourceList.serialize(serializer);
			serializer.endTag("urn:ietf:params:xml:ns:resource-lists", "list");

			// Flushing pushes any buffered output into the StringWriter before its text is read as
			// the request body.
			serializer.flush();

			XcapUri docRequest = newNodeRequest(getIdentity(), getUsername(), "index", xcapPath.toEncodedString());
			return getClient().put(new XcapRequest(getUsername(), docRequest, etag, XcapRequest.CONTENT_TYPE_ELEMENT, doc.toString()));
		}
		catch (XmlPullParserException e)
		{
			// Serializer creation or setup failures are rethrown as IOException, giving callers
			// one checked exception type; only the message is kept, not the cause.
			throw new IOException("Error while storing data: " + e.getMessage());
		}
	}

	public final XcapResponse<XcapError> addEntry(String listName, ResourceListEntry entry, String etag) throws IOException
	{
		String message = "Store entry " + entry + " in list " + listName + " with etag " + etag;
		log.isActivated();

		XcapPath xcapPath = new XcapPath();
		xcapPath.addStep("resource-lists");
		xcapPath.addAttributeStep("list", "name", listName);
		// The node is located by list name and then by the entry's uri attribute, so the entry's
		// uri both addresses the node and appears in its body.
		xcapPath.addAttributeStep("entry", "uri", entry.getUri());

		try
		{
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			StringWriter doc = new StringWriter();

			serializer.setOutput(doc);
			serializer.setPrefix("", "urn:ietf:params:xml:ns:resource-lists");

			serializer.startTag("urn:ietf:params:xml:ns:resource-lists", "entry");
			entry.serialize(serializer);
			serializer.endTag("urn:ietf:params:xml:ns:resource-lists", "entry");

			serializer.flush();

			XcapUri serviceRequest = newNodeRequest(getIdentity(), getUsername(), "index", xcapPath.toEncodedString());
			return getClient().put(new XcapRequest(getUsername(), serviceRequest, etag, XcapRequest.CONTENT_TYPE_ELEMENT, doc.toString()));
		}
		catch (XmlPullParserException e)
		{
			throw new IOException("Error while storing data: " + e.getMessage());
		}
	}

	public final XcapResponse<XcapError> removeEntry(String listName, ResourceListEntry entry, String etag) throws IOException
	{
		// Removal uses only the entry's uri; the rest of the entry is ignored.
		return deleteEntryByUri(listName, entry.getUri(), etag);
	}

	/**
	 * Builds the same list-name and entry-uri selector as addEntry and sends a DELETE for that
	 * node with no body.
	 */
	private XcapResponse<XcapError> deleteEntryByUri(String listName, String entryUri, String etag) throws IOException
	{
		String message = "Delete entry " + entryUri + " from list " + listName + " with etag " + etag;
		log.isActivated();

		XcapPath xcapPath = new XcapPath();
		xcapPath.addStep("resource-lists");
		xcapPath.addAttributeStep("list", "name", listName);
		xcapPath.addAttributeStep("entry", "uri", entryUri);

		XcapUri docRequest = newNodeRequest(getIdentity(), getUsername(), "index", xcapPath.toEncodedString());
		return getClient().delete(new XcapRequest(getUsername(), docRequest, etag));
	}
}
