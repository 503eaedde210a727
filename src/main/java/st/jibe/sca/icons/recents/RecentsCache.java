package st.jibe.sca.icons.recents;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.helpers.IoUtils;

/**
 * It's a bunch of recents items. Serves as small runtime cache, as well
 * as disk one.
 * 
 * @param <T> Type of items,
 * */
public abstract class RecentsCache<T> {
	private static final String TAG = RecentsCache.class.getCanonicalName();
	private static final int CACHE_SIZE = 28;

	/**
	 * The backing map keeps insertion order and drops its eldest entry once size exceeds
	 * CACHE_SIZE, so the set holds at most 28 items with the oldest first.
	 */
	protected Set<T> items = Collections.newSetFromMap(new LinkedHashMap<T, Boolean>(CACHE_SIZE) {
		private static final long serialVersionUID = 3212989191294578028L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<T, Boolean> eldest) {
			return size() > CACHE_SIZE;
		}
	});

	protected Future<Collection<String>> loadTask;

	private Future<?> saveTask;

	private WeakReference<RecentsListener> listener;

	public interface RecentsListener {
		void onChanged();
	}

	private String fileName;

	protected Object lock = new Object();

	/**
	 * The handler holds the cache weakly, so a queued message does not keep a discarded cache
	 * alive.
	 */
	private Handler handler = new CacheHandler(this, Looper.getMainLooper());

	private static final class CacheHandler extends Handler {
		private final WeakReference<RecentsCache> owner;

		private CacheHandler(RecentsCache owner, Looper looper) {
			super(looper);
			this.owner = new WeakReference(owner);
		}

		@Override
		public final void handleMessage(Message msg) {
			RecentsCache recentsCache = (RecentsCache) owner.get();
			if (recentsCache != null) {
				recentsCache.dispatchMessage(msg);
			}
		}
	}

	private static final class SaveTask implements Runnable {
		private final String fileName;
		private final ArrayList<String> keys;

		public SaveTask(ArrayList<String> keys, String fileName) {
			this.keys = keys;
			this.fileName = fileName;
		}

		@Override
		public final void run() {
			RecentsCache.saveToFile(keys, fileName);
		}
	}

	/** Subclasses pass the name of the file the item keys are stored in. */
	public RecentsCache(String fileName) {
		this.fileName = fileName;
	}
	
	/** Starts asynchronous loading of the stored item keys. */
	public final void load() {
		Callable<Collection<String>> task = new Callable<Collection<String>>() {
			@Override
			public final Collection<String> call() throws Exception {
				return loadItems();
			}
		};
		loadTask = executor.submit(task);
	}
	
	/** Reads the item keys from the disk cache. */
	private Collection<String> loadItems() throws Exception {
		return readFromFile();
	}
	
	private static void saveToFile(ArrayList<String> keys, String fileName) {
		Context context = JibeApplication.getInstance().getApplicationContext();

		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			oos.writeObject(keys);
		} catch (Exception e) {
			Log.e(TAG, "Unable to save recents to file: " + fileName, e);
		} finally {
			IoUtils.closeQuietly(oos);
		}
	}

	/**
	 * Returns null when the file is missing or unreadable; callers must treat null as no stored
	 * keys.
	 */
	private ArrayList<String> readFromFile() {
		Context context = JibeApplication.getInstance().getApplicationContext();

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(context.openFileInput(fileName));
			return (ArrayList<String>) ois.readObject();
		} catch (FileNotFoundException e) {
			// nothing has been saved yet
		} catch (Exception e) {
			Log.e(TAG, "Unable to read recents from file: " + fileName, e);
		} finally {
			IoUtils.closeQuietly(ois);
		}
		return null;
	}
	
	public final void setListener(RecentsListener listener) {
		this.listener = new WeakReference<RecentsCache.RecentsListener>(listener);
	}
	
	/** 
	 * Add new item to recent list. Saves in file, notifies of changes.
	 * Overflows of cache size are eliminated.
	 * */
	public final void addItem(T item) {
		// Removing before re-adding moves an existing item to the newest end; add alone would
		// leave it at its old position.
		synchronized (lock) {
			if (items.contains(item)) {
				items.remove(item);
			}
			
			items.add(item);
			notifyChanged();
		}
	}
	
	/** Same as {@link #addItem(Object)} */
	public final void addItems(Collection<T> items) {
		synchronized (lock) {
			// Same reordering as addItem for a whole batch: items already present move to the
			// newest end in the batch's order, and overflow evicts the oldest.
			this.items.removeAll(items);
			this.items.addAll(items);
			notifyChanged();
		}
	}

	/** Saves asynchronously and notifies of changes by sending handler message */
	private void notifyChanged() {
		persistAsync();
		// Listeners and refresh run on the main looper, not on the caller's thread, which may be a
		// background one.
		handler.sendEmptyMessage(0x0);
	}
	
	/**
	 * Only message 0 is handled; it refreshes subclass state and then notifies the listener, if it
	 * is still reachable.
	 */
	public final void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 0x0:
			refresh();
			
			RecentsListener lstn = null;
			if (listener != null) {
				lstn = listener.get();
			}
			if (lstn != null) {
				lstn.onChanged();
			}
			break;
		}
	}

	/** Called on the main thread after the items have changed. */
	protected void refresh() {}
	
	/** Returns the key under which an item is persisted. */
	protected abstract String toKey(T t); 
	
	/**
	 * Keys are collected on the caller's thread while it holds lock, so the saved list is a
	 * snapshot in oldest-first order.
	 */
	private void persistAsync() {
		final ArrayList<String> keys = new ArrayList<String>(CACHE_SIZE);
		for (T sticker : items) {
			String id = toKey(sticker);
			keys.add(id);
		}
		
		// Only the newest snapshot matters; an unfinished older save is cancelled, but a save
		// already running still writes to completion.
		if (saveTask != null && !saveTask.isDone()) {
			saveTask.cancel(true);
		}

		saveTask = executor.submit(new SaveTask(keys, fileName));
	}
	
	/**
	 * One thread runs loads and saves in submission order, so a save never overtakes the load
	 * submitted before it.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	public final boolean isEmpty() {
		synchronized (lock) {
			return items.isEmpty();
		}
	}
}
