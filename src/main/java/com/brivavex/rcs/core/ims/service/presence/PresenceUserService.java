/*
 * Keeps local and server copies of three XCAP presence documents: the resource lists, the presence
 * rules and the RLS services. Each is mirrored in a file named from the URL-encoded public URI,
 * together with its last known ETag. onStart must succeed and onStarted must run before anything
 * else works, because they set the XCAP manager and the file prefix. getDocuments first reloads
 * the files, so the cached ETags become the conditions for the server fetches. A fetch writes back
 * a newer copy or creates a default document on 404. The list-editing methods send changes under
 * the resource-lists ETag, lock on the cached map, and update the map and its file only when the
 * server returns a new ETag.
 */
package com.brivavex.rcs.core.ims.service.presence;

import android.text.TextUtils;

import com.brivavex.rcs.core.TerminationReason;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapResponse;
import com.brivavex.rcs.core.ims.protocol.xcap.XcapServiceManager;
import com.brivavex.rcs.core.ims.protocol.xcap.rlsservices.RlsServicesClient;
import com.brivavex.rcs.core.ims.xml.policy.Identity;
import com.brivavex.rcs.core.ims.xml.policy.Rule;
import com.brivavex.rcs.core.ims.xml.policy.RuleSet;
import com.brivavex.rcs.core.ims.xml.policy.SingleIdentity;
import com.brivavex.rcs.core.ims.xml.policy.conditions.ExternalIdentity;
import com.brivavex.rcs.core.ims.xml.policy.conditions.OtherIdentity;
import com.brivavex.rcs.core.ims.xml.presrules.SubscriptionHandling;
import com.brivavex.rcs.core.ims.xml.presrules.oma.ext.ProvideExtension;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideAllDevices;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideAllPersons;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideAllServices;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideAnonymous;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideDevices;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideElement;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvidePersons;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideServices;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceList;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListEntry;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListItem;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListReference;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListsDocument;
import com.brivavex.rcs.core.ims.xml.rls.RlsService;
import com.brivavex.rcs.core.ims.xml.rls.RlsServicesDocument;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;
import com.brasavik.rcs.core.ims.ImsModule;
import com.brasavik.rcs.core.ims.network.keepalive.AddressMatcher;
import com.brasavik.rcs.core.ims.service.ImsService;
import com.brasavik.rcs.platform.file.FileFactory;
import com.brasavik.rcs.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Manages all the User's presence documents
 */
public class PresenceUserService extends ImsService {
    private static final Logger log = Logger.forClass(PresenceService.class.getName());

    /**
     * Cached resource lists keyed by list name. The map object is also the monitor that every list
     * read, edit, load and save synchronizes on. Putting a list under a name that already exists
     * replaces the earlier list.
     */
    private HashMap<String, ResourceList> resourceLists = new HashMap<String, ResourceList>();
    /**
     * Presence-rules document. A load clears its rules in place and parses into the same object,
     * while a 200 fetch with a new ETag replaces the reference with the server's body.
     */
    private RuleSet presRules = new RuleSet();
    /**
     * RLS services document, handled like presRules: cleared and re-parsed in place on load,
     * replaced by the server body on a fetch that brings a new ETag.
     */
    private RlsServicesDocument rls = new RlsServicesDocument();

    /**
     * Captured once at construction. It is the only entry of the default "rcs" list, the identity
     * in the own-presence rule, and the base of every RLS service URI.
     */
    private String userUri;
    /**
     * Base prefix of every XCAP list reference built for the default documents and for the rule
     * conditions.
     */
    private String xcapRootUri;
    /**
     * Assigned only in onStart after the checks pass, so every server call below needs a
     * successful start.
     */
    private XcapServiceManager xcapManager;

    /**
     * Last known ETag per document: index 0 for the resource lists, 1 for the presence rules, 2
     * for the RLS services. Each is sent as the condition of the matching server request, written
     * as the first element of the matching file, and read back from it by loadDocument. An entry
     * stays null until a load or fetch sets it.
     */
    private String[] etags = new String[3];
    /**
     * Prefix added to every cache file name so each public URI gets its own files. It stays null
     * until onStarted, and loadDocuments refuses to run while it is null.
     */
    private String filePrefix;

    public PresenceUserService(ImsModule parent) {
        super(parent);

        // Read from the profile at construction, while the file prefix rereads the profile's
        // public URI at start.
        this.userUri = parent.getUserProfile().getPublicUri();
        this.xcapRootUri = parent.getXcapConfig().getRootUri();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // With presence disabled the service stops itself and returns before xcapManager is
        // assigned, so the started-service checks keep callers away from a null manager.
        if (!getImsModule().getPresenceConfig().isEnabled()) {
            log.debug();
            stopService(TerminationReason.UNKNOWN);
            return;
        }
        // A missing XCAP manager is a hard failure here rather than a silent stop: it throws
        // instead of stopping the service.
        if (getImsModule().getXcapServiceManager() == null) {
            throw new IllegalStateException("XCAPServiceManager not available");
        }
        this.xcapManager = getImsModule().getXcapServiceManager();
    }

