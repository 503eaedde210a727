/*
 * Keeps the user's own presence and the sharing lists for other contacts in step between a local
 * ContactStore and IMS servers, and answers the PresenceProvider calls for both. Own presence is
 * held twice: as a PIDF document that is edited in place and written back through XCAP, and as
 * cachedData, which mirrors its fields so publish only writes when something differs. Share,
 * block, revoke and ignore calls move SIP URIs between named server lists and then record the
 * matching sharing state in the store. restartInitThread must run first; its thread fills the
 * store from the server lists, loads or creates the presence document, and only then subscribes.
 * Notifications from the presence service go through a BatchPresenceUpdater, which later calls
 * deliver to post one event per user.
 */
package st.jibe.sdk.presence.ims;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brivavex.rcs.core.ims.protocol.xcap.XcapResponse;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapServiceManager;
import com.brivavex.rcs.core.ims.protocol.xcap.pidf.PidfManipulationClient;
import com.brivavex.rcs.core.ims.protocol.xcap.prescontent.PresContentClient;
import com.brivavex.rcs.core.ims.protocol.xcap.xcaperror.XcapError;
import com.brivavex.rcs.core.ims.service.presence.PresenceService;
import com.brivavex.rcs.core.ims.service.presence.PresenceServiceListener;
import com.brivavex.rcs.core.ims.service.presence.PresenceUserService;
import com.brivavex.rcs.core.ims.service.presence.PresenceUserServiceException;
import com.brivavex.rcs.core.ims.service.presence.WatcherInfoListener;
import com.brivavex.rcs.core.ims.service.presence.WatcherInfoService;
import com.brivavex.rcs.core.ims.xml.content.XmlDocument;
import com.brivavex.rcs.core.ims.xml.presence.contact.DisplayName;
import com.brivavex.rcs.core.ims.xml.presence.elements.FavoriteLink;
import com.brivavex.rcs.core.ims.xml.presence.elements.Status;
import com.brivavex.rcs.core.ims.xml.presence.ext.LocationText;
import com.brivavex.rcs.core.ims.xml.presence.ext.PresenceElements;
import com.brivavex.rcs.core.ims.xml.presence.ext.ServiceId;
import com.brivavex.rcs.core.ims.xml.presence.ext.StatusIcon;
import com.brivavex.rcs.core.ims.xml.presence.geopriv.Circle;
import com.brivavex.rcs.core.ims.xml.presence.geopriv.Geopriv;
import com.brivavex.rcs.core.ims.xml.presence.geopriv.Shape;
import com.brivavex.rcs.core.ims.xml.presence.geopriv.shapes.Point;
import com.brivavex.rcs.core.ims.xml.presence.pidf.Basic;
import com.brivavex.rcs.core.ims.xml.presence.pidf.PidfCodec;
import com.brivavex.rcs.core.ims.xml.presence.tuple.Note;
import com.brivavex.rcs.core.ims.xml.presence.tuple.Tuple;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceList;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListElement;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListEntry;
import com.brivavex.rcs.core.ims.xml.rlmi.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.presence.PresenceContent;
import st.jibe.sdk.client.presence.PresenceContentLink;
import st.jibe.sdk.client.presence.PresenceData;
import st.jibe.sdk.client.presence.PresenceEvent;
import st.jibe.sdk.client.presence.PresenceServiceContentResult;
import st.jibe.sdk.client.presence.PresenceServiceResult;
import st.jibe.sdk.client.presence.PresenceSharingState;
import st.jibe.sdk.events.EventBus;
import st.jibe.sdk.presence.PresenceProvider;
import st.jibe.sdk.state.SdkState;
import st.jibe.sdk.util.Broadcasts;

/**
 * Acts both as the presence provider and as the listener that BatchPresenceUpdater reports
 * finished batches to through deliver.
 */
public class ImsPresenceManager implements PresenceProvider, BatchPresenceUpdater.UpdateListener
{
	/**
	 * Init thread, not null when the provider is not initialized
	 */
	private PresenceInitThread initThread;
	
	/**
	 * Presence database
	 */
	private ContactStore presenceDb;
	
	/**
	 * Presence service
	 */
	private PresenceService presenceService;
	
	/**
	 * Presence user service
	 */
	private PresenceUserService userService;
	
	/**
	 * Watcher info service
	 */
	private WatcherInfoService subscriptionService;
	
	/**
	 * Context
	 */
	private Context context;
	
	/**
	 * Listener to call when the provider is initializing
	 */
	private PresenceListener statusCallback;
	
	/**
	 * XCAP documents service
	 */
	private PresContentClient xcapDocuments;
	
	/**
	 * XCAP manipulation client
	 */
	private PidfManipulationClient xcapClient;
	
	/**
	 * TAG
	 */
	private static final String logTag = ImsPresenceManager.class.getCanonicalName();
	
	/**
	 * Shared singleton bus; every PresenceEvent this class emits goes out through dispatchEvent.
	 */
	private EventBus eventBus = EventBus.getInstance();
	
	private void dispatchEvent(PresenceEvent value)
	{
		eventBus.post(value);
	}
	
	/**
	 * Basic presense document
	 */
	private PidfCodec presenceDocument;
	
	/**
	 * Cached own user data
	 */
	private PresenceData cachedData;
	
	/**
	 * Wires the listeners before any network work happens, takes both XCAP clients from the one
	 * manager, and seeds cachedData with only the own public URI, so its other fields stay empty
	 * until initPresenceDocument or getPublishedData fills them. The batch updater is given this
	 * object, so its finished batches come back through deliver.
	 */
	public ImsPresenceManager(Context context, PresenceListener listener, ContactStore presenceDb, PresenceService presService, PresenceUserService userService, WatcherInfoService subscriptionService, XcapServiceManager xcapManager)
	{
		this.context = context;
		this.statusCallback = listener;		
		this.presenceDb = presenceDb;
		
		this.presenceService = presService;
		presenceService.addListener(presenceListener);
		
		this.userService = userService;
		presenceService.addListener(presenceListener);
		
		this.subscriptionService = subscriptionService;
		this.subscriptionService.addListener(subscriptionListener);
		
		xcapDocuments = xcapManager.getContentClient();
		xcapClient = xcapManager.getPidfClient();
		
		cachedData = new PresenceData(presService.getImsModule().getUserProfile().getPublicUri());
		
		batchUpdater = new BatchPresenceUpdater(presenceDb, this);
	}
	
