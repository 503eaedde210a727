/*
 * Row for an incoming share: it starts with a waiting text built from the user and file names, and
 * once in progress it describes the transfer as receiving the file from the user.
 */
package st.jibe.sca.sharing.imageshare;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import st.jibe.sca.R;

public final class ReceiveImageShareItem extends ImageShareItem {

	public ReceiveImageShareItem(Context context, String fileName,
			String userName, long sessionId, View.OnClickListener actionHandler,
			ViewGroup dialogContainer) {
		super(context, fileName, userName, sessionId, actionHandler, dialogContainer);

		// show (waiting for X to accept Y)
		String waitingText = context.getString(R.string.waiting_for_x_to_accept_y, userName, fileName);
		statusText.setText(waitingText);
	}

	@Override
	protected String getDescription() {
		return context.getString(R.string.receiving_x_from_y, fileName, userName);
	}
}
