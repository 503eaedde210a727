/*
 * Base for panels that show pages of icons in a ViewPager under a tab strip, and keeps the two in
 * step. Page swipes move the indicator and select the matching tab through TabsController. Tab
 * selections come back through onTabSelected, which moves the pager without animation and places
 * the indicator. Subclasses fill the pager and tabs, switch between content and the unavailable
 * message with showContent or showUnavailable, and call prepare so that isReady turns true.
 */
package st.jibe.sca.icons;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import st.jibe.sca.R;
import st.jibe.sca.tabs.Tab;
import st.jibe.sca.tabs.TabController;
import st.jibe.sca.tabs.TabSelectionListener;
import st.jibe.sca.views.ViewPagerIndicator;

public abstract class EmojiPanelBase implements TabSelectionListener {

	private Context context;
	private ViewPager pager;
	private View storeView;
	protected TabsController tabsController;
	private TextView unavailableView;
	private boolean ready;
	/**
	 * Used for both the width and the height of every tab icon.
	 */
	private final int tabIconHeight;
	
	public EmojiPanelBase(View view) {
		context = view.getContext();
		
		// This must be set before bindViews, because the TabsController created there reads it for
		// its layout params; if it were assigned later it would still be 0.
		tabIconHeight = context.getResources().getDimensionPixelSize(R.dimen.tab_icon_height);
		
		bindViews(view);
	}
	
	private void bindViews(View container) {
		
		storeView = container.findViewById(R.id.store);
		pager = (ViewPager) container.findViewById(R.id.icons_pager);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				// Swipes drive the indicator and the selected tab, so the tabs follow the pager.
				tabsController.onPageScrolled(position, offset);
			}
			
			@Override
			public void onPageSelected(int position) {
				tabsController.selectTab(position);
			}
		});
		
		final ViewPagerIndicator indicator = (ViewPagerIndicator) container.findViewById(R.id.icons_category_indicator);
        tabsController = new TabsController(indicator);
		// A subclass that implements TabViewListener is told of each tab view it adds.
		if (this instanceof TabViewListener) {
			tabsController.setListener((TabViewListener) this);
		}
		// Tab clicks move the pager through onTabSelected.
		tabsController.setSelectionListener(this);

		unavailableView = (TextView) container.findViewById(R.id.unavailable);
	}
	
	/**
	 * A hook for subclasses; it does nothing here.
	 */
	public void release() {}
	
	protected final void showUnavailable() {
		unavailableView.setVisibility(View.VISIBLE);
		pager.setVisibility(View.GONE);			
	}

	protected final View getStoreView() {
		return storeView;
	}
	
	@Override
	public void onTabSelected(int position) {
        // setCurrentItem is skipped when the pager already shows that page, as when the selection
        // came from a swipe. A negative position leaves the pager alone but is still passed to
        // setIndicatorPosition.
        if (position >= 0 && pager.getCurrentItem() != position) {
            pager.setCurrentItem(position, false);
        }
        
        tabsController.setIndicatorPosition(position);
	}

	public final int getCurrentTab() {
		return tabsController.getSelectedIndex();
	}
	
	public final void selectTab(int index) {
		tabsController.selectTab(index);
	}

	protected final void showContent() {
		unavailableView.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);			
	}
	
	protected final ViewPager getPager() {
		return pager;
	}
	
	protected final TabsController getTabsController() {
		return tabsController;
	}
	
	protected final Context getContext() {
		return context;
	}
	
	protected final int getTabIconHeight() {
		return tabIconHeight;
	}
	
	/**
	 * Subclasses that override this call super so that isReady turns true.
	 */
	public void prepare() {
		markReady();
	}
	
	private void markReady() {
		ready = true;
	}
	
	public final boolean isReady() {
		return ready;
	}
	/**
	 * Notified whenever a tab has been added to the tabs controller.
	 */
	protected interface TabViewListener {
		void onTabViewCreated(Tab tab);
	}
	
	/**
	 * Gives each added tab the square icon layout params and passes the tab to the listener, if
	 * one is set.
	 */
	protected final class TabsController extends TabController {
		private final android.widget.FrameLayout.LayoutParams layoutParams;
		private TabViewListener listener;
		
		public TabsController(ViewPagerIndicator indicator) {
			super(indicator);
			// One LayoutParams instance is shared by every tab icon.
			layoutParams = new FrameLayout.LayoutParams(tabIconHeight, tabIconHeight);
		}

		public final void setListener(TabViewListener listener) {
			this.listener = listener;
		}
		
		@Override
		protected void onTabAdded(Tab tab) {
			final View tabView = tab.getIcon();
			tabView.setLayoutParams(layoutParams);
			
			if (listener != null) {
				listener.onTabViewCreated(tab);
			}
		}
		
	}
}
