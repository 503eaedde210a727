/*
 * Shows the sticker store as a list that grows one page at a time. onCreateView, or start() on a
 * retry, runs the catalog loader, which fetches the catalog off the UI thread; onLoadFinished
 * stores it on the StickersActivity and starts the inventory loader for page 0. Each inventory
 * load takes a ten-item slice of that catalog, prices it from the billing inventory and drops
 * preset categories that have no store details; onLoadFinished then appends the slice to the
 * adapter. The scroll listener keeps requesting pages until a short or empty last page sets
 * allPagesLoaded. The loading, lastPage and allPagesLoaded flags are shared between the loader
 * thread and the UI thread.
 */
package st.jibe.sca.fragments.store;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import st.jibe.sca.R;
import st.jibe.sca.activity.Startable;
import st.jibe.sca.activity.StickersActivity;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.stickers.StickerManager;
import st.jibe.sca.icons.stickers.catalog.Publisher;
import st.jibe.sca.icons.stickers.catalog.StickerCatalog;
import st.jibe.sca.icons.stickers.catalog.StickerCategory;
import st.jibe.sca.icons.stickers.catalog.StoreData;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.SwyftAnalytics;
import st.jibe.sca.util.billing.BillingInventory;
import st.jibe.sca.util.billing.Purchase;
import st.jibe.sca.util.billing.SkuDetails;
import st.jibe.sca.views.EndlessScrollListener;

/**
 * Paged list of the sticker categories offered in the store.
 */
public class StickersStoreFragment extends ListFragment implements LoaderManager.LoaderCallbacks, Startable {
	public static final String TAG = StickersStoreFragment.class.getCanonicalName();



	/**
	 * Both loaders report back to this fragment, and onLoadFinished tells their results apart by
	 * these ids.
	 */
	private static final int LOADER_ID_LOAD_CATALOG = 0;
	private static final int LOADER_ID_INVENTORY = 1;

	/**
	 * The hosting activity must implement this, as onAttach enforces; it receives the key of the
	 * tapped category.
	 */
	public static interface OnCategorySelectedListener {
		public void onCategorySelected(String categoryKey);
	}

	/**
	 * Holds every category loaded so far, in page order, and renders one row for each.
	 */
	private final class StickerCategoryAdapter extends BaseAdapter {

		private List<StickerCategory> categories = new ArrayList<StickerCategory>();
		private Context context;


		public StickerCategoryAdapter(Context context) {
			this.context = context;
		}


		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public StickerCategory getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			final StickerCategory category = getItem(position);
			return category.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final CategoryViewHolder holder;

			if(convertView != null) {
				holder = (CategoryViewHolder) convertView.getTag();
			} else {
				holder = null;
			}

			final CategoryViewHolder interfaceHolder;
			final View view;


			if(holder == null) {
				final LayoutInflater inflater = LayoutInflater.from(this.context);
				view = inflater.inflate(R.layout.list_item_store_stickers, parent, false);

				final CategoryViewHolder newHolder = new CategoryViewHolder();

				newHolder.publisherView = (TextView)view.findViewById(R.id.publisher);
				newHolder.nameView = (TextView)view.findViewById(R.id.name);
				newHolder.priceView = (TextView)view.findViewById(R.id.price);
				newHolder.iconView = (ImageView) view.findViewById(R.id.icon);
				newHolder.playLabelView = (ImageView)view.findViewById(R.id.play_label);

				interfaceHolder = newHolder;
			} else {
				interfaceHolder = holder;
				view = convertView;
			}

			final StickerCategory category = getCategory(position);
			final StoreData storeData = category.getStoreData();

			final Publisher publisher = category.getPublisher();

			// Categories without a publisher hide that line rather than show it empty.
			if(publisher != null) {
				interfaceHolder.publisherView.setVisibility(View.VISIBLE);
				interfaceHolder.publisherView.setText(publisher.getName());
			} else {
				interfaceHolder.publisherView.setVisibility(View.GONE);
			}

			interfaceHolder.nameView.setText(category.getName());


			//Set a specific color for items that are free
			final boolean priceNotZero = (storeData.getPriceCents() > 0);
			// Only categories that got billing details have priceCents set in loadCategories; a
			// value of zero or less selects the free colour.
			final int priceColorId = (priceNotZero) ? R.color.store_price : R.color.store_price_free;

			interfaceHolder.priceView.setTextColor(context.getResources().getColor(priceColorId));
			// iconLoader is the StickerManager built in onCreateView at the square store icon
			// size.
			iconLoader.loadImage(storeData.getImage().toString(), interfaceHolder.iconView);

			// The play label appears only when the category's store data has a sound.
			if (storeData.getSound() != null) {
				interfaceHolder.playLabelView.setVisibility(View.VISIBLE);
			}
			else {
				interfaceHolder.playLabelView.setVisibility(View.GONE);
			}

