/*
 * Builds and maintains the row of share-category tabs inside a ViewPagerIndicator. It sizes each
 * tab icon to the screen width and reports the activated ShareCategory to a CategoryListener. The
 * constructor finds the indicator, wraps it in the inner TabAdapter and calls reloadTabs.
 * reloadTabs adds one ShareTab per category from ShareTabs, computes the width, padding and margin
 * fields that TabAdapter.styleTab reads as each tab is added, and applies enabled states. When the
 * stickers UI feature is on, the object also listens for changed sticker categories and shows
 * their count on the sticker tab's badge. Counts that arrive off the main looper are routed
 * through WeakHandler.
 */
package st.jibe.sca.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import st.jibe.sca.R;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.icons.stickers.ChangedCategoryStore;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.tabs.BadgeTab;
import st.jibe.sca.tabs.ShareTab;
import st.jibe.sca.tabs.Tab;
import st.jibe.sca.tabs.TabController;
import st.jibe.sca.tabs.TabSelectionListener;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.views.ViewPagerIndicator;

public final class ShareCategoryTabs implements TabSelectionListener, ChangedCategoryStore.ChangeListener {
    private CategoryListener listener;
    private TabAdapter tabs;
    /**
     * Set only when TabAdapter.activateTab runs and reset to null by clearSelection, so it stays
     * null until a tab is activated.
     */
    private ShareCategory selectedCategory;
    private boolean enabled = true;
    /**
     * Starts false, so the FILE tab is disabled until setFileEnabled(true) is called.
     */
    private boolean fileEnabled;
    private Context context;
    /**
     * Either a pixel width or ViewGroup.LayoutParams.MATCH_PARENT, which tells styleTab to leave
     * the icon's layout untouched.
     */
    private int tabWidth;
    private int tabPadding;
    /**
     * Mode 1 spreads the screen width over at most 6 tabs; any other value uses at most 9.
     */
    private int mode;
    private int tabTopMargin;
    private WeakHandler handler;

    public ShareCategoryTabs(View rootView, int mode) {
        this.mode = mode;
        this.context = rootView.getContext();
        // Created before setupIndicator because reloadTabs may register this object for change
        // callbacks, which post to this handler. The handler is bound to the looper of the thread
        // running the constructor.
        handler = new WeakHandler(this);
        setupIndicator(rootView);
    }

    /**
     * Sets the listener notified about category selection.
     *
     * @param listener the listener to set
     */
    public void setListener(CategoryListener listener) {
        this.listener = listener;
    }

    private void setupIndicator(View rootView) {
        ViewPagerIndicator vpi = (ViewPagerIndicator) rootView.findViewById(R.id.share_category_indicator);
        tabs = new TabAdapter(vpi);
        tabs.setSelectionListener(this);
        reloadTabs();
    }

    /**
     * Called again by setMode, so the adapter is cleared first to avoid duplicate tabs.
     * computeTabSizes must run before addTab because TabAdapter.onTabAdded styles each icon from
     * tabWidth, tabPadding and tabTopMargin at the moment it is added.
     */
    private void reloadTabs() {
        tabs.clear();
        final ShareCategory[] shareCategories = ShareTabs.getInstance().getTabs();
        computeTabSizes(shareCategories.length);

        for (ShareCategory shareCategory : shareCategories) {
            ShareTab tab =
                new ShareTab(context, shareCategory.ordinal(), shareCategory.getIconRes(), shareCategory.getTitleRes());
            tabs.addTab(tab);
        }

        if (FeatureSupport.isStickersUiEnabled()) {
            // Runs after the tabs exist, because applyStickerCount looks up the STICKER tab by id
            // and casts it to BadgeTab.
            refreshStickerCount();
            StickerCatalogManager.getInstance().getChangedCategories().addListener(this);
        }

        updateTabStates();
    }

    private void refreshStickerCount() {
        ChangedCategoryStore changedCategories =
            StickerCatalogManager.getInstance().getChangedCategories();

        applyStickerCount(changedCategories.countChanged());
    }

    /**
     * Worked example: a 1080 px wide screen in a mode other than 1, with 12 categories, gives
     * min(9, 12) = 9 usable tabs and a tabWidth of 120. With a 96 px icon, spaceLeft is 24, so
     * tabPadding is the icon padding plus 12. The context must be an Activity for the screen size
     * lookup.
     */
    private void computeTabSizes(int tabCount) {
        final int minTabCount = 9;
        final int minFallbackTabCount = 6;

        // Make sure that the tabs fit the screen and add top space if there is room.
        final Point screenSize = AppUtils.getScreenSize((Activity) context);
        int usableTabCount = mode == 1 ? minFallbackTabCount : minTabCount;
        usableTabCount = Math.min(usableTabCount, tabCount);

        // Float division, then truncation. Fewer categories widen each tab: 5 tabs on 1080 px give
        // 216.
        tabWidth = (int) ((float) screenSize.x / usableTabCount);

        // Fall back to the default sizing when the icon does not fit into the computed tab width
        final int tabIconWidth = context.getResources().getDimensionPixelSize(R.dimen.tab_icon_height);
        if (tabWidth < tabIconWidth) {
            // On this path tabPadding and tabTopMargin keep their earlier values, but styleTab
            // ignores them when the width is MATCH_PARENT.
            tabWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            return;
        }

        final int tabIconPadding = context.getResources().getDimensionPixelSize(R.dimen.tab_icon_padding);

        // Compute extra tab padding and top margin when there is room for the icon.
        final int spaceLeft = tabWidth - tabIconWidth;
        // The spare width is split evenly between the left and right padding; integer division
        // drops an odd pixel.
        tabPadding = tabIconPadding + spaceLeft / 2;

        tabTopMargin = context.getResources().getDimensionPixelSize(R.dimen.tab_top_margin);
    }

