/*
 * Callback receiving the list index of the tab just activated.
 */
package st.jibe.sca.tabs;

public interface TabSelectionListener {

    void onTabSelected(int index);

}
