package st.jibe.sca.app;

/**
 * The listener interface for receiving updates on discovered
 * services
 */
public interface ServiceListener {

    /**
     * Called when a service is first discovered.
     */
    public void onServiceFound(ServiceInfo info);

    public void onServiceUpdated(ServiceInfo info);

    /**
     * Called when a previously found service is no longer available.
     */
    public void onServiceLost(ServiceInfo info);
    
}