	/**
	 * Starts or restarts the provider initialization thread 
	 */
	public final synchronized void restartInitThread()
	{
		// interrupt only sets a flag; the old thread may still finish its current step, and it
		// stops at the next isInterrupted check in run or in the resource list loops.
		if(initThread != null)
			initThread.stopThread();
		
		initThread = new PresenceInitThread();
		initThread.start();
	}
	
	@Override
	public final PresenceServiceResult publish(PresenceData data)
	{
		// Code 6 is returned for missing input, matching the empty-id checks in share, block,
		// revoke and ignore.
		if(data == null || data.getPresentity() == null)
			return new PresenceServiceResult(6);
		
		// Snapshot of cachedData taken before updatePresenceDocument overwrites it, so a failed
		// write can be undone with copyPresenceFields.
		PresenceData previous = new PresenceData(cachedData.getPresentity());
		copyPresenceFields(cachedData, previous);
		
		try
		{
			// When no document is held yet, the server copy is used if it exists; any other status
			// starts from a fresh local document, which is only sent if updatePresenceDocument
			// finds a difference.
			if(presenceDocument == null)
			{
				XcapResponse<PidfCodec> result = xcapClient.fetchPresence();
				if(result.getStatusCode() == 200)
				{
					presenceDocument = result.getBody();
				}
				else
				{
					//Create new presence document
					presenceDocument = newPresenceDocument();
				}
			}
			
			// The server is written only when some field differs from cachedData.
			// updatePresenceDocument copies the new values into cachedData, and a failed publish
			// puts the previous values back so that a later call with the same data sends them
			// again.
			if(updatePresenceDocument(presenceDocument, cachedData, data))
			{
				XcapResponse result = xcapClient.publishPresence(presenceDocument);
				
				switch(result.getStatusCode())
				{
					case 200:
						//Store to db
						presenceDb.savePresence(data);
						break;
					
					// A 404 leaves cachedData holding the new values and returns success, but
					// nothing is saved to the store.
					case 404:
						break;
					
					// Any other status restores the snapshot and passes the HTTP status code back
					// as the result code.
					default:
						copyPresenceFields(previous, cachedData);
						Log.e(logTag, "Error while storing permanent presence document: " + result.getStatusCode() + " - " + result.getContent());
						return new PresenceServiceResult(result.getStatusCode());
				}
			}
			
			return new PresenceServiceResult(0, "Success");		
		}
		catch(IOException e)
		{
			copyPresenceFields(previous, cachedData);
			Log.e(logTag, "Error while storing permanent presence document: " + e.getMessage());
			return new PresenceServiceResult(1, e.getMessage());
		}
	}

	@Override
	public final PresenceData getPublishedData()
	{
		// Returns the cached data at once when a document is already held; otherwise it fetches
		// the document, rebuilds the data from it, stores it and caches it. Returns null when the
		// fetch is not a 200 or raises an IOException.
		try
		{
			if(cachedData == null || presenceDocument == null)
			{
				if(presenceDocument == null)
				{
					XcapResponse<PidfCodec> result = xcapClient.fetchPresence();
					if(result.getStatusCode() == 200)
					{
						presenceDocument = result.getBody();
					}
					else
					{
						return null;
					}					
				}
				
				if(presenceDocument != null)
				{
					// The entity URI is passed through d before it becomes the presentity, the
					// same step syncOwnPresence and initUsersWithState apply to ids.
					String presentity = com.brasavik.rcs.core.ims.network.a.c.d(presenceDocument.getEntity());
					PresenceData data = new PresenceData(presentity);
					fillPresenceData(presenceDocument, data);
					presenceDb.savePresence(data);
					cachedData = data;
				}	
			}
			
			return cachedData;
		}
		catch(IOException e)
		{
			Log.e(logTag, "Error while retrieving published data: " + e.getMessage(), e);
			return null;
		}
	}
	
	@Override
	public final PresenceServiceResult shareMultiple(List<String> contacts, List<String> features)
	{
		// normalizeUsers also removes self and unresolvable ids from the caller's list, so the
		// contacts passed to the store below are already pruned.
		Set<String> filteredContacts = normalizeUsers(contacts);
		if(filteredContacts.isEmpty())
			return new PresenceServiceResult(10);

		try
		{
			// A fresh default list is built and the target list taken out, so the users are added
			// to exactly one feature list and removed from the other three.
			List<String> allFeatures = defaultLists();
			String listName = buildFeatureList(features);
			allFeatures.remove(listName);
			userService.addUsersToList(filteredContacts, listName);
			userService.removeUsersFromLists(filteredContacts, allFeatures);
			presenceDb.setSharingState(contacts, PresenceSharingState.REQUESTED, features);
			
			return new PresenceServiceResult(0, "Success");
		}
		catch(PresenceUserServiceException e)
		{
			Log.e(logTag, "Error while accepting presence sharing with the users: " + contacts, e);
			return new PresenceServiceResult(1, e.getMessage());
		}
	}
	