    /**
     * Returns currently selected category.
     *
     * @return currently selected category
     */
    public ShareCategory getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Sets new mode for the Category Tabs. If the mode changed the indicator is reloaded and the
     * previous selection is restored.
     *
     * @param mode the new mode
     */
    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;

            // reloadTabs clears the adapter, so the index is read first and reapplied afterwards.
            // An index of -1 means nothing was selected, and that case is skipped.
            final int selectedIndex = tabs.getSelectedIndex();
            reloadTabs();

            if (selectedIndex != -1) {
                tabs.selectTab(selectedIndex);
            }
        }
    }

    public void clearSelection() {
        tabs.clearSelection();
        selectedCategory = null;
    }

    /**
     * Sets the enabled state to this tabs instance. Tabs (and the indicator) are enabled by default.
     *
     * @param enabled true if tabs and the indicator should be enabled
     */
    public void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            updateTabStates();
        }
    }

    /**
     * When disabled, the adapter is reset as a whole. Otherwise each tab is visited in adapter
     * order, with position matching that order. FILE follows fileEnabled and every other category
     * is enabled.
     */
    private void updateTabStates() {
        if (!enabled) {
            tabs.reset();
        } else {
            final ShareCategory[] categories = ShareCategory.values();
            final Iterator<Tab> iterator = tabs.tabIterator();

            int position = 0;
            while (iterator.hasNext()) {
                ShareCategory category = categories[iterator.next().getTabId()];
                switch(category) {
                    case FILE:
                        tabs.setTabEnabled(position, fileEnabled);
                        break;
                    default:
                        tabs.setTabEnabled(position, true);
                        break;
                }
                position++;
            }
        }
    }

    @Override
    public void onTabSelected(int index) {
        // Only moves the indicator; the selected category and the listener are updated in
        // TabAdapter.activateTab.
        tabs.setIndicatorPosition(index);
    }

    private BadgeTab getStickerTab() {
        return (BadgeTab) tabs.getTabById(ShareCategory.STICKER.ordinal());
    }

    /**
     * Re-applies all tab states even if the flag is unchanged.
     */
    public void setFileEnabled(boolean fileEnabled) {
        this.fileEnabled = fileEnabled;
        updateTabStates();
    }

    @Override
    public void onCategoryChanged(int count) {
            // Callbacks may come from any thread. The badge is updated directly only when already
            // on the main looper.
            boolean mainThread = Looper.myLooper() == Looper.getMainLooper();

            if (mainThread) {
                applyStickerCount(count);
            } else {
                // what 0 with arg1 carrying the count, which WeakHandler.handleMessage hands to
                // applyStickerCount.
                Message.obtain(handler, 0, count, 0).sendToTarget();
            }
    }

    private void applyStickerCount(int count) {
        BadgeTab stickerTab = getStickerTab();
        stickerTab.setCount(count);
    }

    public interface CategoryListener {
        void onCategorySelected(ShareCategory category);
    }

    /**
     * Holds its owner weakly so queued messages do not keep the tabs alive. If the owner has been
     * collected, the message is dropped.
     */
    private static final class WeakHandler extends Handler {
        private final WeakReference<ShareCategoryTabs> owner;

        public WeakHandler(ShareCategoryTabs categories) {
            owner = new WeakReference<>(categories);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final ShareCategoryTabs actual = owner.get();
            if (actual != null) {
                switch (msg.what) {
                    case 0:
                        actual.applyStickerCount(msg.arg1);
                        break;
                }
            }
        }
    }

    /**
     * Non-static so it can read the outer sizing fields and update selectedCategory and listener.
     */
    private final class TabAdapter extends TabController {
        public TabAdapter(ViewPagerIndicator panel) {
            super(panel);
        }

        @Override
        protected void onTabAdded(Tab tab) {
            styleTab(tab.getIcon());
        }

        private void styleTab(ImageView icon) {
            if (tabWidth != ViewGroup.LayoutParams.MATCH_PARENT) {
                // Assumes the icon sits in a FrameLayout, since its layout params are cast to
                // FrameLayout.LayoutParams.
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
                params.width = tabWidth;
                params.topMargin = tabTopMargin;
                icon.setLayoutParams(params);

                // Padding has to be increased manually since indicator's paint length depends on its width:
                // increased left padding = increased indicator width; asymmetrical bottom padding = moved
                // indicator position
                final int paddingLeft = tabPadding;
                final int paddingTop = icon.getPaddingTop();
                final int paddingRight = tabPadding;
                // Adds the top margin to the bottom padding as well, keeping the indicator
                // position offset consistently with the margin.
                final int paddingBottom = icon.getPaddingBottom() + tabTopMargin;
                icon.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }

        @Override
        protected void activateTab(Tab tab) {
            super.activateTab(tab);
            final ShareCategory category = ShareCategory.values()[tab.getTabId()];
            // Recorded before notifying, so a listener calling getSelectedCategory sees the new
            // value.
            selectedCategory = category;

            if (listener != null) {
                listener.onCategorySelected(category);
            }
        }
    }

    /**
     * Releases the listeners this object holds.
     */
    public void release() {
        // Unregisters from the same store that reloadTabs registered with, then drops the category
        // listener.
        StickerCatalogManager.getInstance()
            .getChangedCategories()
            .removeListener(this);

        setListener(null);
    }
}