    @Override
    protected final void onStarted(){
        super.onStarted();
        // The prefix is derived after start so it reflects the profile's public URI at that
        // moment.
        updateFilePrefix();
    }

    private void updateFilePrefix(){
        // URL encoding turns characters that cannot appear in a file name into percent escapes.
        // For example, "sip:+1@h" becomes "sip%3A%2B1%40h", and with the underscore the
        // resource-lists file is "sip%3A%2B1%40h_resource_lists.xml".
        this.filePrefix =  URLEncoder.encode(getImsModule().getUserProfile().getPublicUri()) + "_";
    }

    /**
     * Fills presence documents with their remote content
     * @return object containing all presence documents of the logged-in service
     * @throws PresenceUserServiceException if an error occurs trying to load the documents
     */
    public final PresenceDocuments getDocuments() throws PresenceUserServiceException {
        // If the service is not started, every field of the result stays null and no file or
        // server is touched.
        PresenceDocuments documents = new PresenceDocuments();
        if (isServiceStarted()) {
            // Loading first matters because it restores the ETags that the three fetches then send
            // as conditions. A fresh cache makes a 304 or an unchanged ETag likely.
            loadDocuments();
            log.debug();
            // Each fetch returns null when nothing new came back: a 304, a 200 with the same ETag,
            // or a 404 that led to a default document being created. A null field therefore means
            // "no new content", not an empty document. An exception from an earlier fetch skips
            // the later ones.
            documents.resourceLists = fetchResourceLists();
            log.debug();
            documents.presRules = fetchPresRules();
            log.debug();
            documents.rls = fetchRls();
        }

        return documents;
    }

    /**
     * Plain result holder filled by getDocuments. Any field may be null, as described there.
     */
    public final class PresenceDocuments {
        /**
         * Resource-lists document
         */
        public List<ResourceList> resourceLists;
        /**
         * Presence Rules document
         */
        public RuleSet presRules;
        /**
         * RLS XCAP document
         */
        public RlsServicesDocument rls;
    }

    private void loadDocuments() {
        // Without a prefix the file names cannot be built, so the in-memory documents and ETags
        // are left exactly as they are.
        if (filePrefix == null) {
            log.warn("Filename was not generated - service was not started correctly");
            return;
        }

        log.debug();
        // Each of the three loads takes its own document's lock, so they need no shared lock here.
        loadResourceLists();
        loadPresRules();
        loadRls();
    }

    private void saveResourceLists() throws IOException {
        // Holding the map lock means the written file is a snapshot of the lists and of etags[0]
        // as they stand together at this moment.
        synchronized (resourceLists) {
            ResourceListsDocument resourceListsDocument = new ResourceListsDocument();
            resourceListsDocument.setLists(resourceLists.values());
            // The file always takes the resource-lists ETag, so the saved document and its
            // condition stay paired for the next load.
            saveDocument(resourceListsDocument, "resource_lists.xml", etags[0]);
        }
    }

