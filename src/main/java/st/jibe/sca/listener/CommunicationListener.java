package st.jibe.sca.listener;

import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;

/**
 * Receives the history items that CommunicationManager adds or updates, by event category. The
 * manager ORs the answers of all listeners of a category: true means the item was taken (a screen
 * shows it), and then no status-bar notification is raised for it.
 */
public interface CommunicationListener {

    /**
     * Called for a new item: an incoming message, transfer, call or share, or one just sent.
     *
     * @return true if this listener took the item
     */
    boolean onItemAdded(CommunicationItem item);

    /**
     * Called when the state of an item changed (sent, delivered, displayed, progress, ...).
     *
     * @return true if this listener took the change
     */
    boolean onItemUpdated(CommunicationItem item);
}