	/**
	 * Maps the two feature flags to one of the four server lists: VIP with LOCATION gives "rcs",
	 * VIP alone gives "rcs_basic_spi_only", LOCATION alone gives "rcs_poll", and neither gives
	 * "rcs_poll_basic_spi_only". For example, a list holding only "jibe.presence.feature.LOCATION"
	 * yields "rcs_poll".
	 */
	private static String buildFeatureList(List<String> features)
	{
		boolean hasVip = features.contains("jibe.presence.feature.VIP");
		boolean hasLocation = features.contains("jibe.presence.feature.LOCATION");
		
		return hasVip ? (hasLocation ? "rcs" : "rcs_basic_spi_only") : (hasLocation ? "rcs_poll" : "rcs_poll_basic_spi_only");
	}
	
	/**
	 * Answers from the server list named by the features, so it is true only when the contact sits
	 * in that exact list; empty ids and the own user return false without a server call.
	 */
	public final boolean isSharingWith(String contactId, List<String> features)
		throws PresenceUserServiceException
	{
		if(TextUtils.isEmpty(contactId) || isSelfUser(contactId))
			return false;
		
		String contact = toSipUri(contactId);
		String listName = buildFeatureList(features);
		return userService.isUserInList(contact, listName);
	}
	
	@Override
	public final PresenceServiceResult share(String contactId, List<String> features)
	{
		try
		{
			if(TextUtils.isEmpty(contactId))
				return new PresenceServiceResult(6);
			
			if(isSelfUser(contactId))
				return new PresenceServiceResult(10);
			
			String contact = toSipUri(contactId);
			// The state is read by the plain contact id while the list calls use its SIP URI.
			PresenceSharingState state = presenceDb.getSharingState(contactId);

			List<String> allFeatures = defaultLists();
			String listName = buildFeatureList(features);
			allFeatures.remove(listName);
			// The contact is always added to the target list first; the switch then decides which
			// other lists to leave and which state to store.
			userService.addUserToList(contact, listName);
			
			switch(state)
			{
				case ACTIVE:
					presenceDb.setUserSharingState(contactId, PresenceSharingState.REQUESTED, features);
					userService.removeUserFromLists(contact, allFeatures);
					break;
					
				case PENDING:
					// A contact whose own request is pending becomes ACTIVE at once, while every
					// other state is recorded as REQUESTED.
					presenceDb.setUserSharingState(contactId, PresenceSharingState.ACTIVE, features);
					userService.removeUserFromLists(contact, allFeatures);
					break;
					
				case REQUESTED:
					presenceDb.setUserSharingState(contactId, PresenceSharingState.REQUESTED, features);
					userService.removeUserFromLists(contact, allFeatures);
					break;
					
				// Revoked and blocked contacts are only taken off their revoked or blocked list;
				// unlike the other branches, no call removes them from the other three feature
				// lists.
				case REVOKED:
					userService.removeUserFromList(contact, "rcs_revokedcontacts");
					presenceDb.setUserSharingState(contactId, PresenceSharingState.REQUESTED, features);
					break;
					
				case BLOCKED:
					userService.removeUserFromList(contact, "rcs_blockedcontacts");
					presenceDb.setUserSharingState(contactId, PresenceSharingState.REQUESTED, features);
					break;
					
				case IGNORED:
				case UNKNOWN:
					presenceDb.setUserSharingState(contactId, PresenceSharingState.REQUESTED, features);
					userService.removeUserFromLists(contact, allFeatures);
					break;					
			}
			
			return new PresenceServiceResult(0, "Success");		
		}
		catch(PresenceUserServiceException e)
		{
			Log.e(logTag, "Error while accepting presence sharing with the user: " + contactId, e);
			return new PresenceServiceResult(1, e.getMessage());
		}
	}
	
	/**
	 * Compares the raw id with the id held in SdkState, so an id in another form, such as a SIP
	 * URI, is not seen as self.
	 */
	private static boolean isSelfUser(String id)
	{
		SdkState state = SdkState.getInstance();
		String selfId = state.getUserId();
		
		return TextUtils.equals(id, selfId);
	}
	
	@Override
	public final PresenceServiceResult block(String contact)
	{
		if(TextUtils.isEmpty(contact))
			return new PresenceServiceResult(6);
		
		if(isSelfUser(contact))
			return new PresenceServiceResult(10);
		
		try
		{
			String sipUri = toSipUri(contact);
			
			// The contact is added to the blocked list before it is removed from the four feature
			// lists; if either call throws, the store is not updated and code 1 is returned.
			userService.addUserToList(sipUri, "rcs_blockedcontacts");
			List<String> defaultList = defaultLists();
			userService.removeUserFromLists(sipUri, defaultList);
			
			// A fresh PresenceData with only the id is saved with the BLOCKED state.
			PresenceData data = new PresenceData(contact);
			presenceDb.savePresenceWithState(data, PresenceSharingState.BLOCKED);
		}
		catch(PresenceUserServiceException e)
		{
			Log.e(logTag, "Error while adding user to rcs_blockedcontacts list: " + contact, e);
			return new PresenceServiceResult(1, e.getMessage());
		}
		
		return new PresenceServiceResult(0, "Success");
	}
	
	@Override
	public final PresenceServiceResult blockMultiple(List<String> contacts)
	{
		// Contacts are normalized first, and code 10 is returned when no usable contact remains
		// after self and unresolvable ids are dropped.
		Set<String> filteredContacts = normalizeUsers(contacts);
		if(filteredContacts.isEmpty())
			return new PresenceServiceResult(10);
		
		try
		{
			userService.addUsersToList(filteredContacts, "rcs_blockedcontacts");
			List<String> defaultList = defaultLists();
			defaultList.remove("rcs_blockedcontacts");
			userService.removeUsersFromLists(filteredContacts, defaultList);
			// The store receives the caller's list, which normalizeUsers has already pruned, not
			// the SIP URI set sent to the server.
			presenceDb.setState(contacts, PresenceSharingState.BLOCKED);
		}
		catch(PresenceUserServiceException e)
		{
			Log.e(logTag, "Error while adding users to rcs_blockedcontacts list: " + filteredContacts, e);
			return new PresenceServiceResult(1, e.getMessage());
		}
		
		return new PresenceServiceResult(0, "Success");
	}
	
