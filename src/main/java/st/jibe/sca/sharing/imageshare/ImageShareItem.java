/*
 * Base class for one row in the image share dialog. It inflates the row layout, keeps the status
 * text, progress bar and action button, and ties the row to a session id that the manager searches
 * by. showProgress switches the row to a determinate bar with the subclass description and a
 * cancel button. showFinished, or a subclass, sets the finished flag, which the manager reads to
 * decide whether a click cancels the share and which row to drop first.
 */
package st.jibe.sca.sharing.imageshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import st.jibe.sca.R;

public abstract class ImageShareItem {

	protected Context context;
	protected String fileName;
	protected String userName;
	protected boolean finished;
	private long sessionId;
	private View itemView;
	protected TextView statusText;
	protected ProgressBar progressBar;
	protected Button actionButton;

	public ImageShareItem(Context context, String fileName, String userName, 
			long sessionId, View.OnClickListener actionHandler, ViewGroup dialogContainer) {
		this.context = context;
		this.fileName = fileName;
		this.userName = userName;
		this.sessionId = sessionId;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Passing the container gives the row its layout params, while attachToRoot false leaves
		// the actual adding of the view to the dialog.
		itemView = inflater.inflate(R.layout.image_share, dialogContainer, false);
		
		statusText = (TextView) itemView
				.findViewById(R.id.transfer_text);
		progressBar = (ProgressBar) itemView
				.findViewById(R.id.transfer_progress_bar);
		actionButton = (Button) itemView
				.findViewById(R.id.transfer_action_button);
		actionButton.setOnClickListener(actionHandler);
	}	

	public final View getView() {
		return itemView;
	}

	public final long getSessionId() {
		return sessionId;
	}

	public final boolean isFinished() {
		return finished;
	}

	protected abstract String getDescription();

	public final void showProgress() {
		String description = getDescription();
		statusText.setText(description);
		actionButton.setText(R.string.cancel);
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.VISIBLE);
	}

	public final void showFinished(String message) {
		statusText.setText(message);
		progressBar.setVisibility(View.GONE);
		actionButton.setText(R.string.close);
		finished = true;
	}
	
	public void setProgress(int progress) {
		// Every progress call forces the bar to determinate before the value is set.
		if(progressBar.isIndeterminate()) {
			progressBar.setIndeterminate(false);
		}
		
		progressBar.setProgress(progress);
	}
}
