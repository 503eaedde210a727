/*
 * Tracks outgoing SMS and MMS messages in the platform message stores so that their later state
 * can be merged into the app's items. track adds an item to a shared pending list. tryTrack files
 * a new item that passes shouldTrack by message id in a map for its type. refreshTracked queries
 * the stores for every mapped id, merges each fresh row into its tracked item and drops items that
 * no longer qualify. The pendingList lock guards the list, and the instance lock guards the maps.
 */
package st.jibe.sca.jsc.dataprovider.history.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import st.jibe.sca.mms.MessageItem;
import st.jibe.sca.mms.provider.MmsSupport;
import st.jibe.sca.mms.provider.SmsUris;

public class PendingNativeItemsTracker {

	/**
	 * Each constant supplies the MessageItem query, the wrapper type and the row lookup for one
	 * message store.
	 */
	private static enum TrackedType {
		SMS {
			@Override
			public MessageItem.Query getQuery() {
				return MessageItem.Query.SMS;
			}

			@Override
			public NativeMessagingItem toTracked(MessageItem msg) {
				return new SmsMessageItem(msg);
			}

			@Override
			public Cursor query(ContentResolver contentResolver, Set<String> ids) {
				Cursor result = null;
				// A null or empty id set returns null without a query; queryUpdates accepts a null
				// cursor.
				if (ids != null && !ids.isEmpty()) {
					String where = buildWhere(ids);
					result = getQuery().query(contentResolver, SmsUris.CONTENT_URI, where, null, "normalized_date ASC");
				}
				return result;
			}

			private String buildWhere(Set<String> ids) {
				// Example: ids 4 and 9 give "_id IN (4,9) AND type IN (2, 5)", which in the
				// Telephony provider means sent or failed messages.
				return "_id IN (" + joinIds(ids) + ") AND type IN (2, 5)";
			}
		},
		MMS {
			@Override
			public MessageItem.Query getQuery() {
				return MessageItem.Query.MMS;
			}

			@Override
			public NativeMessagingItem toTracked(MessageItem msg) {
				return new MmsMessageItem(msg);
			}

			@Override
			public Cursor query(ContentResolver contentResolver, Set<String> ids) {
				Cursor result = null;
				if (ids != null && !ids.isEmpty()) {
					String where = buildWhere(ids);
					result = getQuery().query(contentResolver, MmsSupport.CONTENT_URI, where, null, "normalized_date ASC");
				}
				return result;
			}

			private String buildWhere(Set<String> ids) {
				return "_id IN (" + joinIds(ids) + ") AND msg_box = 2";
			}
		};

		private static String joinIds(Iterable<String> ids) {
			return TextUtils.join(",", ids);
		}

		public abstract MessageItem.Query getQuery();
		public abstract NativeMessagingItem toTracked(MessageItem message);
		public abstract Cursor query(ContentResolver cr, Set<String> key);
	}

	private final static String TAG = PendingNativeItemsTracker.class.getCanonicalName();
	private Context context;
	private HashMap<String, NativeMessagingItem> smsItems = new HashMap<String, NativeMessagingItem>();
	private HashMap<String, NativeMessagingItem> mmsItems = new HashMap<String, NativeMessagingItem>();

	private ArrayList<NativeMessagingItem> pendingList = new ArrayList<NativeMessagingItem>();

	public PendingNativeItemsTracker(Context context) {
		this.context = context;
	}

	public final void track(NativeMessagingItem item) {
		// Only adds to the list, with no map entry, so refreshTracked does not query the item
		// until tryTrack also maps it; duplicates are not checked.
		synchronized (pendingList) {
			pendingList.add(item);
		}
	}

	private void removePending(NativeMessagingItem item) {
		synchronized (pendingList) {
			pendingList.remove(item);
		}		
	}

	public final List<NativeMessagingItem> getPendingItems() {
		// Returns a shallow copy; clone is taken under the pendingList lock.
		synchronized (pendingList) {
			return (List<NativeMessagingItem>) pendingList.clone();
		}
	}

	/**
	 * @param item
	 * @return if the item has been newly tracked as pending
	 */
	public final boolean tryTrack(NativeMessagingItem item) {
		boolean isTracked = false;
		// Types other than SMS and MMS are never tracked and return false.
		switch (item.getType()){
		case SMS_MESSAGE:
			isTracked = trackInMap(item, smsItems);
			break;

		case MMS_MESSAGE:
			isTracked = trackInMap(item, mmsItems);
			break;
		default:
			// nop
		}

		return isTracked;		 
	}

