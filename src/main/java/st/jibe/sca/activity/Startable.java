package st.jibe.sca.activity;

/**
 * Implemented by components that can be started.
 */
public interface Startable {

    /**
     * Starts the component
     */
    public void start();
}
