package st.jibe.sca.listener;

import st.jibe.sca.jsc.dataprovider.history.model.CommunicationItem;

/**
 * Told when no delivery report came in time for a sent message.
 */
public interface DeliveryReportListener {

    /**
     * @return true if the listener dealt with the timeout; when no listener does, the
     * undelivered-messages notification is shown
     */
    boolean onDeliveryReportTimeout(CommunicationItem item);
}
