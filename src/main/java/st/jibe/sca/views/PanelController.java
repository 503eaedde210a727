/*
 * Declares a panel's start and end ids, reset, availability, loaded state and tab selection.
 */
package st.jibe.sca.views;

public interface PanelController {
    long getEndId();

    long getStartId();

    void reset();

    boolean isAvailable();

    boolean isLoaded();

    void setTab(int tab);
}
