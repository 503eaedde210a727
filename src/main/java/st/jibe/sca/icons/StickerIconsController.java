/*
 * Builds the sticker picker panel from the catalog held by StickerCatalogManager and the sticker
 * recents, and keeps tab marks in step with ChangedCategoryStore. setUpTabs fills the pager and
 * the tabs; it runs from the constructor and again from every prepare. onTabViewCreated loads each
 * category picture and sets its mark, and onTabSelected clears the mark once a category is opened.
 * The categories field is shared by these methods and maps tab ids back to categories.
 */
package st.jibe.sca.icons;

import android.view.View;

import java.net.URL;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.adapters.picker.StickerPagerAdapter;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.icons.stickers.ChangedCategoryStore;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.stickers.StickerManager;
import st.jibe.sca.icons.stickers.catalog.StickerCategory;
import st.jibe.sca.tabs.IconTab;
import st.jibe.sca.tabs.IndicatorTab;
import st.jibe.sca.tabs.PlainTab;
import st.jibe.sca.tabs.Tab;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.views.StickerPopupController;

/**
 * The sticker picker: a recents page and one page per category of the user's catalog, with the
 * category pictures as tabs and a button to the sticker store. A category that is new or updated
 * carries a mark on its tab until it is opened.
 */
public final class StickerIconsController extends EmojiPanelBase implements EmojiPanelBase.TabViewListener {

    /**
     * Handed to the pager adapter, which reports sticker picks to it.
     */
    private final StickerPopupController.StickerListener listener;
    /**
     * Loads the category pictures into the tab icons, at the tab icon height.
     */
    private final StickerManager iconLoader;
    /**
     * Replaced on every setUpTabs; tab id i refers to entry i - 1.
     */
    private List<StickerCategory> categories;
    /**
     * Stays null as long as the picker has only ever shown the unavailable view.
     */
    private StickerPagerAdapter pagerAdapter;

    public StickerIconsController(View view, StickerPopupController.StickerListener listener) {
        super(view);
        this.listener = listener;

        // The same value is used for width and height, so tab icons are square.
        int iconSize = getTabIconHeight();
        iconLoader = StickerManager.create(getContext(), iconSize, iconSize);
        iconLoader.initialize();

        // The store button's mark is always hidden here.
        IndicatorTab storeTab = new IndicatorTab(getStoreView());
        storeTab.setIndicatorVisible(false);
        getStoreView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openStickers(getContext());
            }
        });

        setUpTabs();
    }

    /**
     * Page 0 is the recents, page i the category i - 1 of the catalog, as in
     * {@link StickerPagerAdapter}; tab ids are the page numbers.
     */
    private void setUpTabs() {
        categories = StickerCatalogManager.getInstance().getCatalog().getCategories();
        boolean noRecents = RecentsManager.getStickerRecents().getCategory().isEmpty();
        // With neither categories nor recents, the unavailable view shows and pagerAdapter keeps
        // its earlier value, null on the first call.
        if (categories.isEmpty() && noRecents) {
            showUnavailable();
            return;
        }
        showContent();

        pagerAdapter = new StickerPagerAdapter(getContext(), categories, listener);
        getPager().setAdapter(pagerAdapter);

        TabsController controller = getTabsController();
        // Clearing first keeps tabs from piling up when prepare rebuilds them.
        controller.clear();
        controller.addTab(new PlainTab(getContext(), 0, R.drawable.ic_recent_tab_selector, R.string.cd_emoticons_recents));
        for (int i = 0; i < categories.size(); i++) {
            StickerCategory category = categories.get(i);
            controller.addTab(new IconTab(getContext(), i + 1, category.getImage(), category.getImageHighlighted()));
        }

        // With no recents the first category opens, so the picker does not start on an empty page.
        controller.selectTab(noRecents && !categories.isEmpty() ? 1 : 0);
    }

    @Override
    public void onTabViewCreated(Tab tab) {
        // Only category tabs are IconTabs; the recents tab is a PlainTab and needs neither picture
        // nor mark.
        if (tab instanceof IconTab) {
            IconTab iconTab = (IconTab) tab;
            URL image = iconTab.getPrimaryUrl();
            if (image != null) {
                iconLoader.loadImage(image.toString(), iconTab.getIcon());
            }
            // Tab id 3, for example, maps to categories index 2.
            StickerCategory category = categories.get(tab.getTabId() - 1);
            iconTab.setIndicatorVisible(getChangedCategories().isChanged(category.getId()));
        }
    }

    @Override
    public void onTabSelected(int position) {
        super.onTabSelected(position);
        // Position 0 is the recents page, which has no mark to clear.
        if (position > 0 && position <= categories.size()) {
            // Opening a category counts as seeing its change.
            getChangedCategories().remove(categories.get(position - 1).getId());
            Tab tab = getTabsController().getTab(position);
            if (tab instanceof IconTab) {
                ((IconTab) tab).setIndicatorVisible(false);
            }
        }
    }

    private static ChangedCategoryStore getChangedCategories() {
        return StickerCatalogManager.getInstance().getChangedCategories();
    }

    /**
     * Rebuilds the pages and tabs each time the picker opens, so categories bought or updated
     * since show up.
     */
    @Override
    public void prepare() {
        super.prepare();
        setUpTabs();
        // Null when the picker has never had content.
        if (pagerAdapter != null) {
            pagerAdapter.reload();
        }
    }
}
