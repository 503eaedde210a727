package st.jibe.sdk.client.contacts;

import st.jibe.sdk.client.contacts.ContactsServiceResult;

/**
 * The engine's contacts management, as the client ContactsService reaches it.
 */
interface IContactsManagement {
    /**
     * Starts a capabilities request for the contact.
     *
     * @return a result with the request id the answering CapabilitiesUpdateEvent carries
     */
    ContactsServiceResult refreshCapabilities(String contact);
}
