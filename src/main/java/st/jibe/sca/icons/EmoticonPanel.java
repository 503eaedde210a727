/*
 * Emoji panel that fills the base pager with an EmoticonPagerAdapter and adds one tab for each
 * EmoticonCategory. It opens on the recents tab when recents exist and on the next tab otherwise.
 * Tabs are built in the constructor and rebuilt on each prepare.
 */
package st.jibe.sca.icons;

import android.view.View;

import st.jibe.sca.adapters.picker.EmoticonPagerAdapter;
import st.jibe.sca.icons.recents.RecentsManager;
import st.jibe.sca.tabs.PlainTab;
import st.jibe.sca.views.EmoticonToggle;

public final class EmoticonPanel extends EmojiPanelBase {

	private final EmoticonToggle.IconListener listener;

	public EmoticonPanel(View view, EmoticonToggle.IconListener listener) {
		super(view);
		
		this.listener = listener;
		
		setUpTabs();
	}

	private void setUpTabs() {
		showContent();

		final EmoticonPagerAdapter pagerAdapter = new EmoticonPagerAdapter(listener);
		getPager().setAdapter(pagerAdapter);

		final TabsController controller = getTabsController();
        // Clearing first lets prepare rebuild the tabs without duplicating the ones the
        // constructor added.
        controller.clear();

        for (EmoticonCategory category : EmoticonCategory.values()) {
        	final PlainTab tab = new PlainTab(getContext(), category.ordinal(), category.getIconRes(), category.getTitleRes());
            controller.addTab(tab);
        }

		final Emoticon[] recentEmoticons = RecentsManager.getEmojiRecents().getEmoticons();

		// With no recents the panel opens on tab 1, the category declared after RECENTS, instead
		// of an empty page.
		if (recentEmoticons == null || recentEmoticons.length == 0) {
			controller.selectTab(1);
		}
		else {
			controller.selectTab(0);
		}
	}

	@Override
	public void prepare() {
		super.prepare();
		setUpTabs();
	}
}