	@Override
	public final PresenceServiceResult revokeMultiple(List<String> contacts)
	{
		Set<String> filteredContacts = normalizeUsers(contacts);
		// The emptiness check here looks at the caller's list after normalizeUsers has pruned it.
		if(contacts.isEmpty())
			return new PresenceServiceResult(10);
		
		try
		{
			userService.addUsersToList(filteredContacts, "rcs_revokedcontacts");
			List<String> defaultList = defaultLists();
			userService.removeUsersFromLists(filteredContacts, defaultList);
			presenceDb.setState(contacts, PresenceSharingState.REVOKED);
		}
		catch(PresenceUserServiceException e)
		{
			Log.e(logTag, "Error while revoking user: " + contacts, e);
			return new PresenceServiceResult(1, e.getMessage());
		}
		
		return new PresenceServiceResult(0, "Success");
	}
	
	/**
	 * Same steps as revokeMultiple for a Set, with the emptiness check done before normalizing, so
	 * a set holding only the own id still reaches the server calls with an empty URI set.
	 */
	public final PresenceServiceResult revokeUserSet(Set<String> contacts)
	{
		if(contacts.isEmpty())
			return new PresenceServiceResult(10);
		
		Set<String> filteredContacts = normalizeUsers(contacts);
		
		try
		{
			userService.addUsersToList(filteredContacts, "rcs_revokedcontacts");
			List<String> defaultList = defaultLists();
			userService.removeUsersFromLists(filteredContacts, defaultList);
			presenceDb.setState(contacts, PresenceSharingState.REVOKED);
		}
		catch(PresenceUserServiceException e)
		{
			Log.e(logTag, "Error while revoking user: " + contacts, e);
			return new PresenceServiceResult(1, e.getMessage());
		}
		
		return new PresenceServiceResult(0, "Success");		
	}
	
	/**
	 * Normalizes users Id's (them to SIP id's) and filters self user out
	 */
	private Set<String> normalizeUsers(Collection<String> collection)
	{
		String selfId = SdkState.getInstance().getUserId();
		Set<String> result = new HashSet<String>();
		
		Iterator<String> it = collection.iterator(); 
		while(it.hasNext())
		{
			String id = it.next();
			if(TextUtils.equals(selfId, id))
			{
				it.remove();
				continue;
			}
			
			String sipId = toSipUri(id);
			if(TextUtils.isEmpty(sipId))
			{
				it.remove();
				continue;
			}
			
			if(!result.contains(sipId))
				result.add(sipId);
		}
		
		return result;
	}
	
	/**
	 * Removes the self user from the user Id's collection
	 */
	private static void removeSelfUser(Collection<String> collection)
	{
		String selfId = SdkState.getInstance().getUserId();
		
		Iterator<String> it = collection.iterator();
		while(it.hasNext())
		{
			String id = it.next();
			if(TextUtils.equals(id, selfId))
				it.remove();
		}
	}
	
	@Override
	public final PresenceServiceResult revoke(String contact)
	{
		if(TextUtils.isEmpty(contact))
			return new PresenceServiceResult(6);
		
		if(isSelfUser(contact))
			return new PresenceServiceResult(10);
		
		try
		{
			// Revoking adds the user to "rcs_revokedcontacts" and takes them out of all four
			// feature lists, so they sit in no sharing list.
			String sipUri = toSipUri(contact);
			userService.addUserToList(sipUri, "rcs_revokedcontacts");
			
			List<String> defaultList = defaultLists();
			userService.removeUserFromLists(sipUri, defaultList);
			
			PresenceData data = new PresenceData(contact);
			presenceDb.savePresenceWithState(data, PresenceSharingState.REVOKED);
		}
		catch(PresenceUserServiceException e)
		{
			Log.e(logTag, "Error while revoking user: " + contact, e);
			return new PresenceServiceResult(1, e.getMessage());
		}
		
		return new PresenceServiceResult(0, "Success");
	}

	@Override
	public final PresenceServiceResult ignore(String contact)
	{
		if(TextUtils.isEmpty(contact))
			return new PresenceServiceResult(6);
		
		if(isSelfUser(contact))
			return new PresenceServiceResult(10);
		
		try
		{
			// From here contact holds the SIP URI, so the store lookup and update use that form
			// rather than the raw id.
			contact = toSipUri(contact);
			PresenceSharingState state = presenceDb.getSharingState(contact);
			// Only a pending request is turned into IGNORED; any other state is left as it is and
			// the call still reports success.
			if(state == PresenceSharingState.PENDING)
			{			
				presenceDb.setUserState(contact, PresenceSharingState.IGNORED);
			}
		}
		catch (Exception e)
		{
			Log.e(logTag, "Error while ingoring user: " + contact, e);
			return new PresenceServiceResult(1, e.getMessage());
		}
		
		return new PresenceServiceResult(0, "Success");
	}
	
	@Override
	public final PresenceServiceResult ignoreMultiple(List<String> contacts)
	{
		// removeSelfUser edits the caller's list in place; code 10 is returned when only the own
		// id was given.
		removeSelfUser(contacts);
		if(contacts.isEmpty())
			return new PresenceServiceResult(10);		
		
		try
		{
			// The whole list is handed to the store in one call with the IGNORED and PENDING
			// states; which entries change is decided by the store.
			presenceDb.changeStates(contacts, PresenceSharingState.IGNORED, PresenceSharingState.PENDING);
		}
		catch(Exception e)
		{
			Log.e(logTag, "Error while ingoring users: " + contacts, e);
			return new PresenceServiceResult(1, e.getMessage());
		}
		
		return new PresenceServiceResult(0, "Success");		
	}
	