    /**
     * Writes one cache file as an ETag element followed by the document's own serialization, the
     * same order loadDocument reads back. An XmlPullParserException is only logged, so the caller
     * sees success. An IOException from opening or writing the file reaches the caller. Locking on
     * the document keeps a concurrent load of the same object from changing it mid-write.
     */
    private void saveDocument(XmlSerializable document, String filename, String etag) throws IOException {
        OutputStream stream = null;
        filename = filePrefix + filename;
        synchronized (document) {
            try {
                stream = FileFactory.getFactory().openFileOutputStream(filename);
                XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();

                // UTF-8 is used on both sides, matching the encoding loadDocument passes to its
                // parser.
                serializer.setOutput(stream, "utf-8");
                serializer.startDocument("utf-8", null);
                serializer.startTag(null, "ETag");
                serializer.text(etag);
                serializer.endTag(null, "ETag");

                document.serialize(serializer);
                serializer.endDocument();
                serializer.flush();

            } catch (XmlPullParserException e) {
                log.logError("Error while saving document: " + e.getMessage(), e);

            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        log.logError("Error while closing stream: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private void loadResourceLists() {
        // The new document is parsed outside the map, and the map is cleared only afterwards.
        // Readers holding the same lock never see a half-filled cache.
        synchronized (resourceLists) {
            ResourceListsDocument document = new ResourceListsDocument();
            loadDocument(document, 0, "resource_lists.xml");

            List<ResourceList> lists = document.getLists();
            resourceLists.clear();
            // Lists are re-keyed by name. If two parsed lists share a name, the one parsed later
            // wins.
            for (ResourceList list : lists) {
                resourceLists.put(list.getName(), list);
            }
        }
    }

    private void loadPresRules() {
        synchronized (presRules) {
            // The old rules are cleared first so that parsing into the same object does not append
            // a second copy of them. A null rule list is simply skipped.
            List<Rule> rules = presRules.getRules();
            if (rules != null) {
                rules.clear();
            }
            loadDocument(presRules, 1, "pres_rules.xml");
        }
    }

    private void loadRls() {
        synchronized (rls) {
            // The old services are cleared first for the same reason as in loadPresRules, so a
            // re-parse never duplicates entries.
            List<RlsService> services = rls.getServices();
            if (services != null) {
                services.clear();
            }
            loadDocument(rls, 2, "rls.xml");
        }
    }

    /**
     * Restores one document and its ETag from the cache file. The index selects which etags slot
     * to fill.
     */
    private void loadDocument(XmlSerializable document, int index, String filename) {
        filename = filePrefix + filename;
        InputStream stream = FileFactory.getFactory().openFileInputStream(filename);
        // A missing file is the normal first-run case: the document and its ETag slot are left
        // untouched, and the next server fetch goes out with whatever ETag is already held.
        if (stream == null) {
            return;
        }

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, "utf-8");
            // Namespace processing lets each document's parse method see namespace-resolved
            // element names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // nextTag moves to the ETag start tag, and nextText returns its text and stops on its
            // end tag. The second nextTag then moves to the document's root element, which is
            // where parse expects to start.
            parser.nextTag();
            etags[index] = parser.nextText();
            parser.nextTag();
            document.parse(parser);

        } catch (Exception e) {
            log.logError("Error while loading document: " + e.getMessage(), e);

        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                log.logError("Error while closing file: " + e.getMessage(), e);
            }
        }
    }

