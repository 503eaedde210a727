package st.jibe.sca.sharing.imageshare;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import st.jibe.sca.R;

/**
 * Modal container that stacks share rows vertically and grows to fit them.
 */
public final class ImageShareDialog extends Dialog {
	
	private LinearLayout container;
	
	public ImageShareDialog(Context context) {
		super(context, R.style.Theme_ImageShareDialog);

		container = new LinearLayout(getContext());
		ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		container.setLayoutParams(layoutParams);
		container.setOrientation(LinearLayout.VERTICAL);
		setContentView(container);

		// The user can leave only through a row's action button, which also cancels unfinished
		// transfers.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Adds a view to this dialog.
	 * 
	 * @param view
	 *            the View to be added to this dialog
	 */
	public final void addView(View view ){
		container.addView(view);
		
		refresh();
	}

	/**
	 * Removes a view from this dialog.
	 */
	public final void removeView(View view) {
		container.removeView(view);
		
		refresh();
	}

	/**
	 * Notify the container that a change has been made. 
	 */
	private void refresh() {
		// Both calls are needed so the wrap-content dialog resizes after a row is added or
		// removed.
		container.invalidate();
		container.requestLayout();
		
	}

	/**
	 * Get the container that the items are added to.
	 * 
	 * @return ViewGroup the container
	 */
	public final ViewGroup getContainer() {
		return container;
	}	
}