	@Override
	public final PresenceServiceResult deleteContent(String url)
	{
		try
		{
			// Full http URLs are cut down to the document path under the user segment before the
			// XCAP call.
			String document = extractUserPart(url);
			
			XcapResponse<XcapError> result = xcapDocuments.deleteContent(document);
			// A 404 is treated like a 200, so deleting content that is already gone still reports
			// success.
			if(result.getStatusCode() != 200 && result.getStatusCode() != 404)
				return new PresenceServiceResult(result.getStatusCode(), result.getContent());
		}
		catch(IOException e)
		{
			return new PresenceServiceResult(1);
		}
		
		return new PresenceServiceResult(0);
	}
	
	@Override
	public final PresenceServiceContentResult getContent(String url, String etag)
	{
		try
		{
			// The store is checked first with the URL and ETag, so the server is only asked when
			// no saved copy matches.
			PresenceContent content = presenceDb.findContent(url, etag);
			if(content == null)
			{
				XcapResponse result = xcapDocuments.getContent(url);
				
				if(result.getStatusCode() == 200)
				{
					// The XML body carries the content as base64 text; it is decoded to bytes here
					// and the new copy is saved with the server's ETag.
					content = new PresenceContent(url, result.getEtag(), 
							((XmlDocument)result.getBody()).getContentType(), 
							((XmlDocument)result.getBody()).getDescription(),
							android.util.Base64.decode(((XmlDocument)result.getBody()).getData(), android.util.Base64.DEFAULT));
					
					presenceDb.saveContent(content);
				}
				else
				{
					return new PresenceServiceContentResult(result.getStatusCode(), result.getContent());
				}
			}
					
			return new PresenceServiceContentResult(0, content);
		}
		catch(IOException e)
		{
			return new PresenceServiceContentResult(1);
		}
	}

	@Override
	public final PresenceServiceContentResult putContent(PresenceContent content)
	{
		try
		{
			// The bytes are wrapped in an XML document as base64 text without line breaks,
			// matching the decode in getContent.
			XmlDocument doc = new XmlDocument();
			doc.setDescription(content.getDescription());
			doc.setEncoding("base64");
			doc.setContentType(content.getContentType());
			doc.setData(android.util.Base64.encodeToString(content.getData(), android.util.Base64.NO_WRAP));
			
			// The explicit document path is used when set; otherwise it is taken from the content
			// URL through extractUserPart, and stays null when there is no URL either.
			String docUrl = content.getDocument();
			if(docUrl == null)
			{
				String cUrl = content.getUrl();
				docUrl = cUrl != null? extractUserPart(cUrl): null;
			}
			
			XcapResponse result = xcapDocuments.putContent(docUrl, doc);
			// Both 200 and 201 count as success; the content takes the ETag and URL the server
			// returned before it is saved.
			if(result.getStatusCode() == 200 || result.getStatusCode() == 201)
			{
				content.setETag(result.getEtag());
				content.setUrl(result.getUrl());
				presenceDb.saveContent(content);
				
				// The data is cleared only after saveContent, so the store receives the bytes
				// while the returned content carries none.
				content.setData(null);
				return new PresenceServiceContentResult(0, content);
			}
			else
				return new PresenceServiceContentResult(result.getStatusCode(), result.getContent());
			
		}
		catch(IOException e)
		{
			return new PresenceServiceContentResult(1);
		}
	}	
	
	private static String extractUserPart(String url)
	{
		if(url.startsWith("http"))
		{
			int index = url.indexOf("/users/");
			int slash = url.indexOf('/', index + 7);
			return url.substring(slash + 1);
		}
		else
			return url;
	}
	
	/**
	 * Builds "sip:", the value d returns for the id, "@" and the home domain of the IMS user
	 * profile, in that order.
	 */
	private String toSipUri(String id)
	{
		String realm = presenceService.getImsModule().getUserProfile().getHomeDomain();
		return "sip:" + com.brasavik.rcs.core.ims.network.a.c.d(id)+ "@" + realm;
	}
	
	/**
	 * Watcher scription state listener
	 */
	private WatcherInfoListener subscriptionListener = new WatcherInfoListener()
	{
		@Override
		public final void onPending(String id)
		{
			// Only when the store reports the state change are the revoked list and the broadcast
			// touched, so a repeated pending notice for the same user sends no second broadcast.
			if(presenceDb.changeStateFrom(id, PresenceSharingState.PENDING, PresenceSharingState.UNKNOWN, PresenceSharingState.REVOKED))
			{
				try
				{
					// A failure to leave the revoked list is only logged; the broadcast below is
					// still sent.
					userService.removeUserFromList(id, "rcs_revokedcontacts");
				}
				catch(PresenceUserServiceException e)
				{
					Log.e(logTag, "Error while removing user from list: " + e.getMessage(), e);
				}
				
				Bundle extras = new Bundle();
				extras.putString("jibe.intent.extra.userId", id);
				// The broadcast carries the user id under the extra key so receivers can show the
				// incoming request.
				Broadcasts.sendBroadcast(context, "st.jibe.intent.action.presence.incomingPresenceRequest", extras);
			}
		}
		
		@Override
		public final void onTerminated(String id, String reason)
		{
			// Nothing to do when a subscription is terminated
		}
	};
	
	/**
	 * Presence state listener
	 */
	private PresenceServiceListener presenceListener = new PresenceServiceListener()
	{
		@Override
		public final void onPresenceUpdate(PresenceServiceListener.NotificationType type, PidfCodec document)
		{
			//Extract new basic status
			PresenceData data = new PresenceData(document.getEntity());
			fillPresenceData(document, data);
			
			// Updates are not written at once; the batch updater collects them and reports the
			// affected users back through deliver.
			batchUpdater.updateSharingData(data.getPresentity(), data);
		}
		
		@Override
		public final void onServiceReady()
		{
			// Nothing to do when the service is ready
		}
		
		@Override
		public final void onResourceStateUpdate(String userUri, State state)
		{
			// The RLMI state of the resource is mapped to a sharing state and batched the same way
			// as presence updates.
			PresenceSharingState newState = PresenceSharingState.fromState(state);
			
			batchUpdater.updateSharingState(userUri, newState);
		}
	};

