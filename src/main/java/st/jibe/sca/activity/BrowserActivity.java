/*
 * File picker that starts at external storage, lists each directory on a background task and
 * returns the chosen file's URI with RESULT_OK. Opening a folder saves the list's scroll position
 * under its absolute path and restores it when that folder is shown again. Back moves to the
 * parent; where there is none, a first press shows a toast and a second exits. At most one listing
 * runs at a time, held in loadTask and cleared when it finishes or is cancelled.
 */
package st.jibe.sca.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import st.jibe.sca.R;
import st.jibe.sca.activity.share.browser.FileListAdapter;
import st.jibe.sca.activity.share.browser.FileLister;
import st.jibe.sca.app.JibeApplication;

public class BrowserActivity extends BaseActionBarActivity {
	private TextView pathView;
	private ListView listView;
	private View emptyView;
	private ProgressDialog loadingDialog;
	private FileListAdapter adapter;
	private FileLister fileLister;
	private File currentDir;
	private boolean exitPending;
	private Toast exitToast;
	private AsyncTask<Void, Void, File[]> loadTask;
	private HashMap<String, ScrollState> scrollStates;
	private static final class ScrollState {
		/**
		 * Shared zero position, used when no state was saved for a directory; it is only read.
		 */
		public static ScrollState DEFAULT_STATE = new ScrollState();
		public int topPosition;
		public int offset;
	}
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the application is not ready no views are built and currentDir stays null, so back
		// simply closes the screen.
		if (!(JibeApplication.getInstance().isReady())) {
		} else {
			setContentView(R.layout.browser);
			setupHeader();
			setupList();
			initViews();
			navigateTo(getStorageRoot());
		}
	}
	private void setupHeader() {
		final View headerView = setCustomActionBarView(R.layout.header_midle_text_title);
		configureActionBar();
		final TextView title = (TextView) headerView.findViewById(R.id.title_text);
		title.setText(R.string.browser_title);
	}
	private void setupList() {
		listView = (ListView) findViewById(R.id.browser_list);
		adapter = new FileListAdapter(this);
		listView.setAdapter(adapter);
		emptyView = findViewById(R.id.browser_empty);
		adapter.setClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View view) {
				final File file = (File) view.getTag(R.id.file);
				onFileClicked(file);
			}
		});
	}
	private void onFileClicked(final File file) {
		if (file.isDirectory()) {
			openDirectory(file);
		} else {
			selectFile(file);
		}
	}
	private void openDirectory(final File directory) {
		{
			exitPending = false;
			// Saves the position in the directory being left, keyed by its absolute path.
			saveScrollState(currentDir);
			navigateTo(directory);
		}
	}
	private void selectFile(final File file) {
		{
			final Intent intent = new Intent();
			// The chosen file is returned to the caller as a file URI in the result intent.
			intent.setData(Uri.fromFile(file));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	private void saveScrollState(final File directory) {
		final ScrollState state = captureScrollState();
		final String path = directory.getAbsolutePath();
		scrollStates.put(path, state);
	}
	private ScrollState captureScrollState() {
		final ScrollState state = new ScrollState();
		{
			state.topPosition = listView.getFirstVisiblePosition();
			final View topView = listView.getChildAt(0);
			// An empty list has no child, so the offset falls back to 0. Example: if item 12 is
			// first visible and scrolled up by 30 pixels, the state is topPosition 12 and offset
			// -30, which restoreScrollState hands back to setSelectionFromTop.
			if (topView == null) {
				state.offset = 0;
			} else {
				state.offset = topView.getTop();
			}
		}
		return state;
	}
	private void navigateTo(final File directory) {
		currentDir = directory;
		loadDirectory(directory);
	}
	private void loadDirectory(final File directory) {
		// While a listing is still running, a new request starts no task.
		if (loadTask != null) {
		} else {
			loadTask = new AsyncTask<Void, Void, File[]>() {
				@Override
				protected File[] doInBackground(final Void... params) {
					return loadInBackground();
				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showLoading();
				}
				private File[] loadInBackground() {
					return listFiles(directory);
				}
				@Override
				protected void onCancelled() {
					super.onCancelled();
					// Clears the task and closes the dialog, so the next navigation can start a
					// listing.
					onLoadCancelled();
				}
				@Override
				protected void onPostExecute(final File[] files) {
					deliverFiles(files);
				}
				private void deliverFiles(final File[] files) {
					super.onPostExecute(files);
					// Results of a cancelled task are not delivered.
					if (isCancelled()) {
					} else {
						onFilesLoaded(directory, files);
					}
				}
			};
			loadTask.execute((Void) null);
		}
	}
	private void showLoading() {
		{
			final String title = null;
			final CharSequence message = getString(R.string.browser_loading);
			loadingDialog = ProgressDialog.show(this, title, message);
		}
	}
	private File[] listFiles(final File directory) {
		return fileLister.listDirectory(directory);
	}
	private void onLoadCancelled() {
		loadTask = null;
		hideLoading();
	}
	private void hideLoading() {
		// Dismisses the dialog only while it is attached to a window and showing.
		if (!(loadingDialog != null && loadingDialog.getWindow() != null && loadingDialog.isShowing())) {
		} else {
			loadingDialog.dismiss();
		}
	}
	private void onFilesLoaded(final File directory, final File[] files) {
		adapter.setFiles(files);
		restoreScrollState(directory);
		hideLoading();
		// The path shown comes from currentDir, not from the directory passed in.
		final String path = currentDir.getAbsolutePath();
		pathView.setText(path);
		listView.setEnabled(true);
		listView.setVisibility(View.VISIBLE);
		listView.setEmptyView(emptyView);
		// Cleared last, so the next navigateTo can start a listing.
		loadTask = null;
	}
	private void restoreScrollState(final File directory) {
		final String path = directory.getAbsolutePath();
		ScrollState state = scrollStates.get(path);
		if (state == null) {
			state = ScrollState.DEFAULT_STATE;
		}
		// Places the saved item at the saved pixel offset from the top of the list.
		listView.setSelectionFromTop(state.topPosition, state.offset);
	}
	private void forgetScrollState(final File directory) {
		final String path = directory.getAbsolutePath();
		scrollStates.remove(path);
	}
	private void initViews() {
		scrollStates = new HashMap<String, ScrollState>();
		pathView = (TextView) findViewById(R.id.browser_path);
		fileLister = new FileLister();
	}
	private static File getStorageRoot() {
		return Environment.getExternalStorageDirectory();
	}
	@Override
	public void onBackPressed() {
		if (currentDir == null) {
			super.onBackPressed();
			return;
		}
		final File parent = currentDir.getParentFile();
		// Leaving a directory forgets its own position, so it reopens at the top; the parent gets
		// its saved position back.
		if (parent != null) {
			forgetScrollState(currentDir);
			navigateTo(parent);
		} else if (!exitPending) {
			{
				exitPending = true;
				exitToast = Toast.makeText(this, R.string.browser_exit, Toast.LENGTH_SHORT);
				exitToast.show();
			}
		} else {
			{
				// A second press cancels the toast and leaves the screen.
				exitToast.cancel();
				super.onBackPressed();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			// Cancels with interruption; onCancelled then clears the task and hides the dialog.
			loadTask.cancel(true);
		}
	}
}
