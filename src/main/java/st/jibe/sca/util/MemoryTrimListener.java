package st.jibe.sca.util;

/**
 * Told by the application when the system asks it to trim memory, so caches can be shrunk.
 */
public interface MemoryTrimListener {

    /**
     * @param level the trim level given to Application.onTrimMemory
     */
    void onTrimMemory(int level);
}