    public final boolean isUserInList(String user, String listName) throws PresenceUserServiceException {
        // Works only on the cached copy and never contacts the server, so the answer reflects the
        // last load, fetch or edit.
        checkServiceStarted();

        synchronized (resourceLists) {
            final ResourceList list = resourceLists.get(listName);
            // An unknown list name is reported as an initialization problem rather than as "not in
            // list".
            if (list == null) {
                throw new PresenceUserServiceException("Presence user service not initialized correctly!");
            }

            // Only direct entries are compared. Reference items, such as those in the composite
            // oma lists, are not followed. A user reached only through a referenced list therefore
            // yields false.
            for (ResourceListItem item : list.getItems()) {
                if (item instanceof ResourceListEntry) {
                    final ResourceListEntry entry = (ResourceListEntry) item;
                    if (AddressMatcher.matches(user, entry.getUri())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Adds users to specified resource list
     */
    public final void addUsersToList(final Set<String> users, final String list) throws PresenceUserServiceException {
        checkServiceStarted();

        String logMessage = "adding users: " + users + " to list: " + list;
        log.debug();
        // The ETag is read before the lock is taken. The whole updated list is then sent with it
        // as the condition, so the server can reject it if its copy has changed since.
        String etag = etags[0];
        synchronized (resourceLists) {
            // The change is built on a copy, so the cache stays untouched unless the server
            // accepts the new list.
            final ResourceList resourceList = withUsersAdded(users, list);
            try {
                XcapResponse response = xcapManager.getPolicyClient().storeList(resourceList, etag);
                String responseMessage = "addUsersToList response :" + response.getStatusCode();
                log.debug();
                switch (response.getStatusCode()) {
                case 200:
                case 201:
                    // everything is going to be alright....
                    if (!TextUtils.equals(response.getEtag(), etag)) {
                        etags[0] = response.getEtag();
                        resourceLists.put(list, resourceList);
                        saveResourceLists();
                    }
                    break;

                case 304:
                    // not modified
                    break;

                default:
                    // Any other status, such as a failed precondition, becomes an exception
                    // carrying the server's status code and body.
                    throw new PresenceUserServiceException(response.getStatusCode(), "Error while adding user to list " + list + ": "
                            + response.getContent());
                }
            } catch (IOException e) {
                throw new PresenceUserServiceException("Error while adding user to: " + list + " message: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Copies the cached list through the ResourceList copy constructor, so the caller can discard
     * the copy if the server refuses it. Example: the cached list holds a, and users is {a, b};
     * the contains check uses entry equality and skips a, so the copy holds a then b.
     */
    private ResourceList withUsersAdded(final Set<String> users, String list) {
        final ResourceList previous = resourceLists.get(list);
        final ResourceList resourceList = new ResourceList(previous);
        List<ResourceListItem> items = resourceList.getItems();
        for (String user : users) {
            ResourceListEntry resourceListEntry = new ResourceListEntry(user);
            if (!items.contains(resourceListEntry)) {
                items.add(resourceListEntry);
            }
        }
        return resourceList;
    }
    /**
     * Adds user to specified resource list
     */
    public final void addUserToList(final String user, final String list) throws PresenceUserServiceException {
        checkServiceStarted();

        String logMessage = "adding user: " + user + " to list: " + list;
        log.debug();
        // Unlike addUsersToList, only the single entry is sent to the server, through addEntry,
        // instead of the whole list.
        final ResourceListEntry resourceListEntry = new ResourceListEntry(user);
        String etag = etags[0];
        synchronized (resourceLists) {
            try {
                XcapResponse response = xcapManager.getPolicyClient().addEntry(list, resourceListEntry, etag);
                String responseMessage = "addUserToList response :" + response.getStatusCode();
                log.debug();
                switch (response.getStatusCode()) {
                case 200:
                case 201:
                    // everything is going to be alright....
                    if (!TextUtils.equals(response.getEtag(), etag)) {
                        etags[0] = response.getEtag();
                        // On success the entry is appended to the cached list directly, with no
                        // contains check. This needs the list to be present in the cache under
                        // this name.
                        resourceLists.get(list).getItems().add(resourceListEntry);
                        saveResourceLists();
                    }
                    break;

                case 304:
                    // not modified
                    break;

                default:
                    throw new PresenceUserServiceException(response.getStatusCode(), "Error while adding user to list " + list + ": "
                            + response.getContent());
                }
            } catch (IOException e) {
                throw new PresenceUserServiceException("Error while adding user to: " + list + " message: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Builds a trimmed copy of the cached list, or returns null when none of the users was in it,
     * which lets the caller skip the server call. Example: cached {a, b} with users {c} gives
     * null; users {b, c} gives a copy holding {a}.
     */
    private ResourceList withUsersRemoved(final Set<String> users, String list) {
        final ResourceList previous = resourceLists.get(list);
        final ResourceList resourceList = new ResourceList(previous);
        List<ResourceListItem> items = resourceList.getItems();
        boolean removed = false;
        for (String user : users) {
            ResourceListEntry resourceListEntry = new ResourceListEntry(user);
            removed |= items.remove(resourceListEntry);
        }
        return removed ? resourceList : null;
    }
    /**
     * Removes user from specified list
     */
    public final void removeUserFromList(final String user, final String list) throws PresenceUserServiceException {
        checkServiceStarted();

        String logMessage = "removing user: " + user + " from list: " + list;
        log.debug();
        final ResourceListEntry resourceListEntry = new ResourceListEntry(user);
        String etag = etags[0];
        synchronized (resourceLists) {
            try {
                // Only the single entry is deleted on the server, under the cached resource-lists
                // ETag.
                XcapResponse response = xcapManager.getPolicyClient().removeEntry(list, resourceListEntry, etag);
                String responseMessage = "removeUserFromList response :" + response.getStatusCode();
                log.debug();
                switch (response.getStatusCode()) {
                    case 200:
                    // A 404 counts as success here: the entry is absent on the server either way,
                    // so the cached copy is brought in line too.
                    case 404:
                        // everything is going to be alright....
                        if (!TextUtils.equals(response.getEtag(), etag)) {
                            etags[0] = response.getEtag();
                            ResourceList cachedList = resourceLists.get(list);
                            // A list missing from the cache is tolerated. The new ETag is still
                            // recorded, and the file is still rewritten.
                            if (cachedList != null) {
                                cachedList.getItems().remove(resourceListEntry);
                            }
                            saveResourceLists();
                        }
                        break;

                    default:
                        throw new PresenceUserServiceException(response.getStatusCode(), "Error while removing user from list " + list + ": "
                                + response.getContent());
                }
            } catch (IOException e) {
                throw new PresenceUserServiceException("Error while removing user from: " + list + " message: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Remove users from specified lists
     */
    public final void removeUsersFromLists(Set<String> users, List<String> lists) throws PresenceUserServiceException {
        checkServiceStarted();

        boolean changed = false;
        synchronized (resourceLists) {
            try {
                for (String list : lists) {
                    // The ETag is re-read on every pass because a success on an earlier list
                    // replaces etags[0]. Example: lists [A, B], where A returns e2; the request
                    // for B is then sent with e2.
                    String etag = etags[0];
                    ResourceList resourceList = withUsersRemoved(users, list);
                    // Lists where none of the users appears are skipped without any server call.
                    if (resourceList != null) {
                        String logMessage = "removing users: " + users + " from list: " + list;
                        log.debug();
                        try {
                            XcapResponse response = xcapManager.getPolicyClient().storeList(resourceList, etag);
                            String responseMessage = "removeUserFromList response :" + response.getStatusCode();
                            log.debug();
                            switch (response.getStatusCode()) {
                                case 200:
                                case 404:
                                    if (!TextUtils.equals(response.getEtag(), etag)) {
                                                etags[0] = response.getEtag();
                                        // The trimmed copy replaces the cached list. changed
                                        // becomes true only if a list was already cached under
                                        // that name, and a true value is never reset.
                                        changed = resourceLists.put(list, resourceList) != null || changed;
                                    }
                                    break;
                                case 304:
                                    // not modified
                                    break;
                                default:
                                    throw new PresenceUserServiceException(response.getStatusCode(), "Error while removing user from list "
                                            + list + ": " + response.getContent()
                                    );
                            }
                        } catch (IOException e) {
                            throw new PresenceUserServiceException("Error while removing user from: " + list + " message: " + e.getMessage(), e);
                        }
                    }
                }
            } finally {
                // persist whatever was changed, also when a later list failed
                if (changed) {
                    try {
                        saveResourceLists();
                    } catch (IOException e) {
                        throw new PresenceUserServiceException("Error while saving resource lists after removing user from : " + lists + " message: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    public final void removeUserFromLists(String user, List<String> lists) throws PresenceUserServiceException {
        checkServiceStarted();

        boolean changed = false;
        // One entry object is reused for every list. Removal from the cached lists relies on entry
        // equality, not on identity.
        final ResourceListEntry resourceListEntry = new ResourceListEntry(user);
        synchronized (resourceLists) {
            try {
                for (String list : lists) {
                    String etag = etags[0];
                    String logMessage = "removing users: " + user + " from list: " + list;
                    log.debug();
                    try {
                        // Each list gets its own removeEntry request. There is no local pre-check,
                        // so every list in the argument costs one server call.
                        XcapResponse response = xcapManager.getPolicyClient().removeEntry(list, resourceListEntry, etag);
                        String responseMessage = "removeUserFromList response :" + response.getStatusCode();
                        log.debug();
                        switch (response.getStatusCode()) {
                            case 200:
                            case 404:
                                // everything is going to be alright....
                                if (!TextUtils.equals(response.getEtag(), etag)) {
                                    etags[0] = response.getEtag();
                                    ResourceList cachedList = resourceLists.get(list);
                                    // changed becomes true only when the list is cached and
                                    // actually held the entry. A server-side removal of an entry
                                    // the cache never had does not trigger a save, even though the
                                    // new ETag is kept in memory.
                                    changed = (cachedList != null && cachedList.getItems().remove(resourceListEntry)) || changed;
                                }
                                break;

                            case 304:
                                // not modified
                                break;

                            default:
                                throw new PresenceUserServiceException(response.getStatusCode(), "Error while removing user from list " + list + ": "
                                        + response.getContent());
                        }
                    } catch (IOException e) {
                        throw new PresenceUserServiceException("Error while removing user from: " + list + " message: " + e.getMessage(), e);
                    }
                }
            } finally {
                // persist whatever was changed, also when a later list failed
                if (changed) {
                    try {
                        saveResourceLists();
                    } catch (IOException e) {
                        throw new PresenceUserServiceException("Error while saving resource lists after removing user from : " + lists + " message: " + e.getMessage(), e);
                    }
                }
            }
        }
    }


    /**
     * Conditional fetch of the resource-lists document, using the cached ETag.
     */
    private List<ResourceList> fetchResourceLists() throws PresenceUserServiceException {
        String etag = etags[0];
        try {
            XcapResponse response = xcapManager.getPolicyClient().fetchLists(etag);
            logResponse(response);
            switch (response.getStatusCode()) {
            case 200:
                // everything is going to be alright....
                if (!TextUtils.equals(response.getEtag(), etag)) {
                            applyResourceListsResponse(response);
                            saveResourceLists();
                            return new ArrayList<ResourceList>(resourceLists.values());
                }
                // A 200 with the same ETag falls through to the null return, like a 304.
                break;

            case 304:
                // not modified
                break;

            case 404:
                // the document does not exist creating default document
                log.debug();
                // On 404 a default document is created and stored. The method still returns null
                // afterwards, so the new lists reach callers only through the cache.
                createDefaultResourceLists();
                break;

            default:
                throw new PresenceUserServiceException(response.getStatusCode(), "Error while initializing resource lists document");
            }
        } catch (IOException e) {
            throw new PresenceUserServiceException("Error while initializing resource lists document:" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * The response body is an array of lists and is wrapped as a list view for
     * updateLocalResourceLists.
     */
    private void applyResourceListsResponse(XcapResponse<ResourceList[]> response) {
        ResourceList[] lists = response.getBody();
        updateLocalResourceLists(response.getEtag(), Arrays.asList(lists));
    }

    private void updateLocalResourceLists(String newEtag, Iterable<ResourceList> lists) {
        synchronized (resourceLists) {
            String message = "Updating local resource lists, etag: " + newEtag;
            log.debug();
            // The ETag and the lists are replaced under the same lock, so readers of the map never
            // see them out of step.
            etags[0] = newEtag;
            for (ResourceList list : lists) {
                String listName = list.getName();
                resourceLists.put(listName, list);
            }
        }
    }

    /**
     * Builds and stores the default resource-lists document. It holds twelve plain lists, only
     * "rcs" starts non-empty with the user's own URI, and five composite lists refer to the plain
     * ones by XCAP URI. The rule and RLS defaults point at the composite names, so those names
     * must stay in step. On 200 or 201 the lists are cached and saved; any other status throws.
     */
    private void createDefaultResourceLists() throws PresenceUserServiceException {
        try {
            // UTF-8 form encoding lets the URI sit in a single path segment. For example,
            // "sip:+1@h" becomes "sip%3A%2B1%40h".
            String escapedUserUri = URLEncoder.encode(userUri, "utf-8");

            ResourceListsDocument document = new ResourceListsDocument();
            ResourceList rcs = new ResourceList("rcs", "My presence buddies with location sharing");
            rcs.getItems().add(new ResourceListEntry(userUri));
            document.getLists().add(rcs);

            ResourceList rcsBasic = new ResourceList("rcs_basic_spi_only", "My presence buddies without location sharing");
            document.getLists().add(rcsBasic);

            ResourceList rcsPoll = new ResourceList("rcs_poll", "My NON-VIP presence contacts with location sharing");
            document.getLists().add(rcsPoll);

            ResourceList rcsPollBasic = new ResourceList("rcs_poll_basic_spi_only", "My NON-VIP presence contacts without location sharing");
            document.getLists().add(rcsPollBasic);

            ResourceList blockedContacts = new ResourceList("rcs_blockedcontacts", "My blocked contacts");
            document.getLists().add(blockedContacts);

            ResourceList revokedContacts = new ResourceList("rcs_revokedcontacts", "My revoked contacts");
            document.getLists().add(revokedContacts);

            ResourceList pnbChatBlockedUsers = new ResourceList("rcs_pnb_chat_blockedusers", "My chat blacklist");
            document.getLists().add(pnbChatBlockedUsers);

            ResourceList pnbFtBlockedUsers = new ResourceList("rcs_pnb_ft_blockedusers", "My file transfer blacklist");
            document.getLists().add(pnbFtBlockedUsers);

            ResourceList pnbStandaloneBlockedUsers = new ResourceList("rcs_pnb_standalone_blockedusers", "My standalone blacklist");
            document.getLists().add(pnbStandaloneBlockedUsers);

            ResourceList pnbOutChatBlockUsers = new ResourceList("rcs_pnb_outchat_blockedusers", "My outgoing chat blacklist");
            document.getLists().add(pnbOutChatBlockUsers);

            ResourceList pnbOutFtBlockedUsers = new ResourceList("rcs_pnb_outft_blockedusers", "My outgoing file transfer blacklist");
            document.getLists().add(pnbOutFtBlockedUsers);

            ResourceList pnbOutStandaloneBlockedUsers = new ResourceList("rcs_pnb_outstandalone_blockedusers", "My standalone IM blacklist");
            document.getLists().add(pnbOutStandaloneBlockedUsers);

            // oma_buddylist combines rcs and rcs_basic_spi_only. The RLS service with
            // pres-list=rcs points at this list.
            ResourceList buddyList = new ResourceList("oma_buddylist");
            buddyList.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs%22%5D"));
            buddyList.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs_basic_spi_only%22%5D"));
            document.getLists().add(buddyList);

            // oma_grantedcontacts combines rcs and rcs_poll, and the wp_prs_grantedcontacts rule
            // allows the identities it contains.
            ResourceList grantedContacts = new ResourceList("oma_grantedcontacts");
            grantedContacts.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs%22%5D"));
            grantedContacts.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs_poll%22%5D"));
            document.getLists().add(grantedContacts);

            // oma_blockedcontacts combines the blocked and revoked lists, and the
            // wp_prs_blockedcontacts rule blocks the identities it contains.
            ResourceList oma_blockedcontacts = new ResourceList("oma_blockedcontacts");
            oma_blockedcontacts.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs_blockedcontacts%22%5D"));
            oma_blockedcontacts.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs_revokedcontacts%22%5D"));
            document.getLists().add(oma_blockedcontacts);

            // rcs_poll_buddylist combines both poll lists. The RLS service with pres-list=rcs_poll
            // points at it.
            ResourceList rcs_poll_buddylist = new ResourceList("rcs_poll_buddylist");
            rcs_poll_buddylist.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs_poll%22%5D"));
            rcs_poll_buddylist.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs_poll_basic_spi_only%22%5D"));
            document.getLists().add(rcs_poll_buddylist);

            // Combines the two basic-spi-only lists, and the presence rule with the same name
            // allows the identities it contains.
            ResourceList basicSpiOnlyGrantedRules = new ResourceList("rcs_basic_spi_only_grantedcontacts");
            basicSpiOnlyGrantedRules.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs_basic_spi_only%22%5D"));
            basicSpiOnlyGrantedRules.getItems().add(
                    new ResourceListReference(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                            + "/index/~~/resource-lists/list%5B@name=%22rcs_poll_basic_spi_only%22%5D"));
            document.getLists().add(basicSpiOnlyGrantedRules);

            XcapResponse response = getImsModule().getXcapServiceManager().getPolicyClient().storeDocument(document);
            String message = "create document response code: " + response.getStatusCode();
            log.debug();
            if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                // The locally built lists are cached with the ETag the server returned for them.
                // No new fetch is needed to get the stored state.
                updateLocalResourceLists(response.getEtag(), document.getLists());
                saveResourceLists();
            } else {
                throw new PresenceUserServiceException(response.getStatusCode(), "Error while initializing resource lists document");
            }

        } catch (IOException e) {
            throw new PresenceUserServiceException("Error while creating resource lists document:" + e.getMessage(), e);
        }
    }

    /**
     * Conditional fetch of the RLS services document, using the ETag in slot 2.
     */
    private RlsServicesDocument fetchRls() throws PresenceUserServiceException {
        String etag = etags[2];
        try {
            XcapResponse<RlsServicesDocument> response = xcapManager.getElementClient().fetchServices(etag);
            logResponse(response);
            switch (response.getStatusCode()) {
            case 200:
                // everything is going to be alright....
                if (!TextUtils.equals(response.getEtag(), etag)) {
                            // On a new ETag the server body replaces the field and is saved under
                            // that ETag, so the next load restores both together.
                            etags[2] = response.getEtag();
                            this.rls = response.getBody();
                    saveDocument(rls, "rls.xml", response.getEtag());
                    return rls;
                }
                break;

            case 304:
                // not modified
                break;

            case 404:
                // the document does not exist creating default document
                createRls();
                break;

            default:
                throw new PresenceUserServiceException(response.getStatusCode(), "Error while initializing RLS document");
            }
        } catch (IOException e) {
            throw new PresenceUserServiceException("Error while initializing RLS document: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Stores the default RLS document with two presence services. Each URI is the user URI with a
     * pres-list parameter, for example "sip:u@h;pres-list=rcs". Each service's resource list is a
     * composite list from the default resource-lists document. Any status other than 200 or 201
     * throws with the server's code and body.
     */
    private void createRls() throws PresenceUserServiceException {
        try {
            String escapedUserUri = URLEncoder.encode(userUri, "utf-8");
            RlsServicesClient rlsServicesClient = xcapManager.getElementClient();
            RlsService ocs;

            // This local document shadows the field, so the cached RLS document is not changed
            // here.
            RlsServicesDocument rls = new RlsServicesDocument();
            {
                ocs = new RlsService();
                ocs.setUri(userUri + ";pres-list=rcs");
                ocs.getPackages().add("presence");
                ocs.setResourceList(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                        + "/index/~~/resource-lists/list%5B@name=%22oma_buddylist%22%5D");
                rls.getServices().add(ocs);
            }

            {
                ocs = new RlsService();
                ocs.setUri(userUri + ";pres-list=rcs_poll");
                ocs.getPackages().add("presence");
                ocs.setResourceList(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                        + "/index/~~/resource-lists/list%5B@name=%22rcs_poll_buddylist%22%5D");
                rls.getServices().add(ocs);
            }

            XcapResponse response = rlsServicesClient.storeServices(rls);
            if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
                throw new PresenceUserServiceException(response.getStatusCode(), "Error while creating RLS document: " + response.getContent());
            }

        } catch (IOException e) {
            throw new PresenceUserServiceException("Error while creating RLS document: " + e.getMessage(), e);
        }
    }

    /**
     * Conditional fetch of the presence-rules document, using the ETag in slot 1. It behaves like
     * fetchRls: replace and save on a new ETag, null on a 304 or an unchanged ETag, and creation
     * of a default on 404.
     */
    private RuleSet fetchPresRules() throws PresenceUserServiceException {
        String etag = etags[1];
        try {
            XcapResponse<RuleSet> response = xcapManager.getDocumentClient().fetchRules(etag);
            logResponse(response);
            switch (response.getStatusCode()) {
            case 200:
                // everything is going to be alright....
                if (!TextUtils.equals(response.getEtag(), etag)) {
                            etags[1] = response.getEtag();
                            presRules = response.getBody();
                    saveDocument(presRules, "pres_rules.xml", response.getEtag());
                            String message = "Pres-Rules set " + presRules.toString();
                            log.debug();
                            return presRules;
                }
                break;

            case 304:
                // not modified
                break;

            case 404:
                // the document does not exist creating default document
                createPresRules();
                break;

            default:
                throw new PresenceUserServiceException(response.getStatusCode(), "Error while initializing pres rule document");
            }
        } catch (IOException e) {
            throw new PresenceUserServiceException("Error while initializing pres rule document: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds and stores the default presence-rules document with five rules. The own URI is
     * allowed, identities not matched by another rule get CONFIRM, the two granted composite lists
     * are allowed with their transformations, and the blocked composite list is blocked. The
     * stored rules are not cached or saved locally.
     */
    private void createPresRules() throws PresenceUserServiceException {
        String escapedUserUri;
        try {
            escapedUserUri = URLEncoder.encode(userUri, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // without an encoded user URI no rules document is created
            return;
        }

        RuleSet ruleSet = new RuleSet();

        // wp_prs_allow_own
        Rule rule = new Rule("wp_prs_allow_own");
        // The rule is added to the set before it is filled, which works because the set keeps the
        // same object that the following calls fill in.
        ruleSet.getRules().add(rule);
        rule.getConditions().add(new Identity(new SingleIdentity(userUri)));
        rule.getActions().add(SubscriptionHandling.ALLOW);
        rule.getTransformations().add(new ProvideServices((byte) 0));
        rule.getTransformations().add(new ProvidePersons((byte) 0));
        rule.getTransformations().add(new ProvideAllPersons());
        rule.getTransformations().add(new ProvideAnonymous());

        // wp_prs_unlisted
        rule = new Rule("wp_prs_unlisted");
        ruleSet.getRules().add(rule);
        // OtherIdentity is the catch-all condition for watchers no other rule names, so unknown
        // watchers need confirmation.
        rule.getConditions().add(new OtherIdentity());
        rule.getActions().add(SubscriptionHandling.CONFIRM);

        // wp_prs_grantedcontacts
        rule = new Rule("wp_prs_grantedcontacts");
        ruleSet.getRules().add(rule);
        // The condition refers to the composite list by the same XCAP URI form used for the list
        // references. Renaming oma_grantedcontacts in the default lists would leave this rule
        // pointing at nothing.
        rule.getConditions().add(
                new ExternalIdentity(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                        + "/index/~~/resource-lists/list%5B@name=%22oma_grantedcontacts%22%5D"));
        rule.getActions().add(SubscriptionHandling.ALLOW);
        rule.getTransformations().add(new ProvideServices((byte) 0));
        rule.getTransformations().add(new ProvidePersons((byte) 0));
        rule.getTransformations().add(new ProvideDevices((byte) 0));
        rule.getTransformations().add(new ProvideAnonymous());

        // rcs_basic_spi_only_grantedcontacts
        rule = new Rule("rcs_basic_spi_only_grantedcontacts");
        // This rule grants the most: besides the basic transformations it provides all devices and
        // services, the link and service-description elements, and the extension element.
        ruleSet.getRules().add(rule);
        rule.getConditions().add(
                new ExternalIdentity(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                        + "/index/~~/resource-lists/list%5B@name=%22rcs_basic_spi_only_grantedcontacts%22%5D"));
        rule.getActions().add(SubscriptionHandling.ALLOW);
        rule.getTransformations().add(new ProvideServices((byte) 0));
        rule.getTransformations().add(new ProvidePersons((byte) 0));
        rule.getTransformations().add(new ProvideDevices((byte) 0));
        rule.getTransformations().add(new ProvideAllDevices());
        rule.getTransformations().add(new ProvideAllServices());
        rule.getTransformations().add(new ProvideElement("urn:oma:xml:pde:pidf:ext:1.1", "link"));
        rule.getTransformations().add(new ProvideExtension());
        rule.getTransformations().add(new ProvideElement("urn:oma:xml:prs:pidf:oma-pres", "service-description"));

        // wp_prs_blockedcontacts
        rule = new Rule("wp_prs_blockedcontacts");
        ruleSet.getRules().add(rule);
        rule.getConditions().add(
                new ExternalIdentity(xcapRootUri + "/resource-lists/users/" + escapedUserUri
                        + "/index/~~/resource-lists/list%5B@name=%22oma_blockedcontacts%22%5D"));
        // BLOCK has no transformations because nothing is provided to blocked watchers.
        rule.getActions().add(SubscriptionHandling.BLOCK);

        try {
            XcapResponse response = getImsModule().getXcapServiceManager().getDocumentClient().storeRules(ruleSet);
            String message = "storing pres rules documents returned " + response.getStatusCode();
            log.debug();
            // Only 200 and 201 count as a stored document. Anything else throws with the server's
            // status and body.
            if (response.getStatusCode() != 200 && response.getStatusCode() != 201) {
                throw new PresenceUserServiceException(response.getStatusCode(), "Error while creating pres rules document: "
                        + response.getContent());
            }
        } catch (IOException e) {
            throw new PresenceUserServiceException("Error while creating pres rules document: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a message with the status code, ETag and body of a fetch response, for the three
     * fetch methods.
     */
    private static void logResponse(XcapResponse<?> response) {
        String message = "Presence User Service : response code is  " + response.getStatusCode() + "\nETag is " + response.getEtag()
                + "\ncontent is " + response.getContent();
        log.debug();
    }
}
