/*
 * Row for an outgoing share that starts with an indeterminate bar and a waiting text. The first
 * progress update, seen while the bar is still indeterminate, calls showProgress to switch to the
 * sending text and a cancel button. markSent then sets the sent caption, a close button and the
 * finished flag that the manager checks.
 */
package st.jibe.sca.sharing.imageshare;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import st.jibe.sca.R;

public final class SendImageShareItem extends ImageShareItem {

	public SendImageShareItem(Context context, String fileName,
			String userName, long sessionId, View.OnClickListener actionHandler,
			ViewGroup dialogContainer) {
		super(context, fileName, userName, sessionId, actionHandler, dialogContainer);

		progressBar.setIndeterminate(true);
		String waitingText = context.getString(R.string.waiting_for_x_to_accept_y, userName, fileName);
		statusText.setText(waitingText);
		
	}

	@Override
	protected String getDescription() {
		return context.getString(R.string.sending_x_to_y, fileName, userName);
	}

	@Override
	public void setProgress(int progress) {
		
		if(progressBar.isIndeterminate()){
			showProgress();
		}
		
		super.setProgress(progress);
	}
	
	public void markSent() {
		String caption = context.getString(R.string.sent_x_to_y, fileName, userName);
		statusText.setText(caption);
		actionButton.setText(R.string.close);
		progressBar.setVisibility(View.GONE);
		finished = true;
	}

}
