/*
 * Answers client capability requests by passing them to the capability cache of the running RCS
 * engine, or returns an error result when no engine is running.
 */
package st.jibe.sdk.contacts;

import st.jibe.sdk.client.contacts.ContactsServiceResult;
import st.jibe.sdk.client.contacts.IContactsManagement;
import st.jibe.sdk.rcs.RcsEngine;
import st.jibe.sdk.service.ServiceEngines;

/**
 * The engine's contacts management: capability requests, answered through the capability
 * service of the RCS engine by a CapabilitiesUpdateEvent.
 */
public class ContactsManager extends IContactsManagement.Stub {

    @Override
    public ContactsServiceResult refreshCapabilities(String contact) {
        ServiceEngines engines = ServiceEngines.getInstance();
        // Both the service engines and the RCS engine may be absent, for example while the service
        // is starting or stopping.
        RcsEngine rcsEngine = engines == null ? null : engines.getRcsEngine();
        if (rcsEngine == null) {
            // Code 2 with a message reports that no request was made; no event follows.
            return new ContactsServiceResult(2, "The RCS engine is not running");
        }
        return rcsEngine.getCapabilityCache().requestCapabilities(contact);
    }
}
