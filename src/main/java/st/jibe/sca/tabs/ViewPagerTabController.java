/*
 * Tab controller that can set a badge count on a tab by id.
 */
package st.jibe.sca.tabs;

import st.jibe.sca.views.ViewPagerIndicator;

public final class ViewPagerTabController extends TabController {

    public ViewPagerTabController(
            final ViewPagerIndicator indicator) {
        super(indicator);
    }

    public final void setTabBadge(final int id, final int count) {
        // The cast requires the tab with that id to be a BadgeTab; unknown ids are ignored.
        final BadgeTab tab = (BadgeTab)tabsById.get(id);
        if (tab != null) {
            tab.setCount(count);
        }
    }
}
