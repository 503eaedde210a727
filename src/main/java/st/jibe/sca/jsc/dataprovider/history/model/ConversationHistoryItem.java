/*
 * Contact history entry for a message store, created with unknown contact info and the store set
 * as its history.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.contact.ContactInfo;

public final class ConversationHistoryItem extends ContactHistoryItem {

    public ConversationHistoryItem(MessageStore messageStore) {
        super(ContactInfo.UNKNOWN);
        setHistory(messageStore);
    }
}
