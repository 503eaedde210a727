/*
 * Keeps an ordered list of tabs plus a lookup by id, mirrors each tab's view in a
 * ViewPagerIndicator, and tracks the selected tab. A tab click or a select call goes through
 * activateTab. activateTab moves the indicator selection to the tab's list index and records the
 * tab, then reports that index to the selection listener if one is set. Page scrolling moves only
 * the indicator, never the selection.
 */
package st.jibe.sca.tabs;

import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import st.jibe.sca.views.ViewPagerIndicator;

public abstract class TabController implements View.OnClickListener {

    /**
     * Subclasses use this to look up tabs by id. A duplicate id replaces the earlier entry here,
     * while the list keeps both tabs.
     */
    protected SparseArray<Tab> tabsById = new SparseArray<Tab>();
    private List<Tab> tabs = new ArrayList<Tab>();
    private ViewPagerIndicator indicator;
    private Tab selectedTab;
    private TabSelectionListener selectionListener;

    public TabController(final ViewPagerIndicator indicator) {
        this.indicator = indicator;
    }

    public final void setSelectionListener(final TabSelectionListener
            selectionListener) {
        this.selectionListener = selectionListener;
    }

    public final void addTab(final Tab tab) {
        // onTabAdded runs first, so subclasses see the tab before it is clickable or shown in the
        // indicator.
        onTabAdded(tab);
        tab.setClickListener(this);
        tabsById.put(tab.getTabId(), tab);
        tabs.add(tab);
        indicator.addTab(tab.getView());
    }

    public final Iterator<Tab> tabIterator() {
        return tabs.iterator();
    }

    @Override
    public void onClick(final View v) {
        final Tab tab = (Tab) v.getTag();
        // Clicking the tab that is already selected does nothing, so the listener is not told
        // again.
        if (selectedTab != tab) {
            activateTab(tab);
        }
    }

    public final Tab getSelectedTab() {
        return selectedTab;
    }

    /**
     * Unlike onClick, this runs even when the tab is already selected.
     */
    protected void activateTab(final Tab tab) {
        updateSelection(tab);
        notifyListener(tab);
    }

    private void updateSelection(final Tab tab) {
        // A tab not in the list gives index -1.
        final int index = indexOfTab(tab);
        indicator.setSelectedTab(index);
        selectedTab = tab;
    }

    private void notifyListener(final Tab tab) {
        if (selectionListener != null) {
            final int index = indexOfTab(tab);
            selectionListener.onTabSelected(index);
        }
    }

    private int indexOfTab(final Tab tab) {
        return tabs.indexOf(tab);
    }

    protected void onTabAdded(final Tab tab) {
    }

    public final int getSelectedIndex() {
        // With no selection, this returns -1.
        return indexOfTab(getSelectedTab());
    }

    public final Tab getTab(final int index) {
        return tabs.get(index);
    }

    public final Tab getTabById(final int id) {
        // SparseArray returns null for an unknown id.
        return (Tab) tabsById.get(id);
    }

    public final void selectTabById(final int id) {
        activateTab(getTabById(id));
    }

    public final void selectTab(final int index) {
        activateTab(tabs.get(index));
    }

    public final void onPageScrolled(
            final int position, final float positionOffset) {
        indicator.setIndicatorOffset(position, positionOffset);
    }

    public final void setIndicatorPosition(final int position) {
        indicator.setIndicator(position);
    }

    /**
     * Leaves selectedTab unchanged; clearSelection resets that.
     */
    public final void clear() {
        tabsById.clear();
        tabs.clear();
        indicator.removeTabs();
    }

    public final void showIndicator() {
        indicator.setVisibility(View.VISIBLE);
    }

    public final void hideIndicator() {
        indicator.setVisibility(View.GONE);
    }

    public final void clearSelection() {
        indicator.clearSelectedTab();
        selectedTab = null;
    }

    /**
     * Clears the selection and disables every tab in the indicator; the tabs stay registered.
     */
    public final void reset() {
        clearSelection();
        indicator.setEnabledAll(false);
    }

    public final void setTabEnabled(final int index, final boolean enabled) {
        indicator.setEnabled(index, enabled);
    }
}
