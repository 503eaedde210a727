/*
 * Shows the device's images and videos in a grid with sticky per-day headers, and lets the user
 * pick one item or several, up to a limit. The caller's choice is returned as a result Intent. A
 * parcelable State (accepted media types, limit, selected ids and URIs, filter) is built from the
 * launching Intent or restored from the saved bundle, and every other part reads it. The state is
 * handed to the viewer screen and replaced by the copy the viewer returns. QueryLoaderCallbacks
 * reads the media types and filtered ids through the StateProvider methods and feeds cursors into
 * GalleryAdapter. Each grid cell loads its thumbnail through Picasso and its video duration
 * through a DurationTask, and both are cancelled when the cell is recycled or the activity stops.
 */
package st.jibe.sca.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.activity.capture.QueryLoaderCallbacks;
import st.jibe.sca.activity.media.MediaQueries;
import st.jibe.sca.activity.media.VideoDurationCache;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.util.AsyncTask;
import st.jibe.sca.util.MediaUtils;
import st.jibe.sca.util.RelativeTimeFormatter;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.helpers.CameraUtils;
import st.jibe.sca.util.helpers.ViewerLauncher;

@SuppressWarnings("ConstantConditions")
public class GalleryActivity extends BaseActionBarActivity implements QueryLoaderCallbacks.StateProvider {

	private static final String TAG = GalleryActivity.class.getCanonicalName();

	public static final String EXTRA_MIME_TYPES_KEY = TAG + ".intent.extra.MIME_TYPES";
	public static final String EXTRA_ALLOW_MULTIPLE_KEY = TAG + ".intent.extra.ALLOW_MULTIPLE";
	public static final String EXTRA_MAX_ITEMS_KEY = TAG + ".intent.extra.MAX_ITEMS_TO_SELECT";
	public static final String EXTRA_DATA_URI_KEY = TAG + ".intent.extra.EXTRA_DATA_URI";

