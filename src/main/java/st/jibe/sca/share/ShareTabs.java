/*
 * Builds the ordered list of share portal tabs once from a string array resource. It drops the
 * video gallery tab when the device disables it and the sticker tab when the stickers UI is off.
 */
package st.jibe.sca.share;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.DeviceUtils;

/**
 * Keeps track of the different tabs in the share portal
 * (images, videos, stickers, audio, location, files and contacts)
 * used for image/video/file sharing.
 */
public final class ShareTabs {
	private static ShareTabs instance;

	/**
	 * Filled once in the constructor; getTabs returns this same array, so all callers share it.
	 */
	private ShareCategory[] tabs;

	/**
	 * Lazily created on the first call, without synchronization.
	 */
	public static ShareTabs getInstance() {
		if (instance == null) {
			instance = new ShareTabs();
		}
		return instance;
	}

	protected ShareTabs() {
		// Each entry must match a ShareCategory constant name exactly; otherwise valueOf throws
		// IllegalArgumentException.
		final String[] categoryIds = JibeApplication.getInstance().getResources().getStringArray(R.array.share_tab_order);
		final List<ShareCategory> order = new ArrayList<>(categoryIds.length);
		for (final String id : categoryIds) {
			final ShareCategory category = ShareCategory.valueOf(id);
			if (category == ShareCategory.VIDEO_GALLERY && DeviceUtils.isVideoGalleryDisabled()) {
				continue;
			}
			if (category == ShareCategory.STICKER && !FeatureSupport.isStickersUiEnabled()) {
				continue;
			}

			order.add(category);
		}
		tabs = order.toArray(new ShareCategory[0]);
	}

	public final ShareCategory[] getTabs() {
		return tabs;
	}
}
