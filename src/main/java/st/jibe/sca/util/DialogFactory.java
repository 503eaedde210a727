package st.jibe.sca.util;

import android.content.Context;
import android.content.DialogInterface;

import st.jibe.sca.R;
import st.jibe.sca.views.DialogBuilder;

public final class DialogFactory {
	
	/**
	 * This returns a list-only dialog: no message, no icon and no buttons, so the choice is made
	 * by tapping an item or cancelling.
	 */
	public static DialogBuilder.ListDialog createItemDialog(final Context context, final String title,
			final DialogBuilder.ListItem[] items,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		return buildItemDialog(context, title, items, clickListener, cancelListener);
	}
	
		
	/**
	 * Handles creation of the item list dialog.
	 * 
	 * @param context the context
	 * @param title the title to show for the dialog
	 * @param items the list of options for the list dialog
	 * @param clickListener the listener for option selection
	 * @param cancelListener the listener for cancel action
	 * @return the built list dialog
	 */
    private static DialogBuilder.ListDialog buildItemDialog(final Context context, final String title,
			final DialogBuilder.ListItem[] items,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		return new DialogBuilder(context, R.layout.default_dialog_item)
				.setTitle(title)
				.hideMessage()
				.noop()
				.setItems(items,
						clickListener)
				.hideCheckbox()
				.hideButtons()
				.setOnCancelListener(cancelListener)
				.create();
	}
}
