package st.jibe.sca.sharing;

import st.jibe.sca.jsc.dataprovider.history.model.FileTransferItem;

/**
 * Listener interface for notifying about selected history items.
 */
public interface HistoryItemListener {
    /**
     * Called on selection of history item.
     *
     * @param ftHistoryItem the selected history item
     */
    void onItemSelected(FileTransferItem ftHistoryItem);
}