	/**
	 * A known item is merged and returns false, so only a first insertion counts as newly tracked.
	 */
	private synchronized boolean trackInMap(NativeMessagingItem item,
			HashMap<String, NativeMessagingItem> map) {
		boolean isTracked = false;
		String key = item.getMessageId();
		NativeMessagingItem trackedItem = findExisting(map, item);

		if (trackedItem != null) {
			// we already know about this item
			replaceInMap(map, trackedItem, item);
			String message = "Pending item has been updated. Existing: " + trackedItem + ", new: " + item;
		} else if (shouldTrack(item)) {
			String message = "Pending item has been tracked: " + item;
			isTracked = true;
			map.put(key, item);
		}
		return isTracked;
	}

	private NativeMessagingItem findExisting(
			HashMap<String, NativeMessagingItem> map, NativeMessagingItem item) {
		NativeMessagingItem trackedItem = null;
		synchronized (pendingList) {
			// The pending list is checked first, by equals, so a list entry is chosen over a map
			// entry with the same message id.
			int index = pendingList.indexOf(item);
			if (index >= 0) {
				trackedItem = pendingList.get(index);
			} else {
				trackedItem = map.get(item.getMessageId());
			}
		}
		return trackedItem;
	}

	private boolean shouldTrack(NativeMessagingItem item) {
		boolean pending;
		synchronized (pendingList) {
			pending = pendingList.contains(item);
		}
		// An item is skipped only if it is not pending, is already read, has media content and has
		// not been seen.
		return pending || item.isSeen() || !item
				.hasMediaContent() || !item.isRead();
	}

	private void replaceInMap(HashMap<String, NativeMessagingItem> map, NativeMessagingItem existing, NativeMessagingItem freshItem) {		
		// The update is merged into the existing object, so the same object held in the pending
		// list also sees it.
		existing.mergeFrom(freshItem);

		if (shouldTrack(existing)) {
			map.put(freshItem.getMessageId(), existing);
		} else {
			String message = "removed no longer pending message: " + freshItem;
			// if the message is no longer pending
			map.remove(existing.getMessageId());
		}
	}

	/**
	 * Queries the native message stores for the tracked items by their ID 
	 * and then merges this data into tracked items.
	 * 
	 * @return if anything was updated
	 */
	public final boolean refreshTracked() {
		// The non-short-circuit | makes the MMS query run even when the SMS query has already
		// reported an update.
		return queryUpdates(TrackedType.SMS, smsItems) 
				| queryUpdates(TrackedType.MMS, mmsItems);
	}

	public final void untrackItem(NativeMessagingItem nativeMessagingItem) {
		// The map entry is removed by getKey, while trackInMap stores entries by getMessageId, so
		// removal only matches when the two return the same string.
		removePending(nativeMessagingItem);
		switch (nativeMessagingItem.getType()) {
		case SMS_MESSAGE:
			removeKey(nativeMessagingItem.getKey(), smsItems);
			break;
		case MMS_MESSAGE:
			removeKey(nativeMessagingItem.getKey(), mmsItems);
			break;
		default:
			break;
		}
	}

	private synchronized void removeKey(String keyToRemove, HashMap<String, NativeMessagingItem> map) {
		map.remove(keyToRemove);
	}


	private synchronized boolean queryUpdates(TrackedType type, HashMap<String, NativeMessagingItem> map) {
		boolean updated = false;
		if (!map.isEmpty()) {
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = type.query(contentResolver, map.keySet());

			try {
				// A row that fails is logged and skipped so the remaining rows still merge; the
				// finally block closes the cursor even if iteration throws.
				while (cursor != null && cursor.moveToNext()) {
					try {
						MessageItem msg = new MessageItem(type.getQuery(), cursor);
						NativeMessagingItem freshItem = type.toTracked(msg);
						NativeMessagingItem trackedItem = findExisting(map, freshItem);
						if (trackedItem != null) {
							replaceInMap(map, trackedItem, freshItem);
							// Any row that matches a tracked item counts as an update, even when
							// the merge changed nothing.
							updated = true | updated;
						}
					} catch (Exception e) {
						Log.w(TAG, "Unreadable msg", e);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return updated;
	}

}