	/**
	 * Request code for the viewer screen; onActivityResult only accepts a returned state when the
	 * result carries this code.
	 */
	private static final int VIEWER_RESULT = 1;

	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);

	private TextView counterView;
	private View doneButton;
	private StickyGridHeadersGridView gridView;
	private View emptyView;

	private State state;

	private Point gridThumbnailSize;
	private Point thumbnailSize;

	private GalleryAdapter adapter;
	private QueryLoaderCallbacks loaderCallbacks;

	/**
	 * Shared by every grid checkbox; each box carries its item's id and URI as view tags, set in
	 * getView before this listener is attached.
	 */
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
			final long id = (Long) compoundButton.getTag(R.id.gallery_data_id);
			final Uri uri = (Uri) compoundButton.getTag(R.id.gallery_data_uri);

			if (checked) {
				// getView calls setChecked on rebound cells, which fires this listener again; the
				// guard turns that into a no-op for ids that are already selected.
				if (state.containsId(id)) {
					return;
				}

				if (!state.isMaximumReached()) {
					state.addSelected(id, uri);
				} else {
					// Unchecking here re-enters this listener with checked false, whose
					// removeSelected finds nothing to remove, so the selection stays at the limit.
					compoundButton.setChecked(false);
					showMaxReachedToast();
					return;
				}
			} else {
				state.removeSelected(id, uri);
				// In the selected-only view, an unchecked item must leave the grid, so the query
				// is run again with the smaller id set.
				if (state.filter == Filter.SHOW_SELECTED) {
					restartLoader();
				}
			}

			updateCounter();
		}
	};

	/**
	 * Cross-fades over 200 ms from a transparent layer to the loaded bitmap, instead of letting
	 * the thumbnail pop in.
	 */
	private static void setImageWithTransition(ImageView imageView, Bitmap bitmap) {
		final Drawable[] layers = new Drawable[2];
		layers[0] = TRANSPARENT_DRAWABLE;
		layers[1] = new BitmapDrawable(imageView.getResources(), bitmap);

		final TransitionDrawable transitionDrawable = new TransitionDrawable(layers);

		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(200);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the application isn't ready, no view or field is set up; onStop checks gridView for
		// null because of this early return.
		if (!JibeApplication.getInstance().isReady()) {
			return;
		}

		setContentView(R.layout.gallery);

		if (savedInstanceState == null) {
			// A fresh launch reads limits and MIME types from the Intent; a recreated activity
			// takes the state saved under the same "state" key used in onSaveInstanceState.
			state = State.buildDefaultState(getIntent());
		} else {
			state = savedInstanceState.getParcelable("state");
		}

		setupActionBar();
		updateVisibility();

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		doneButton = findViewById(R.id.done);
		doneButton.setEnabled(false);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URIs are collected in a hash set, so their order in the result is not the
				// order in which they were tapped.
				final Uri[] selected = state.selectedUris.toArray(new Uri[0]);
				finishWithUris(selected);
			}
		});

		counterView = (TextView) findViewById(R.id.counter);
		emptyView = findViewById(R.id.empty);

		gridView = (StickyGridHeadersGridView) findViewById(R.id.grid);
		gridView.setRecyclerListener(recyclerListener);

		adapter = new GalleryAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(adapter);

		// The cell is square; the image that is loaded is smaller by a factor of 1.41, e.g. a 348
		// px cell loads a thumbnail resized to 246 x 246 (348 / 1.41 = 246.8, truncated).
		final int thumbnailSize = computeThumbnailSize();
		gridThumbnailSize = new Point(thumbnailSize, thumbnailSize);
		this.thumbnailSize = new Point((int) (gridThumbnailSize.x / 1.41F),
		                               (int) (gridThumbnailSize.y / 1.41F));

		// Cursor results go to the adapter only while the activity is alive, so a late delivery
		// doesn't touch views of a destroyed activity.
		loaderCallbacks = new QueryLoaderCallbacks(getBaseContext(), this) {

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				onCursorLoaded((Cursor) data);
			}

			private void onCursorLoaded(Cursor cursor) {
				if (!GalleryActivity.this.isHostDestroyed()) {
					adapter.swapCursor(cursor);
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				if (!GalleryActivity.this.isHostDestroyed()) {
					adapter.swapCursor(null);
				}
			}

		};

		restartLoader();

		gridView.setAdapter(adapter);

		updateCounter();
	}

	/**
	 * StateProvider hook: gives the loader callbacks the bit mask of accepted media types from the
	 * current state.
	 */
	@Override
	public int getAcceptedMediaTypes2() {
		return state.getAcceptedMediaTypes();
	}

	/**
	 * StateProvider hook: gives the loader callbacks the id set from State.getIdsForFilter, which
	 * depends on the active filter.
	 */
	@Override
	public Set<Long> getSelectedIds() {
		return state.getIdsForFilter();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The viewer may have changed the selection, so its returned state replaces the local one
		// and the grid and counter are redrawn from it.
		if (requestCode == VIEWER_RESULT && data != null && data.hasExtra(ViewerActivity.EXTRA_GALLERY_STATE)) {
			state = data.getParcelableExtra(ViewerActivity.EXTRA_GALLERY_STATE);
			adapter.notifyDataSetChanged();
			updateCounter();
		}
	}

	private void restartLoader() {
		// restartLoader drops any running load with the same id and starts a new query, so every
		// filter or selection change gets fresh results.
		getSupportLoaderManager().restartLoader(42, null, loaderCallbacks);
	}

	private void setupActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.removeAllTabs();

		// Single-choice mode has no filter spinner, because there is no selection to show.
		if (!state.isSingleChoiceMode()) {
			setupFilterSpinner(actionBar);
		}

		postResetMessage();
	}

	private void setupFilterSpinner(ActionBar actionBar) {
		final String[] labels = Filter.getLabels(getApplicationContext());
		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
		                                                                          R.layout.actionbar_spinner_item,
		                                                                          R.id.text, labels);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(spinnerArrayAdapter, new ActionBar.OnNavigationListener() {
			// wait for initialization
			private boolean initialized = false;

			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// The first selection is ignored; it reports the filter already held in state, and
				// onCreate starts the loader itself.
				if (!initialized) {
					initialized = true;
					return true;
				}

				// The spinner position is taken as a Filter ordinal, which works because getLabels
				// lists labels in values() order.
				state.filter = Filter.values()[itemPosition];
				restartLoader();
				return true;
			}
		});
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Puts the spinner on the restored filter, so a recreated activity shows the same view it
		// had before.
		actionBar.setSelectedNavigationItem(state.filter.ordinal());
	}

	private void updateVisibility() {
		int visibility;
		// One tap finishes single-choice mode, so the cancel/done bar and the counter are hidden
		// there.
		if (state.isSingleChoiceMode()) {
			visibility = View.GONE;
		} else {
			visibility = View.VISIBLE;
		}
		findViewById(R.id.bottom_bar).setVisibility(visibility);

		findViewById(R.id.cancel).setVisibility(visibility);
		findViewById(R.id.done).setVisibility(visibility);
		findViewById(R.id.counter).setVisibility(visibility);
	}

	private int computeThumbnailSize() {
		final Point screenSize = AppUtils.getScreenSize(this);

		final int columns = getResources().getInteger(R.integer.gallery_grid_columns_count);
		final int padding = getResources().getDimensionPixelSize(R.dimen.gallery_grid_padding);

		// Example: a 1080 px wide screen with 3 columns and 12 px padding gives 360 px columns and
		// a 348 px cell.
		final int colWidth = screenSize.x / columns;
		final int tSize = (int) (colWidth - padding);

		final String sizeMessage = "Grid thumbnail size: " + tSize + "px";

		return tSize;
	}

	private void updateCounter() {
		// Done is usable only with at least one selected item; the label shows selected over
		// limit, e.g. "(2/10)".
		doneButton.setEnabled(!state.selectedIds.isEmpty());
		final String counterLabel = String.format(Locale.US, "(%d/%d)", state.selectedIds.size(), state.maxItems);
		counterView.setText(counterLabel);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("state", state);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops every pending thumbnail request tagged "gallery"; the loop below also cancels the
		// per-cell duration tasks.
		Picasso.with(getActivity()).cancelTag("gallery");

		if (gridView == null) {
			return;
		}

		// Runs the recycle cleanup on each visible child, because these views are not moved to the
		// scrap heap when the activity stops.
		for (int i = 0, count = gridView.getChildCount(); i < count; i++) {
			View view = gridView.getChildAt(i);
			recyclerListener.onMovedToScrapHeap(view);
		}
	}

	private void finishWithUris(Uri... uris) {
		final String finishMessage = "onFinished() " + Arrays.toString(uris);

		Intent data = new Intent();

		// One URI goes in the Intent data, several go in an array extra under EXTRA_DATA_URI_KEY,
		// and with none the result is RESULT_OK with no data.
		if (uris.length == 1) {
			data.setData(uris[0]);
		} else if (uris.length > 1) {
			data.putExtra(EXTRA_DATA_URI_KEY, uris);
		}

		// Lets the caller read the returned content URIs.
		data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		setResult(RESULT_OK, data);
		finish();
	}

	private void showMaxReachedToast() {
		Toast.makeText(this, getString(R.string.gallery_selection_max_count_reached), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Cached child views of one grid cell, stored as the cell's tag so rebinding skips
	 * findViewById.
	 */
	private class ViewHolder {

		private ImageView thumbnailView;
		private ImageView playLabelView;
		private TextView durationView;
		private CheckBox checkBox;
	}

	/**
	 * Binds the cursor to grid cells, supplies day-based sticky headers, handles thumbnail taps,
	 * and pauses thumbnail loading during flings.
	 */
	private final class GalleryAdapter extends BaseAdapter implements View.OnClickListener, AbsListView.OnScrollListener,
			com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter {

		private final LayoutInflater inflater;

		private Cursor cursor;
		private int count;
		/**
		 * Shared and mutated by the section-start calculation, so that method must run on the UI
		 * thread only.
		 */
		private Calendar calendar = Calendar.getInstance();
		private RelativeTimeFormatter timeFormatter;
		/**
		 * Caches header titles per day-start time so each day is formatted once.
		 */
		private android.support.v4.util.LongSparseArray<String> sectionTitleCache = new android.support.v4.util.LongSparseArray<String>();

		public GalleryAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.timeFormatter = new RelativeTimeFormatter(context, true, true);
		}

		public void swapCursor(Cursor cursor) {
			this.cursor = cursor;
			// A null cursor, as from onLoaderReset, counts as zero items and switches to the empty
			// view.
			this.count = this.cursor != null ? this.cursor.getCount() : 0;

			if (isEmpty()) {
				gridView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}

			updateCounter();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions past the current count get no view.
			if (position >= count) {
				return null;
			}

			final VideoDurationCache cache = VideoDurationCache.getInstance();

			final ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gallery_item, parent, false);
				convertView.setLayoutParams(new AbsListView.LayoutParams(gridThumbnailSize.x, gridThumbnailSize.y));

				holder = new ViewHolder();
				holder.thumbnailView = (ImageView) convertView.findViewById(R.id.icon_thumb);
				holder.playLabelView = (ImageView) convertView.findViewById(R.id.play_label);
				holder.durationView = (TextView) convertView.findViewById(R.id.duration);
				holder.checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Cursor c = getCursorAt(position);

			// cursor columns: 0 id, 1 path, 2 date taken, 3 media type
			final long id = CursorUtils.getLongAt(c, 0);
			final String path = CursorUtils.getStringAt(c, 1);
			final String mediaType = CursorUtils.getStringAt(c, 3);
			final long dateTaken = CursorUtils.getLongAt(c, 2);

			final boolean isVideo = MediaQueries.isVideoMediaType(Integer.parseInt(mediaType));
			final Uri uri = MediaQueries.getUriForId(id);

			// The thumbnail view remembers which URI it was last bound to.
			final Uri imageTag = (Uri) holder.thumbnailView.getTag(R.id.gallery_data_uri);
			final boolean tagMatches = imageTag != null && imageTag.equals(uri);
			// True while a load is pending (the tag is a ThumbnailTarget) or after an image has
			// been shown; after a failed load both are null, so the cell is bound again and the
			// load is retried.
			final boolean hasTask = holder.thumbnailView.getTag() != null || holder.thumbnailView.getDrawable() != null;

			// Same item, already loading or loaded: only the checkbox is refreshed, which keeps
			// the image from flickering on notifyDataSetChanged.
			if (tagMatches && hasTask) {
				final boolean isSelected = state.selectedIds.contains(id);
				holder.checkBox.setChecked(isSelected);
			} else {
				holder.thumbnailView.setTag(R.id.gallery_data_uri, uri);
				holder.thumbnailView.setTag(R.id.gallery_data_type, Integer.parseInt(mediaType));
				holder.thumbnailView.setOnClickListener(this);

				boolean singleMode = state.isSingleChoiceMode();

				if (singleMode) {
					holder.checkBox.setVisibility(View.GONE);
				} else {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setTag(R.id.gallery_data_id, id);
					holder.checkBox.setTag(R.id.gallery_data_uri, uri);
					holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);

					final boolean isSelected = state.selectedIds.contains(id);
					holder.checkBox.setChecked(isSelected);
				}

				// A recycled cell may still have a load for its previous item; cancelling it stops
				// a late bitmap from landing on the wrong item.
				final ThumbnailTarget oldTarget = (ThumbnailTarget) holder.thumbnailView.getTag();
				if (oldTarget != null) {
					Picasso.with(getActivity()).cancelRequest(oldTarget);
					holder.thumbnailView.setTag(null);
				}

				final DurationTask oldTask = (DurationTask) holder.durationView.getTag();
				if (oldTask != null) {
					oldTask.cancel();
					holder.durationView.setTag(null);
				}

				holder.thumbnailView.setImageDrawable(null);

				// Without a checkbox in single mode, the target only sets the image; in multi mode
				// it also shows the box once the bitmap arrives.
				final ThumbnailTarget target = new ThumbnailTarget(holder.thumbnailView, singleMode ? null : holder.checkBox);
				// The target goes in the view's tag, so the cancel paths can find the pending
				// request.
				holder.thumbnailView.setTag(target);
				Picasso.with(getActivity()).load(uri).tag("gallery")
				       .resize(thumbnailSize.x, thumbnailSize.y).centerInside().into(target);

				if (isVideo) {
					holder.playLabelView.setVisibility(View.VISIBLE);

					// Example: dateTaken 1400 and path "/a.mp4" give the key "1400/a.mp4"; the
					// cache is shared across cells and screens.
					final String cacheKey = String.valueOf(dateTaken) + path;
					Integer videoDuration = (Integer) cache.get(cacheKey);
					// Only a positive cached duration is shown; a missing or zero entry hides the
					// label and starts a background lookup.
					if (videoDuration != null && videoDuration > 0) {
						final String durationText = CameraUtils.formatDuration(videoDuration);
						holder.durationView.setText(durationText);
						holder.durationView.setVisibility(View.VISIBLE);
					} else {
						holder.durationView.setVisibility(View.GONE);
						final DurationTask durationTask = new DurationTask(path, cacheKey, holder.durationView);

						// The task is stored on the label, so recycling can cancel it and the task
						// can tell whether the label still belongs to it.
						holder.durationView.setTag(durationTask);
						durationTask.execute();
					}

				} else {
					holder.playLabelView.setVisibility(View.GONE);
					holder.durationView.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return getCursorAt(position);
		}

		/**
		 * Moves the shared cursor, so the returned object is valid only until the next call;
		 * positions past count give null.
		 */
		private Cursor getCursorAt(int position) {
			Cursor c;
			if (position < count) {
				cursor.moveToPosition(position);
				c = cursor;
			} else {
				c = null;
			}
			return c;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are positions, not media ids; selection is keyed by the media id from the
			// cursor.
			return position;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Picasso work is paused only during a fling; on any other state it resumes and the
			// grid is redrawn so cells bound mid-fling get their images.
			final boolean scrolling = scrollState == SCROLL_STATE_FLING;
			if (scrolling) {
				Picasso.with(getActivity()).pauseTag("gallery");
			} else {
				Picasso.with(getActivity()).resumeTag("gallery");
				notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}

		@Override
		public long getHeaderId(int i) {
			// Items from the same calendar day get the same header id, so they fall under one
			// header.
			return getSectionStartMillis(i);
		}

		@Override
		public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
			final HeaderHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gallery_header, viewGroup, false);
				holder = new HeaderHolder();
				holder.subheaderView = (TextView) convertView.findViewById(R.id.subheader);

				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}

			holder.subheaderView.setText(getSectionTitle(i));

			return convertView;
		}

		/**
		 * Column 2 is read as seconds and scaled to milliseconds, then moved to 01:00:00.000 of
		 * its day in the default zone; e.g. items at 09:15 and 22:40 on one day both give that
		 * day's 01:00 instant.
		 */
		private long getSectionStartMillis(int i) {
			final Cursor c = getCursorAt(i);
			final long dateTaken = CursorUtils.getLongAt(c, 2);
			calendar.setTimeInMillis(dateTaken * 1000);
			calendar.set(Calendar.HOUR_OF_DAY, 1);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTimeInMillis();
		}

		/**
		 * Uses the day-start time as the cache key, so every position in a day gets the same
		 * title.
		 */
		private String getSectionTitle(int position) {
			final long time = getSectionStartMillis(position);
			String title = sectionTitleCache.get(time);
			if (title == null) {
				calendar.setTimeInMillis(time);
				title = timeFormatter.format(time);
				sectionTitleCache.put(time, title);
			}
			return title;
		}

		@Override
		public void onClick(View view) {
			// The URI tag is set in getView's full rebind; a view without it is logged and
			// ignored.
			final Uri uri = (Uri) view.getTag(R.id.gallery_data_uri);

			if (uri == null) {
				Log.w(TAG, "Cannot process selection, selected thumbnail doesn't have URI.");
				return;
			}

			// Single-choice mode returns the tapped item at once; otherwise the viewer is opened
			// with the current state and sends back its changes.
			if (state.isSingleChoiceMode()) {
				finishWithUris(uri);
			} else {
				openViewer(uri);
			}
		}

		private void openViewer(Uri uri) {
			final Intent viewerIntent = ViewerLauncher.createGalleryIntent(getApplicationContext(), state, uri);
			startActivityForResult(viewerIntent, VIEWER_RESULT);
		}

		private final class HeaderHolder {

			private TextView subheaderView;
		}
	}

	/**
	 * Cancels a cell's pending thumbnail and duration work when the grid recycles it, and clears
	 * the tags so a rebind starts fresh.
	 */
	private AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
		@Override
		public void onMovedToScrapHeap(View view) {
			// cancel pending thumbnail and duration loads of the recycled view
			final Object t0g = view.getTag();
			// Header views carry a HeaderHolder tag, so only views whose tag is exactly a
			// ViewHolder are handled.
			if (t0g != null && t0g.getClass() == ViewHolder.class) {
				final ViewHolder holder = (ViewHolder) t0g;
				if (holder.thumbnailView != null) {
					final ThumbnailTarget thumbnailTarget = (ThumbnailTarget) holder.thumbnailView.getTag();
					if (thumbnailTarget != null) {
						Picasso.with(getActivity()).cancelRequest(thumbnailTarget);
						holder.thumbnailView.setTag(null);
					}
				}
				if (holder.durationView != null) {
					final DurationTask durationTask = ((DurationTask) holder.durationView.getTag());
					if (durationTask != null) {
						durationTask.cancel();
						holder.durationView.setTag(null);
					}
				}
			}
		}
	};

	/**
	 * Reads one video's duration off the UI thread, stores it in VideoDurationCache, and shows it
	 * on the label if the label still belongs to this task.
	 */
	private static final class DurationTask extends AsyncTask {

		private final String videoPath;
		private final String cacheKey;
		/**
		 * Held weakly, so a pending task doesn't keep a recycled or destroyed view alive.
		 */
		private final WeakReference<TextView> durationViewRef;

		public DurationTask(String videoPath, String cacheKey, TextView durationView) {
			this.videoPath = videoPath;
			this.cacheKey = cacheKey;
			this.durationViewRef = new WeakReference<TextView>(durationView);
		}

		public void cancel() {
			super.cancel(false);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadDuration();
		}

		private Integer loadDuration() {
			try {
				// The short delay gives fast scrolling time to cancel the task before the duration
				// is read.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			if (isCancelled()) {
				return null;
			}

			final TextView view = durationViewRef.get();
			if (view == null) {
				return null;
			}

			Integer videoDuration = MediaUtils.getVideoDuration(view.getContext(), videoPath);

			// A zero duration is cached but never shown, because display needs a positive value.
			if (videoDuration != null && videoDuration >= 0) {
				VideoDurationCache.getInstance().put(cacheKey, videoDuration);
			}

			return videoDuration;
		}

		@Override
		protected final void onPostExecute(Object result) {
			showDuration((Integer) result);
		}

		private void showDuration(Integer videoDuration) {
			if (isCancelled()) {
				return;
			}

			final TextView view = durationViewRef.get();
			// The label may have been rebound to another video since the task started; only the
			// task still stored in its tag may write to it.
			if (view == null || !(view.getTag() == DurationTask.this)) {
				return;
			}

			view.setTag(null);
			if (videoDuration != null && videoDuration > 0) {
				final String durationText = CameraUtils.formatDuration(videoDuration);
				view.setText(durationText);
				view.setVisibility(View.VISIBLE);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void execute() {
			// On HONEYCOMB and above the task runs on AsyncTask.EXECUTOR; below that, the plain
			// execute path is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				super.executeOnExecutor(AsyncTask.EXECUTOR);
			} else {
				super.execute();
			}
		}
	}

	/**
	 * Parcelable selection and filter state shared by this screen, the loader callbacks and the
	 * viewer, which returns a changed copy.
	 */
	public static class State implements Parcelable {

		/**
		 * Bit flags combined in acceptedMediaTypes: image is 1, video is 2, so both together are
		 * 3.
		 */
		public static int ACCEPTED_MEDIA_TYPE_IMAGE = 1;
		public static int ACCEPTED_MEDIA_TYPE_VIDEO = 1 << 1;

		private int acceptedMediaTypes;
		private int maxItems;
		private HashSet<Long> selectedIds;
		private HashSet<Uri> selectedUris;
		private Filter filter = Filter.SHOW_ALL;

		/**
		 * A set holding only -1, returned in place of an empty selection, so the loader can tell
		 * "show selected, none chosen" apart from the empty set used for SHOW_ALL.
		 */
		private static final Set<Long> ALL_IDS = new HashSet<Long>();

		static {
			ALL_IDS.add(-1L);
		}

		public static State buildDefaultState(Intent intent) {
			State state = new State();

			if (intent.hasExtra(EXTRA_MIME_TYPES_KEY)) {
				state.parseAcceptedMediaTypes(intent.getStringArrayExtra(EXTRA_MIME_TYPES_KEY));
			} else {
				// With neither the MIME extra nor an Intent type, both images and videos are
				// accepted.
				if (TextUtils.isEmpty(intent.getType())) {
					state.acceptedMediaTypes = ACCEPTED_MEDIA_TYPE_IMAGE | ACCEPTED_MEDIA_TYPE_VIDEO;
				} else {
					state.parseAcceptedMediaTypes(new String[]{intent.getType()});
				}
			}

			// The limit defaults to 10; a limit of 1 switches the screen to single-choice mode.
			state.maxItems = intent.getIntExtra(EXTRA_MAX_ITEMS_KEY, 10);

			state.selectedIds = new HashSet<Long>();
			state.selectedUris = new HashSet<Uri>();
			return state;
		}

		private void parseAcceptedMediaTypes(String[] mimeTypes) {
			this.acceptedMediaTypes = 0;

			for (int i = 0; i < mimeTypes.length; i++) {
				if (mimeTypes[i].startsWith("image")) {
					this.acceptedMediaTypes |= State.ACCEPTED_MEDIA_TYPE_IMAGE;
				}

				if (mimeTypes[i].startsWith("video")) {
					this.acceptedMediaTypes |= State.ACCEPTED_MEDIA_TYPE_VIDEO;
				}
			}
		}

		public int getAcceptedMediaTypes() {
			return acceptedMediaTypes;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Field order here must match createFromParcel exactly: types, limit, id count and ids,
		 * URI count and URIs, then the filter.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(acceptedMediaTypes);
			dest.writeInt(maxItems);

			dest.writeInt(selectedIds.size());
			for (Long id : selectedIds) {
				dest.writeLong(id);
			}

			dest.writeInt(selectedUris.size());
			for (Uri uri : selectedUris) {
				dest.writeParcelable(uri, 0);
			}

			dest.writeSerializable(filter);
		}

		/**
		 * Rebuilds the state in the same order writeToParcel wrote it; Uri's class loader is used
		 * to read the parcelable URIs.
		 */
		public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
			public State createFromParcel(Parcel in) {
				State state = new State();

				state.acceptedMediaTypes = in.readInt();
				state.maxItems = in.readInt();

				int cnt = in.readInt();
				state.selectedIds = new HashSet<Long>(cnt);
				for (int i = 0; i < cnt; i++) {
					state.selectedIds.add(in.readLong());
				}

				cnt = in.readInt();
				state.selectedUris = new HashSet<Uri>(cnt);
				final ClassLoader classLoader = Uri.class.getClassLoader();
				for (int i = 0; i < cnt; i++) {
					state.selectedUris.add((Uri) in.readParcelable(classLoader));
				}
				state.filter = (Filter) in.readSerializable();

				return state;
			}

			public State[] newArray(int size) {
				return new State[size];
			}
		};

		public Set<Long> getIdsForFilter() {
			// SHOW_ALL sends an empty set; SHOW_SELECTED sends the selected ids, or ALL_IDS when
			// nothing is selected.
			if (filter == Filter.SHOW_ALL) {
				return Collections.emptySet();
			}
			if (selectedIds.isEmpty()) {
				return ALL_IDS;
			}
			return selectedIds;
		}

		/**
		 * Compares with >=, so at the limit the next check is refused; e.g. with 10 of 10
		 * selected, an 11th box is unchecked again.
		 */
		public boolean isMaximumReached() {
			return selectedIds.size() >= maxItems;
		}

		public boolean isSingleChoiceMode() {
			return maxItems == 1;
		}

		public boolean containsUri(Uri uri) {
			return selectedUris.contains(uri);
		}

		public boolean containsId(long id) {
			return selectedIds.contains(id);
		}

		public void addSelected(long id, Uri uri) {
			// Negative ids and null URIs are rejected with IllegalArgumentException; ids and URIs
			// are kept in two parallel sets.
			if (id < 0 || uri == null) {
				throw new IllegalArgumentException("id must be >0; uri mustn't be null");
			}

			this.selectedIds.add(id);
			this.selectedUris.add(uri);
		}

		public void removeSelected(long id, Uri uri) {
			if (id < 0 || uri == null) {
				throw new IllegalArgumentException("id must be >0; uri mustn't be null");
			}

			this.selectedIds.remove(id);
			this.selectedUris.remove(uri);
		}
	}

	/**
	 * The declaration order is the spinner order, because positions and ordinals are used as the
	 * same value.
	 */
	public enum Filter {

		SHOW_ALL (R.string.gallery_filter_show_all),
		SHOW_SELECTED (R.string.gallery_filter_show_selected);

		private int mLabelResId;

		Filter(int labelResId) {
			this.mLabelResId = labelResId;
		}

		private String getLabel(Context context) {
			return context.getString(mLabelResId);
		}

		/**
		 * Returns one label per constant, in values() order.
		 */
		public static String[] getLabels(Context context) {
			List<String> labels = new ArrayList<String>();
			for (Filter filter : values()) {
				labels.add(filter.getLabel(context));
			}
			return labels.toArray(new String[labels.size()]);
		}
	}

	/**
	 * Picasso target for one cell; both views are held weakly and written only while the image
	 * view's tag is still this target.
	 */
	private static final class ThumbnailTarget implements Target {

		private final WeakReference<ImageView> imageViewRef;
		private final WeakReference<CheckBox> checkBoxRef;

		public ThumbnailTarget(ImageView imageView, CheckBox checkBox) {
			imageViewRef = new WeakReference<>(imageView);
			checkBoxRef = new WeakReference<CheckBox>(checkBox);
		}

		@Override
		public final void onBitmapFailed(Drawable drawable) {
			final ImageView imageView = imageViewRef.get();
			// A failed load clears the tag but leaves no drawable, so the next bind of the same
			// URI starts a new load.
			if (imageView != null && imageView.getTag() == ThumbnailTarget.this) {
				imageView.setTag(null);
			}
		}

		@Override
		public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			final ImageView imageView = imageViewRef.get();
			if (imageView != null && imageView.getTag() == ThumbnailTarget.this) {
				// Clearing the tag marks the load as done; from then on getView sees a drawable
				// and keeps the image.
				imageView.setTag(null);

				setImageWithTransition(imageView, bitmap);

				CheckBox checkbox = checkBoxRef.get();
				// No checkbox is passed in single-choice mode, so only the image is set there.
				if (checkbox != null) {
					checkbox.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public final void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}

}