	/**
	 * Runs the startup steps in order and checks the interrupt flag after each, so a thread
	 * replaced by restartInitThread stops between steps.
	 */
	private final class PresenceInitThread extends Thread
	{
		public final void stopThread()
		{
			interrupt();
		}
		
		@Override
		public final void run()
		{
			try
			{
				// Runs first so the own user has a store entry before any list or document data
				// arrives.
				syncOwnPresence();
				if(isInterrupted())
					return;
				
				PresenceUserService.PresenceDocuments resLists = userService.getDocuments();
				if(isInterrupted())
					return;
				
				// The store is filled from the server lists only when the documents include
				// resource lists; a missing field skips this step without error.
				if(resLists.resourceLists != null)
					initFromResourceLists(resLists.resourceLists);
				if(isInterrupted())
					return;
				
				initPresenceDocument();
				if(isInterrupted())
					return;
				
				// Ready is reported only after the store and the presence document are set up; any
				// exception in these steps reports failure instead.
				if(statusCallback != null)
					statusCallback.onPresenceReady();
			}
			catch(Exception e)
			{
				Log.e(logTag, "Error while initializing presence provider: " + e.getMessage(), e);
				if(statusCallback != null)
					statusCallback.onPresenceFailed();				
			}
			
			// Subscriptions are attempted even after a failed setup, so notifications can still
			// arrive.
			try
			{
				presenceService.subscribe();
				if(isInterrupted())
					return;
				
				subscriptionService.subscribe();
				if(isInterrupted())
					return;
				
				// The field is cleared only after both subscriptions succeed, so after a failure
				// it still points at this finished thread.
				initThread = null;
			}
			catch(Exception e)
			{
				Log.e(logTag, "Error while initializing presence provider: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Presence provider initialization unit
	 */
	private void initFromResourceLists(List<ResourceList> resLists)
	{
		// Handles the lists one by one and stops early when the thread is interrupted; lists
		// already handled stay written to the store.
		for(ResourceList list : resLists)
		{
			if(Thread.currentThread().isInterrupted())
				return;
			
			initFromResourceList(list);
		}
		
		if(Thread.currentThread().isInterrupted())
			return;
	}
	
	/**
	 * Initializes presence database from single resource list declaration 
	 */
	private void initFromResourceList(ResourceList list)
	{
		List<String> features = null;
		
		PresenceSharingState state;
		if("rcs".equals(list.getName()))
		{
			features = new ArrayList<>(2);
			features.add("jibe.presence.feature.VIP");
			features.add("jibe.presence.feature.LOCATION");			
			state = PresenceSharingState.ACTIVE;
		}
		else
			if("rcs_basic_spi_only".equals(list.getName()))
			{
				features = new ArrayList<String>(1);
				features.add("jibe.presence.feature.VIP");
				state = PresenceSharingState.ACTIVE;
			}
			else
				if("rcs_poll".equals(list.getName()))
				{
					features = new ArrayList<String>(1);
					features.add("jibe.presence.feature.LOCATION");
					state = PresenceSharingState.ACTIVE;
				}
				else
					if("rcs_blockedcontacts".equals(list.getName()))
					{
						state = PresenceSharingState.BLOCKED;
					}
					else
						if("rcs_revokedcontacts".equals(list.getName()))
						{
							state = PresenceSharingState.REVOKED;
						}
						else
							if("rcs_poll_basic_spi_only".equals(list.getName()))
							{
								state = PresenceSharingState.ACTIVE;
							}
							else
								return;
		
		initUsersWithState(list.getEntries(), state, features);
	}

	/**
	 * Helper method for database initialization form resource lists 
	 */
	private void initUsersWithState(List<ResourceListElement> users, PresenceSharingState contactState, List<String> feautes)
	{
		// A set removes duplicate ids so the store gets one call per list with each user once;
		// elements that are not plain entries are skipped.
		Set<String> set = new HashSet<>();
		for(ResourceListElement user : users)
		{
			if(Thread.currentThread().isInterrupted())
				return;
			
			if(user instanceof ResourceListEntry)
			{
				String id = ((ResourceListEntry)user).getUri();
				id = com.brasavik.rcs.core.ims.network.a.c.d(id);
				if(!set.contains(id))
					set.add(id);
			}
		}
		
		// An interrupt inside the loop returns before this call, so a partly read list writes
		// nothing.
		presenceDb.setSharingState(set, contactState, feautes);
	}

	/**
	 * Fills basic presence data on a presence document
	 */
	private static void fillPresenceData(PidfCodec document, PresenceData data)
	{
		// Leaves data untouched when there is no document, no entity or no presence tuple, so
		// callers get only the presentity they set.
		if(document == null || document.getEntity() == null)
			return;
		
		Tuple basicPresence = PresenceElements.findTuple(document);
		if(basicPresence == null)
			return;
		
		
		Status status = PresenceElements.find(basicPresence.getElements(), Status.class);
		if(status != null && status.getBasic() != null)
		{
			String availability = status.getBasic().getValue();
			data.setAvailability(availability);
		}
		
		StatusIcon image = PresenceElements.find(basicPresence.getElements(), StatusIcon.class);
		if(image != null)
		{
			String url = image.getUrl();
			// The icon's ETag is kept as an extra attribute in the OMA PIDF extension namespace,
			// the same key updatePresenceDocument writes.
			String etag = (String)image.getAttributes().get(new javax.xml.namespace.QName("urn:oma:xml:pde:pidf:ext", "etag"));
			data.setPortraitIconLink(new PresenceContentLink(url, etag));
		}
		
		Geopriv location = PresenceElements.find(basicPresence.getElements(), Geopriv.class);
		if(location != null)
		{
			LocationInformation locationData = new LocationInformation();
			// Only the first shape is read; a Point gives coordinates, a Circle also gives its
			// radius, and any other shape leaves an empty location object.
			Shape point = (Shape)location.getLocationInfo().getShapes().get(0);
			if(point instanceof Point)
			{
				Point circle = (Point)point;
				locationData.setLongitude(circle.getPosition().getLongitude());
				locationData.setLatitude(circle.getPosition().getLatitude());
			}
			else
				if(point instanceof Circle)
				{
					Circle circle = (Circle)point;
					locationData.setLongitude(circle.getCenter().getLongitude());
					locationData.setLatitude(circle.getCenter().getLatitude());
					locationData.setRadius(circle.getRadius());
				}
			
			data.setLocation(locationData);
		}
		
		LocationText civicLocation = PresenceElements.find(basicPresence.getElements(), LocationText.class);
		if(civicLocation != null)
		{
			// Civic text joins the location built from the geodetic data, or starts a new one when
			// none was found.
			LocationInformation locationData = data.getLocation();
			if(locationData == null)
			{
				locationData = new LocationInformation();
				data.setLocation(locationData);
			}
			
			locationData.setLocation(civicLocation.getText());
		}
		
		DisplayName displayName = PresenceElements.find(basicPresence.getElements(), DisplayName.class);
		if(displayName != null)
		{
			data.setDisplayName(displayName.getName());
		}
		
		//Fill free text
		Note freeText = null;
		// Only the first note of the tuple is used as free text.
		if(basicPresence.getNotes().size() != 0)
			freeText = (Note)basicPresence.getNotes().get(0);
		
		if(freeText != null)
			data.setFreeText(freeText.getText());
		
		//Fill favourite link
		FavoriteLink favouriteLink = PresenceElements.find(basicPresence.getElements(), FavoriteLink.class);
		if(favouriteLink != null)
		{
			data.setFavoriteLink(favouriteLink.getLink());
		}
	}
	
	/**
	 * Copies the published fields from one presence data to another
	 */
	private static void copyPresenceFields(PresenceData from, PresenceData to)
	{
		// Copies the six published fields: availability, free text, display name, icon link,
		// location and favourite link. publish uses it to take a snapshot before an update and to
		// put it back after a failure.
		to.setAvailability(from.getAvailability());
		to.setFreeText(from.getFreeText());
		to.setDisplayName(from.getDisplayName());
		to.setPortraitIconLink(from.getPortraitIconLink());
		to.setLocation(from.getLocation());
		to.setFavoriteLink(from.getFavouriteLink());
	}
	
	/**
	 * Builds presence document differences and applies them to the presence document representation. Returns
	 * true if there were changes made and false otherwise. 
	 */
	private static boolean updatePresenceDocument(PidfCodec basePresence, PresenceData oldData, PresenceData newData)
	{
		// Each field compares new data with old data; a difference edits the tuple in place and
		// copies the new value into oldData, so calling it again with the same data returns false.
		boolean changed = false;
		
		// The first tuple of the document is edited.
		Tuple basicPresence = PresenceElements.find(basePresence.getElements(), Tuple.class);
		
		if(!TextUtils.equals(newData.getAvailability(), oldData.getAvailability()))
		{
			changed = true;
			
			Status status = PresenceElements.find(basicPresence.getElements(), Status.class);
			Basic baseStatus = Basic.fromValue(newData.getAvailability());
			if(status == null)
				basicPresence.getElements().add(new Status(baseStatus));
			else
				status.setBasic(baseStatus);
			
			// Each branch copies the new value into oldData, so the cached data follows the
			// document.
			oldData.setAvailability(newData.getAvailability());
		}
		
		//Fill free text
		if(!TextUtils.equals(newData.getFreeText(), oldData.getFreeText()))
		{
			changed = true;
			
			Note freeText = null;
			if(basicPresence.getNotes().size() != 0)
				freeText = (Note)basicPresence.getNotes().get(0);
			
			if(newData.getFreeText() == null)
			{
				// A null free text removes every note, not only the first one.
				basicPresence.getNotes().clear();
			}
			else
				if(freeText == null)
					basicPresence.getNotes().add(new Note(newData.getFreeText()));
				else
					freeText.setText(newData.getFreeText());
		
			oldData.setFreeText(newData.getFreeText());
		}
		
		if(!TextUtils.equals(newData.getDisplayName(), oldData.getDisplayName()))
		{
			changed = true;
			
			DisplayName displayName = PresenceElements.find(basicPresence.getElements(), DisplayName.class);
			// An empty display name counts as a removal, so the element is dropped rather than
			// left with an empty name.
			if(TextUtils.isEmpty(newData.getDisplayName()))
			{
				if(displayName != null)
				{
					PresenceElements.remove(basicPresence.getElements(), displayName);
				}
			}
			else
			{
				if(displayName == null)
				{
					displayName = new DisplayName(newData.getDisplayName());
					basicPresence.getElements().add(displayName);
				}
				else
				{
					displayName.setName(newData.getDisplayName());
				}
			}
			
			oldData.setDisplayName(newData.getDisplayName());
		}
		
		//Fill portrait icon link
		if(newData.getPortraitIconLink() == null || !newData.getPortraitIconLink().equals(oldData.getPortraitIconLink()))
		{
			changed = true;
			
			StatusIcon image = PresenceElements.find(basicPresence.getElements(), StatusIcon.class);
			PresenceContentLink portraitLink = newData.getPortraitIconLink();
			if(portraitLink == null)
			{
				PresenceElements.remove(basicPresence.getElements(), image);
			}
			else
			{
				if(image == null)
				{
					image = new StatusIcon(portraitLink.getLink());
					basicPresence.getElements().add(image);
				}
				else
				{
					image.setUrl(portraitLink.getLink());
				}
				
				// The ETag is written as an attribute under the same namespace fillPresenceData
				// reads, so a later read of the document gives the link back with its ETag.
				image.getAttributes().put(new javax.xml.namespace.QName("urn:oma:xml:pde:pidf:ext", "etag"), portraitLink.getEtag());
			}
			
			oldData.setPortraitIconLink(newData.getPortraitIconLink());
		}
		
		if(newData.getLocation() == null || !newData.getLocation().equals(oldData.getLocation()))
		{
			changed = true;
						
			LocationInformation locationData = newData.getLocation();
			Geopriv location = PresenceElements.find(basicPresence.getElements(), Geopriv.class);
			LocationText civicLocation = PresenceElements.find(basicPresence.getElements(), LocationText.class);
			// A null location removes both the geodetic element and the civic text.
			if(locationData == null)
			{
				if(location != null)
					PresenceElements.remove(basicPresence.getElements(), location);
					
				if(civicLocation != null)
					PresenceElements.remove(basicPresence.getElements(), civicLocation);
			}
			else
			{
				if(location == null)
				{
					location = Geopriv.create(locationData.getLatitude(), locationData.getLongitude(), locationData.getRadius());
					basicPresence.getElements().add(location);
				}
				else
					Geopriv.update(location, locationData.getLatitude(), locationData.getLongitude(), locationData.getRadius());
				
				// Civic text is written only when the new location has some; an existing text
				// element is kept when it has none.
				if(locationData.getLocation() != null)
				{
					if(civicLocation == null)
					{
						civicLocation = new LocationText();
						basicPresence.getElements().add(civicLocation);
					}
					
					civicLocation.setText(locationData.getLocation());
				}
			}
			
			oldData.setLocation(newData.getLocation());
		}
		
		if(!TextUtils.equals(newData.getFavouriteLink(), oldData.getFavouriteLink()))
		{
			changed = true;
			
			// Removes the element when the new link is null, adds one when none exists, and
			// otherwise replaces the link.
			FavoriteLink favouriteLink = PresenceElements.find(basicPresence.getElements(), FavoriteLink.class);
			if(newData.getFavouriteLink() == null && favouriteLink != null)
				PresenceElements.remove(basicPresence.getElements(), favouriteLink);
			else
				if(favouriteLink == null)
					basicPresence.getElements().add(new FavoriteLink(newData.getFavouriteLink()));
				else
					favouriteLink.setLink(newData.getFavouriteLink());
					
			oldData.setFavoriteLink(newData.getFavouriteLink());
		}
		
		return changed;
	}
	
	/**
	 * Initializes presence document from retrieved presence data (XCAP) 
	 */
	private void initPresenceDocument()
	{
		// A 200 takes the server document, a 404 builds and publishes a new one, and any other
		// status leaves presenceDocument null so publish and getPublishedData fetch again later.
		try
		{
			PidfCodec document = null;
			XcapResponse<PidfCodec> result = xcapClient.fetchPresence();
			if(result.getStatusCode() == 200)
			{
				document = result.getBody();
			}
			else
				if(result.getStatusCode() == 404)
				{
					document = newPresenceDocument();
					// createDocument returns null when the server rejects the new document, which
					// skips the caching below.
					document = createDocument(document);
				}
			
			if(document != null)
			{
				// cachedData and the held document are set together here, so later publish calls
				// compare against what the server holds.
				fillPresenceData(document, cachedData);
				presenceDocument = document;
				presenceDb.savePresence(cachedData);
			}
		}
		catch(Exception e)
		{
			Log.e(logTag, "Error while initializing presence manipulation document: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates new presence document 
	 */
	private PidfCodec createDocument(PidfCodec document)
	{
		// Writes a new document to the server; both 200 and 201 count as created, and any other
		// status or an IOException yields null.
		try
		{
			XcapResponse result = xcapClient.publishPresence(document);
			if(result.getStatusCode() != 200 && result.getStatusCode() != 201)
			{
				Log.e(logTag, "Can't create presence document: " + result.getStatusCode() + " - " + result.getContent());
				return null;
			}
			
			return document;
		}
		catch(IOException e)
		{
			Log.e(logTag, "Can't create presence document: " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Creates the new basic presence document 
	 */
	private PidfCodec newPresenceDocument()
	{
		// The entity is the own public URI, the same value the constructor gives cachedData.
		String ownImpi = presenceService.getImsModule().getUserProfile().getPublicUri();
		PidfCodec document = new PidfCodec();
		document.setEntity(ownImpi);
		Tuple basicPresence = new Tuple();
				
		// A new document has one tuple with the "rcs" service id and an open status; other fields
		// are added later by updatePresenceDocument.
		basicPresence.getElements().add(new ServiceId("rcs"));
		basicPresence.getElements().add(new Status(Basic.OPEN));
		
		document.getElements().add(basicPresence);
		
		return document;
	}
	
	/**
	 * Returns default status lists
	 */
	private static List<String> defaultLists()
	{
		// A new mutable list is built on each call, so callers can remove entries without
		// affecting one another.
		List<String> result = new ArrayList<>();
		result.add("rcs");
		result.add("rcs_poll");
		result.add("rcs_basic_spi_only");
		result.add("rcs_poll_basic_spi_only");
		
		return result;
	}

	/**
	 * Stores the cached self user data to the db if the db has no entry for the self user yet
	 */
	private void syncOwnPresence()
	{
		// The store is keyed by the value d returns for the presentity, the same form
		// initUsersWithState uses for contact ids.
		String id = com.brasavik.rcs.core.ims.network.a.c.d(cachedData.getPresentity());
		if(!presenceDb.contains(id))
		{
			presenceDb.savePresence(cachedData);
		}
	}

	/**
	 * Created in the constructor; both presence listener callbacks feed it.
	 */
	private BatchPresenceUpdater batchUpdater;

	@Override
	public final void deliver(Collection<String> users) 
	{
		// One event with code 90050 is posted for each user in the finished batch.
		for(String user : users)
		{
			dispatchEvent(new PresenceEvent(90050, user));
		}
	}
}