			// This is either the billing price or the free label that loadCategories wrote into
			// the store data.
			final String price = storeData.getPrice();
			interfaceHolder.priceView.setText(price);
			return view;
		}

		private StickerCategory getCategory(final int position) {
			return categories.get(position);
		}

		/**
		 * Appends rather than replaces, so each inventory page extends the list; start() drops the
		 * adapter to begin again.
		 */
		public void addCategories(List<StickerCategory> categories) {
			this.categories.addAll(categories);
			notifyDataSetChanged();
		}

		private final class CategoryViewHolder {
			TextView publisherView;
			TextView nameView;
			TextView priceView;
			ImageView iconView;
			ImageView playLabelView;
		}
	}

	/**
	 * Returned by the scroll listener's isFetching. loadCategories sets it to true when billing
	 * returns no inventory, which keeps further pages from being requested, and to false when an
	 * inventory comes back.
	 */
	private volatile boolean loading = false;
	/**
	 * Once set, both loaders cancel instead of loading, onCreateView skips the catalog load, and
	 * onLoadFinished only hides the spinner.
	 */
	private volatile boolean allPagesLoaded = false;
	/**
	 * Whether the page last loaded is the catalog's last, counted before presets are dropped.
	 */
	private volatile boolean lastPage = false;

	/**
	 * Weak, so the fragment does not keep the activity alive; onListItemClick checks both the
	 * reference and its target.
	 */
	private WeakReference<OnCategorySelectedListener> categoryListener;

	private View progressView;
	private StickerManager iconLoader;
	private StickerCategoryAdapter categoryAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.logEvent("navigation_sticker_store_opened");
		SwyftAnalytics.getInstance().reportViewStore();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		Analytics.startSession(getActivity());
		StickersActivity activity = (StickersActivity)getActivity();
		// Hands this Startable to the activity for retries until onStop clears it.
		activity.setRetryCallback(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		StickersActivity activity = (StickersActivity)getActivity();
		activity.clearRetryCallback();
	}

	@Override
	public void onResume() {
		Analytics.beginTransaction("onResume() (" + TAG + ")");

		super.onResume();
		updateTitle();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails when the activity does not implement OnCategorySelectedListener; the
			// rethrow only adds a message.
			categoryListener = new WeakReference<StickersStoreFragment.OnCategorySelectedListener>((OnCategorySelectedListener)activity);
		} catch(ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement StickersListFragment.OnItemSelectedListener");
		}
	}

	private void updateTitle() {
		final StickersActivity activity = (StickersActivity)getActivity();

		activity.setTitleText(R.string.stickers_store_title);
	}

	@Override
	public void onListItemClick(ListView listview, View view, int position, long id) {
		super.onListItemClick(listview, view, position, id);

		if(categoryListener != null) {
			final OnCategorySelectedListener listener = categoryListener.get();

			if(listener != null) {
				// getItemAtPosition goes through the list adapter, which holds StickerCategory
				// items.
				final StickerCategory category = (StickerCategory)listview.getItemAtPosition(position);
				listener.onCategorySelected(category.getKey());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int iconSize = getActivity().getResources().getDimensionPixelSize(R.dimen.store_list_icon_size);

		// The icon loader has to exist before the adapter's getView runs, and the adapter is only
		// created after the loaders started here finish.
		iconLoader = StickerManager.create(getActivity(), iconSize, iconSize);
		iconLoader.init();

		// After paging has ended, a recreated view keeps its data and no new catalog fetch starts.
		if(allPagesLoaded == false) {
			startCatalogLoad();
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	private void startCatalogLoad() {
		// restartLoader drops any catalog load already running under this id and starts a new one.
		getLoaderManager().restartLoader(LOADER_ID_LOAD_CATALOG, null, this);
	}

	private void loadFirstPage() {
		// Pages count from 0, which matches sliceForPage's start index of page * 10.
		final int page = 0;

		final Bundle args = new Bundle();

		args.putInt("page", page);
		getLoaderManager().restartLoader(LOADER_ID_INVENTORY, args, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View footerView = inflater.inflate(R.layout.list_item_store_loading, getListView(), false);
		progressView = footerView.findViewById(R.id.progress_container);

		// The footer holds the progress spinner at the end of the list and is not selectable. It
		// is added here, before onLoadFinished sets the adapter, which older ListView releases
		// require.
		getListView().addFooterView(footerView, null, false);

		getListView().setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int page) {
				// Clears the flag before requesting the page; loadCategories sets it again from
				// the inventory result.
				loading = false;
				StickersStoreFragment.this.loadPage(page);
			}

			@Override
			public boolean isFetching() {
				return loading;
			}
		});
	}


	private void loadPage(int page) {

		final Bundle args = new Bundle();

		args.putInt("page", page);
		getLoaderManager().restartLoader(LOADER_ID_INVENTORY, args, this);
	}

	@Override
	public Loader onCreateLoader(int id, final Bundle args) {

		final android.support.v4.content.AsyncTaskLoader loader;

		final FragmentActivity activity = getActivity();

		// Returns null when the fragment is detached or the id is unknown, and in that case no
		// loader runs.
		if(!isAdded()) {
			loader = null;
		} else {

			switch(id) {
				case LOADER_ID_LOAD_CATALOG:

					loader = new android.support.v4.content.AsyncTaskLoader(activity) {

						@Override
						public StickerCatalog loadInBackground() {
							return loadCatalog();
						}

						// AsyncTaskLoader does no work until forceLoad is called; once paging has
						// ended the load is cancelled instead.
						@Override
						protected void onStartLoading() {
							if(allPagesLoaded == true) {
								cancelLoad();
							} else {
								forceLoad();
							}
						}

						// Any IO or XML parse failure yields null, which onLoadFinished answers
						// with the error overlay.
						private StickerCatalog loadCatalog() {
							StickerCatalog result;

							try {
								result = StickerCatalogManager.getInstance().fetchCatalog();
							} catch(IOException e) {
								result = null;
								Log.e(TAG, "Exception loading store catalog from server", e);
							} catch (XmlPullParserException e) {
								result = null;
								Log.e(TAG, "Exception loading store catalog from server", e);
							}

							return result;
						}


					};
					break;
				case LOADER_ID_INVENTORY:

					// The page is read here, outside the anonymous loader, so each loader keeps
					// the page it was created for.
					final int page = args.getInt("page");

					loader = new android.support.v4.content.AsyncTaskLoader(activity) {

						@Override
						public List<StickerCategory> loadInBackground() {
							return loadInventory();
						}

						@Override
						protected void onStartLoading() {
							if(allPagesLoaded == true) {
								cancelLoad();
							} else {
								forceLoad();
							}
						}

						// Any exception from loadCategories becomes null, which onLoadFinished
						// also treats as an error.
						private List<StickerCategory> loadInventory() {
							List<StickerCategory> categories;

							try {
								categories = loadCategories(page);
							} catch(Exception ex) {
								categories = null;
								Log.e(TAG, "Error loading inventory categories", ex);
							}

							return categories;
						}

					};
					break;
				default:
					loader = null;
			}

		}

		return loader;
	}

	/**
	 * Runs on the loader thread. It takes the page slice from the activity's catalog, queries
	 * billing for those keys, and fills in each category's price and purchase time. It returns an
	 * empty list when the fragment is detached or when billing gives no inventory.
	 */
	private List<StickerCategory> loadCategories(int page) {

		List<StickerCategory> results;

		final FragmentActivity activity = getActivity();

		if(!isAdded()) {
			results = Collections.emptyList();
		} else {

			results = sliceForPage((StickersActivity)activity, page);
			// Example: with 23 categories, page 2 holds indexes 20 to 22, which is three items, so
			// lastPage is true. With exactly 20 categories, page 1 is full and page 2 is the empty
			// slice that ends paging.
			lastPage = results.size() < 10;

			if(results.isEmpty()) {
				Log.d(TAG, "Loading successfully finished. Got empty list for page: " + page);
				loading = false;
			}

			final List<String> categoryKeys = extractCategoryNames(results);

			final StickersActivity stickersActivity = (StickersActivity)activity;
			final BillingInventory inventory = stickersActivity.getBillingHelper().queryInventoryWithSkus(activity, categoryKeys);

			if(inventory != null) {
				loading = false;

				// Walks backward so that removing a preset does not shift entries still to be
				// visited. It stops if the fragment detaches, since getString needs an attached
				// fragment.
				for(int i = results.size() - 1; (i >= 0 && isAdded() == true); i--) {
					final StickerCategory category = results.get(i);
					final String key = category.getKey();

					final SkuDetails details = inventory.getSkuDetails(key);
					final StoreData storeData = category.getStoreData();

					if(storeData == null) {
						Log.e(TAG, "Unexpected null store data for " + category);
						continue;
					}

					if(details == null) {
						storeData.setPrice(getString(R.string.stickers_store_free));
						
						//Categories without store details: take the purchase time from the catalog and drop presets
						final StickerCatalog catalog = StickerCatalogManager.getInstance().getCatalog();
						final StickerCategory catalogCategory = catalog.getCategoryByKey(key);
						
						if(catalogCategory != null) {
							category.setPurchaseTime(catalogCategory.getPurchaseTime());
							
							if(catalogCategory.isPreset() == true) {
								// This removes from a subList view of a copy of the catalog's list
								// (getCategories), so the activity's catalog keeps it.
								results.remove(i);
							}
						}
						

					} else {
						storeData.setPrice(details.getPrice());

						// The amount is cast to int before the division; getView only tests
						// whether the result is above zero.
						final long priceCents = (int) details.getPriceAmount() / 1000;
						category.getStoreData().setPriceCents(priceCents);

						final Purchase purchase = inventory.getPurchase(key);

						// Only a purchase whose state is 0 sets the purchase time.
						if(purchase != null && purchase.getPurchaseState() == 0) {
							category.setPurchaseTime(purchase.getPurchaseTime());
						}

					}
				}

			} else {
				//No inventory available: report as still fetching so no further pages are requested
				loading = true;
				results = Collections.emptyList();
			}

		}

		return results;
	}

	/**
	 * Returns a subList view of the catalog categories from page * 10 up to ten entries further.
	 * Example: 23 categories and page 3 give a start of 30 and an end of 23, so the empty list is
	 * returned instead of calling subList with a start past the end.
	 */
	private static List<StickerCategory> sliceForPage(StickersActivity activity, int page) {
		final StickerCatalog catalog = activity.getStickerCatalog();
		final List<StickerCategory> allCategories = catalog.getCategories();

		final int startIndex = page * 10;
		final int endIndex = Math.min(allCategories.size(), startIndex + 10);

		final List<StickerCategory> slice;

		if(endIndex < startIndex) { //empty array
			slice = Collections.emptyList();
		} else {
			slice = allCategories.subList(startIndex, endIndex);
		}

		return slice;
	}

	/**
	 * Collects keys, because the billing query and getSkuDetails look categories up by key.
	 */
	private static List<String> extractCategoryNames(List<StickerCategory> categories) {
		final List<String> result = new ArrayList<String>();
		for(final StickerCategory category : categories) {
			result.add(category.getKey());
		}

		return result;
	}

	/**
	 * Runs on the UI thread after either loader finishes; once paging has ended it only hides the
	 * spinner.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		final FragmentActivity activity = getActivity();

		if(isAdded()) {
			if(allPagesLoaded == true) {
				progressView.setVisibility(View.GONE);
			} else {
				switch(loader.getId()) {
				case LOADER_ID_LOAD_CATALOG:
					final StickerCatalog catalog = (StickerCatalog)data;
					StickersActivity stickersActivity = ((StickersActivity)activity);
					// Stored on the activity because sliceForPage reads the catalog from there for
					// every page.
					stickersActivity.setStickerCatalog(catalog);

					// A null catalog from a failed fetch, or an empty one, shows the error overlay
					// instead of loading pages.
					final boolean loadByKey = (catalog != null && (catalog.isEmpty() == false));

					if(loadByKey) {
						loadFirstPage();
					} else {
						((StickersActivity)activity).toggleErrorOverlay();
					}

					break;
				case LOADER_ID_INVENTORY:
					@SuppressWarnings("unchecked")
					final List<StickerCategory> categories = (List<StickerCategory>)data;

					// A false value here covers several cases: null from a failed load, the empty
					// list that a missing inventory gives, and an empty page past the end of the
					// catalog. Only the last of these, with an adapter already showing rows, ends
					// paging; the others reach toggleErrorOverlay.
					final boolean dataNotEmpty = (categories != null && (categories.isEmpty() == false));

					if(dataNotEmpty) {

						// The adapter is created on the first non-empty page, and again after
						// start() has cleared it.
						if(categoryAdapter == null) {
							categoryAdapter = new StickerCategoryAdapter(activity);
							setListAdapter(categoryAdapter);
						}

						categoryAdapter.addCategories(categories);

						((StickersActivity)activity).hideErrorOverlay();

						// The catalog's last page ends paging, unless no inventory was returned
						// (loading is true), and then paging stays open.
						if (lastPage && !loading) {
							progressView.setVisibility(View.GONE);

							allPagesLoaded = true;
						}
						else {
							progressView.setVisibility(View.VISIBLE);
						}
					} else if (categories != null && lastPage && !loading && categoryAdapter != null) {
						// An empty page past the end of the catalog ends paging.
						progressView.setVisibility(View.GONE);

						allPagesLoaded = true;
					} else {
						((StickersActivity)activity).toggleErrorOverlay();
					}
					break;
				}
			}
		}
	}

	/**
	 * Nothing needs releasing here, because addCategories copied the loaded categories into the
	 * adapter's own list.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void start() {
		// Runs when the activity retries through Startable. Dropping the adapter makes the next
		// non-empty page install a fresh one, so a reloaded page 0 is not appended after the rows
		// already shown.
		categoryAdapter = null;
		startCatalogLoad();
	}

}
