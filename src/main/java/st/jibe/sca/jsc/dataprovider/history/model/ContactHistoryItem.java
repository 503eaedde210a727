package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.Intent;
import android.text.TextUtils;

import st.jibe.sca.util.contact.ContactInfo;

/**
 * Represents a group of communication items representing a joyn / chat communication with a
 * single contact.
 *
 */
public class ContactHistoryItem extends ConversationSummary {
    private ContactInfo contact;
    private boolean readOnly = false;

    public ContactHistoryItem(ContactInfo contact) {
        this.contact = contact;
    }

    /**
     * Get a refreshed contact - if the contact is a placeholder, this method
     * performs a lookup on the contact address and replaces this item's
     * contact with the result.
     *
     * If the item is not a placeholder - the same instance of the contact info will be returned.
     *
     * @return refreshed ContactInfo instance or existing contact info, if it isn't a placeholder
     */
    public final ContactInfo getContact() {
        // A placeholder is swapped for a fresh lookup on every call until the lookup returns a
        // non-placeholder.
        if (contact.isPlaceholder()) {
            ContactInfo c = ContactInfo.lookup(contact.getAddress());
            contact = c;
        }

        return contact;
    }

    /**
     * Set the read only property of this item.
     */
    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Returns true if this item is set to 'read only' status.
     */
    public final boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((contact == null) ? 0 : contact.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj) && getClass() == obj.getClass()) {
            ContactHistoryItem other = (ContactHistoryItem) obj;
            // Relies on super.equals having already rejected a null obj; the contact field itself
            // must not be null here.
            return contact.equals(other.contact);
        }

        return false;
    }

    @Override
    public final boolean matchesSearch(String searchTerm) {
        return matchesText(contact.getAddress(), searchTerm);
    }

    @Override
    public final boolean matchesItem(CommunicationItem item) {
        // Needs the parent match and the item's user id equal to the contact address.
        return (super.matchesItem(item) && TextUtils.equals(contact.getAddress(), item.getUserId()));
    }

    @Override
    public final void populateIntent(Intent intent) {
        intent.putExtra("jibe.intent.extra.userId", contact.getAddress());
        intent.putExtra("jibe.intent.extra.phoneNumber", contact.getPhoneNumber());
        intent.putExtra("jibe.intent.extra.contactId", contact.getContactId());

        CommunicationItem latestItem = getLatestItem();
        if (latestItem != null) {
            // The session and thread extras are added only when a latest item or a conversation
            // exists.
            intent.putExtra("jibe.intent.extra.sessionid", latestItem.getSessionIdValue());
        }

        if (getHistory() != null) {
            intent.putExtra("jibe.threadId", getHistory().getThreadId());
        }
    }
}
