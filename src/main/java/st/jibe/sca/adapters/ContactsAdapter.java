/*
 * Shows the device's contacts in a sectioned, filterable list, switching between a contacts query
 * and a phone-number query depending on the active ContactFilter. A filter change goes through
 * setFilterWithSelection, which updates column indexes and the content URI and then starts the
 * Filter. The Filter runs runQueryOnBackgroundThread, which refreshes the cached Joyn and blocked
 * id sets and picks a query by filter. The resulting cursor arrives through changeCursor, and
 * notifyDataSetChanged keeps an AlphabetIndexer for fast scrolling. getView does all row binding
 * and reads the shared id sets and column indexes that the filter setters and the query step
 * maintain.
 */
package st.jibe.sca.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import st.jibe.sca.R;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.fragments.ContactsTabFragment.ContactFilter;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.SqlUtils;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactColumns;
import st.jibe.sca.util.contact.ContactSortHelper;
import st.jibe.sdk.client.contacts.ContactsManager2;

public class ContactsAdapter extends CursorAdapter implements Filterable, SectionIndexer {

	private static final String TAG = ContactsAdapter.class.getCanonicalName();
	
	/**
	 * Selects the query, the projection layout and the column indexes used by getView; it starts
	 * as SHOW_ALL.
	 */
	private ContactFilter contactFilter = ContactFilter.SHOW_ALL;

	/**
	 * Replaced by refreshIds before each query and read by getView to mark Joyn rows.
	 */
	protected Set<Long> joynIds = new HashSet<Long>();

	protected Collection<Long> blockedIds = new HashSet<Long>();

	protected Collection<String> blockedNumbers = new HashSet<String>();
	
	/**
	 * Ids checked when binding SHOW_NON_JOYN rows; null means nothing is checked.
	 */
	private Set<Long> selectedIds;

	protected Context context;

	protected LayoutInflater inflater;

	/**
	 * Positions into the current projection, set together by updateColumnIndexes so they always
	 * match the active filter's layout.
	 */
	private int idColumnIndex;

	private int nameColumnIndex;

	private int sortKeyColumnIndex;

	private Uri contentUri;

	/**
	 * Both projections are built only in ensureColumns, so a query relies on that method having
	 * run first.
	 */
	private String[] phoneProjection;

	private String[] projection;

	private ContactsManager2 contactsManager;

	private AlphabetIndexer alphabetIndexer;

	private String sortColumn;

	private String displayNameColumn;

	/**
	 * The superclass gets the application context while inflation uses the given context; no
	 * cursor is loaded until a filter is run. The filter must be set before updateContentUri,
	 * because the URI choice depends on it.
	 */
	public ContactsAdapter(Context context, ContactFilter filter, String filterContent) {
		super(context.getApplicationContext(), null, false);
		setContactFilter(filter);
		this.context = context;
		inflater = LayoutInflater.from(context);
		updateContentUri(filterContent);
		contactsManager = ContactsManager2.getInstance(context);
	}

	public final void setContactFilter(ContactFilter contactFilter) {
		this.contactFilter = contactFilter;
		updateColumnIndexes();
	}

	public final ContactFilter getContactFilter() {
		return contactFilter;
	}

	private void refreshIds() {
		joynIds = contactsManager.getJoynIds();
		blockedIds = contactsManager.getBlockedIds();
		blockedNumbers = contactsManager.getBlockedNumbers();
	}

	public final void setFilter(final ContactFilter filterToApply, String contentFilter) {
		setFilterWithSelection(filterToApply, contentFilter, null);
	}

	/**
	 * Column indexes are recalculated here through setContactFilter, so switching to or from
	 * SHOW_NON_JOYN through this path uses indexes for the new projection.
	 */
	public final void setFilterWithSelection(final ContactFilter filterToApply, String contentFilter, Set<Long> selection) {
		selectedIds = selection;
		setContactFilter(filterToApply);
		updateContentUri(contentFilter);
		getFilter().filter(null);
	}

	/**
	 * Non-Joyn lists query phone data rows, and the other filters query aggregated contacts.
	 * Non-empty text uses the provider's filter URI with the text encoded, e.g. "Ann Lee" is
	 * appended as "Ann%20Lee".
	 */
	private void updateContentUri(String contentFilter) {
		if (contactFilter == ContactFilter.SHOW_NON_JOYN) {
			if (TextUtils.isEmpty(contentFilter)) {
				contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			} else {
				contentUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(contentFilter));
			}
		} else {
			if (TextUtils.isEmpty(contentFilter)) {
				contentUri = ContactsContract.Contacts.CONTENT_URI;
			} else {
				contentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(contentFilter));
			}
		}
	}

	public final long getContactId(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return cursor.getLong(idColumnIndex);
	}

	public final String getDisplayName(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return cursor.getString(nameColumnIndex);
	}

	/**
	 * Reads fixed column 2, which is HAS_PHONE_NUMBER only under the contacts projection.
	 */
	public final boolean hasPhoneNumber(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return cursor.getInt(2) > 0;
	}

	public final ChatContact getChatContact(int position) {
		Cursor cursor = (Cursor) getItem(position);
		// Column 1 is the display name under the contacts projection and the phone number under
		// the phone projection.
		ChatContact chatContact = ChatContact.createWithGeneratedUserId(cursor.getLong(idColumnIndex),
				cursor.getString(1));
		return chatContact;
	}

	/**
	 * Replaces CursorAdapter's own binding, which is why newView and bindView are empty. If the
	 * cursor cannot be read at this position, the row is still built with contactId -1 and blank
	 * text instead of failing.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		long contactId = -1;
		String displayName = "";
		String nameFirstLetter = "";
		String phoneNumber = "";
		int count = getCount();
		try {
			Cursor cursor = (Cursor) getItem(position);
			contactId = cursor.getLong(idColumnIndex);
			displayName = cursor.getString(nameColumnIndex);
			nameFirstLetter = cursor.getString(sortKeyColumnIndex);
			if (contactFilter == ContactFilter.SHOW_NON_JOYN) {
				phoneNumber = cursor.getString(1);
			}
		} catch (CursorIndexOutOfBoundsException e) {
			Log.e(TAG, "Cursor invalid position. Requsted position for view " + position + ", with a size of " + count +
					". Error: " + e.toString(), e);
			Analytics.logException(e);
		}

		// Check to see if we can reuse convert view
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_contact, parent, false);
			holder = new ViewHolder();
			holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.joynLogoView = (ImageView) convertView.findViewById(R.id.joyn_logo);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.statusView = (TextView) convertView.findViewById(R.id.status);
			holder.availabilityView = (ImageView) convertView.findViewById(R.id.availability);
			holder.sectionView = (TextView) convertView.findViewById(R.id.list_section_divider);
			holder.phoneView = (TextView) convertView.findViewById(R.id.phone);
			holder.selectorView = (CheckBox) convertView.findViewById(R.id.selector);
			holder.blockedImageView = convertView.findViewById(R.id.blocked_image);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Fill in the ViewHolder with the new data
		holder.nameView.setText(displayName);

		// Under SHOW_BLOCKED, rows for blocked numbers carry the number in the name column, so
		// matching the name against blockedNumbers marks them too.
		if (blockedIds.contains(contactId) || contactFilter == ContactFilter.SHOW_BLOCKED && blockedNumbers.contains(displayName)) {
			holder.blockedImageView.setVisibility(View.VISIBLE);
		} else {
			holder.blockedImageView.setVisibility(View.GONE);
		}
		final boolean isJoyn = joynIds.contains(contactId);
		if (isJoyn) {
			holder.joynLogoView.setVisibility(View.VISIBLE);
		} else {
			// Status and availability are only hidden here; nothing in this method shows them
			// again for Joyn rows.
			holder.joynLogoView.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.GONE);
			holder.availabilityView.setVisibility(View.GONE);
		}

		ContactPhotoLoader.getInstance().loadByIdWithKey(context, contactId, displayName, isJoyn, holder.thumbnailView, "contacts");

		if (contactFilter == ContactFilter.SHOW_NON_JOYN) {
			holder.phoneView.setText(phoneNumber);
			holder.phoneView.setVisibility(View.VISIBLE);
			holder.selectorView.setVisibility(View.VISIBLE);
			// getItemId returns the cursor's _id, which under the phone projection is the phone
			// data row id rather than CONTACT_ID.
			boolean isChecked = selectedIds != null && selectedIds.contains(getItemId(position));
			if (isChecked) {
				holder.selectorView.setChecked(true);
			} else {
				holder.selectorView.setChecked(false);
			}
		} else {
			holder.phoneView.setVisibility(View.GONE);
			holder.selectorView.setVisibility(View.GONE);
		}

		// Rows without a real contact id, including blocked-number rows that carry -1, get view id
		// -5; other rows use their position.
		if (contactId == -1) {
			convertView.setId(-5);
		} else {
			convertView.setId(position);
		}

		setSectionHeader(position, holder.sectionView, nameFirstLetter);

		return convertView;
	}

	/**
	 * Shows a letter header when this row's first sort-key letter differs from the row above. For
	 * example, a previous key "anna" and a current key "Bob" give "A" versus "B", so the header
	 * shows "B". Empty or digit letters never start a new section, but at position 0 they show
	 * "#".
	 */
	private void setSectionHeader(int position, TextView sectionView, String nameFirstLetter) {
		int topRow = 0;
		if (!TextUtils.isEmpty(nameFirstLetter)) {
			nameFirstLetter = nameFirstLetter.substring(0, 1).toUpperCase(Locale.US);
		} else {
			nameFirstLetter = "";
		}

		// A new section starts where the first letter differs from the previous row's
		if (position <= 0 || getItem(position - 1) == null) {
			topRow = 0;
		} else {

			// Reading the previous row moves the shared cursor; the current row's values were
			// already copied out in getView.
			Cursor cursor = (Cursor) getItem(position - 1);
			String previousIndexStr;
			try {
				previousIndexStr = cursor.getString(sortKeyColumnIndex);
			} catch (CursorIndexOutOfBoundsException e) {
				Log.e(TAG, "Cursor invalid position. Requested top letter for view " + position + 
						", with a size of " + getCount(), e);
				Analytics.logException(e);
				sectionView.setVisibility(View.GONE);
				previousIndexStr = "";
			}
			String previousIndexStr1 = "";

			if (!TextUtils.isEmpty(previousIndexStr)) {
				previousIndexStr1 = previousIndexStr.substring(0, 1).toUpperCase();
			}

			if (!TextUtils.isEmpty(nameFirstLetter) && !TextUtils.isDigitsOnly(nameFirstLetter)
					&& !nameFirstLetter.equals(previousIndexStr1)) {
				topRow = 1;
			} else {
				topRow = 0;
			}
		}

		if (position == 0 || topRow > 0) {
			if (!TextUtils.isDigitsOnly(nameFirstLetter) && !TextUtils.isEmpty(nameFirstLetter)) {
				sectionView.setText(nameFirstLetter);
			} else {
				sectionView.setText("#");
			}
			sectionView.setVisibility(View.VISIBLE);
		} else {
			sectionView.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// not using
		return null;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// not using
	}

	/**
	 * The indexer is created once with the sort column's index in the first cursor, and later only
	 * given the new cursor. Its sections are '#' followed by A–Z, so section 0 is '#' and section
	 * 1 is 'A'.
	 */
	@Override
	public void notifyDataSetChanged() {
		Cursor cursor = getCursor();
		if (cursor != null) {
			if (alphabetIndexer == null) {
				alphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(sortColumn), '#'
						+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			} else {
				alphabetIndexer.setCursor(cursor);
			}
		}
		super.notifyDataSetChanged();
	}

	private void updateColumnIndexes() {
		if (contactFilter == ContactFilter.SHOW_NON_JOYN) {
			idColumnIndex = 3;
			nameColumnIndex = 2;
			sortKeyColumnIndex = 4;
		} else {
			idColumnIndex = 0;
			nameColumnIndex = 1;
			sortKeyColumnIndex = 3;
		}
	}

	/**
	 * A call off the main thread is logged and recorded but still carried out. The old cursor is
	 * closed only after the swap and only when it is a different object, so passing the current
	 * cursor again keeps it open.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			String message = "Cursor is changed on wrong thread";
			Log.w(TAG, message);
			Analytics.beginTransaction(message);
		}
		Cursor oldCursor = getCursor();
		super.changeCursor(cursor);
		if (oldCursor != null && oldCursor != cursor) {
			oldCursor.close();
		}
	}

	/**
	 * Runs on the Filter's worker thread. ensureColumns comes first so the projections exist, and
	 * refreshIds runs before the query so getView sees the sets that match the new rows. A
	 * FilterQueryProvider, when set, replaces the built-in queries.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		ensureColumns();
		Cursor result;
		refreshIds();
		if (getFilterQueryProvider() != null) {
			result = getFilterQueryProvider().runQuery(constraint);
		} else {
			result = queryByFilter();
		}
		return result;
	}

	@Override
	public int getPositionForSection(int section) {
		return alphabetIndexer == null ? -1 : alphabetIndexer.getPositionForSection(section);
	}

	/**
	 * Returns -1 when there is no indexer, no cursor, or a position at or past the cursor count,
	 * such as a stale position after a smaller cursor has arrived.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if (alphabetIndexer == null) {
			return -1;
		}
		Cursor cursor = getCursor();
		if (cursor != null) {
			int count = cursor.getCount();
			if (position >= count) {
				Log.w(TAG, "Cursor position exceeds count (position=" + position + ", count=" + count + ")");
				return -1;
			}
		} else {
			return -1;
		}
		return alphabetIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		// Before the first cursor arrives, the fast scroller gets one blank section.
		return alphabetIndexer == null ? new String[] { " " } : alphabetIndexer.getSections();
	}

	private Cursor queryByFilter() {
		Cursor cursor;
		switch (contactFilter) {
			case SHOW_ALL:
				cursor = queryAll();
				break;

			case SHOW_FAVORITES:
				cursor = queryFavorites();
				break;

			case SHOW_JOYN:
				cursor = queryJoyn();
				break;

			case SHOW_NON_JOYN:
				cursor = queryNonJoyn();
				break;

			case SHOW_BLOCKED:
				cursor = queryBlocked();
				break;

			default:
				throw new IllegalStateException("Unsupported filter " + contactFilter);
		}
		return cursor;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// updateColumnIndexes only sets 1 or 2 here, so the name column is read.
		if (nameColumnIndex > 0) {
			return st.jibe.sca.jsc.dataprovider.contacts.CursorUtils.getStringAt(cursor, nameColumnIndex);
		} else {
			return "";
		}
	}

	/**
	 * The row count is also attached to analytics metadata. Every query sorts case-insensitively
	 * and by locale on sortColumn, except favorites.
	 */
	private Cursor queryAll() {
		StringBuilder select = new StringBuilder();
		appendNotNull(select);
		Cursor cursor = context.getContentResolver().query(contentUri, projection, select.toString(), null,
				sortColumn + " COLLATE NOCASE COLLATE LOCALIZED ASC");
		if (cursor != null) {
			try {
				JSONObject contactobj = new JSONObject();
				contactobj.put("contacts_count_all", cursor.getCount());
				Analytics.setMetadata(contactobj);
			} catch (JSONException e) {
				Analytics.logException(e);
			}
		}
		return cursor;
	}

	private static String blockedIdsString() {
		Set<Long> blockedIds = BlockedContactsManager.getInstance().getBlockedIds();
		return SqlUtils.toSqlLongList(blockedIds);
	}

	private String joinedIdsString() {
		Set<Long> joynIds = contactsManager.getJoynIds();
		return SqlUtils.toSqlLongList(joynIds);
	}

	/**
	 * Selects phone rows with a name and a number (data1 is the Phone.NUMBER column) whose owning
	 * contact is not in the Joyn id list.
	 */
	private Cursor queryNonJoyn() {
		StringBuilder select = new StringBuilder();
		appendNotNull(select)
				.append(" and ");
		select
				.append("contact_id NOT IN ")
				.append(joinedIdsString())
				.append(" and data1 is not null");

		Cursor cursor = context.getContentResolver().query(contentUri, phoneProjection, select.toString(), null,
				sortColumn + " COLLATE NOCASE COLLATE LOCALIZED ASC");
		return cursor;
	}

	private Cursor queryJoyn() {
		StringBuilder select = new StringBuilder();
		// Reads the Joyn ids fresh from contactsManager instead of using the joynIds field.
		appendNotNull(select)
				.append(" and _id IN ")
				.append(joinedIdsString());
		Cursor cursor = context.getContentResolver().query(contentUri, projection, select.toString(), null,
				sortColumn + " COLLATE NOCASE COLLATE LOCALIZED ASC");
		return cursor;
	}

	@SuppressLint("Recycle")
	// its callers are responsible for closing resulting cursor
	private Cursor queryBlocked() {
		StringBuilder select = new StringBuilder();
		appendNotNull(select)
				.append(" and ");
		select
				.append("_id IN ")
				.append(blockedIdsString());

		Cursor contactsCursor = context.getContentResolver().query(contentUri, projection, select.toString(), null,
				sortColumn + " COLLATE NOCASE COLLATE LOCALIZED ASC");

		Collection<String> blockedNumbers = contactsManager.getBlockedNumbers();
		MatrixCursor blockedNumbersCursor = new MatrixCursor(projection);
		for (String blockedNumber : blockedNumbers) {
			blockedNumbersCursor.newRow().add(-1).add(blockedNumber);
		}

		MergeCursor mergeCursor = new MergeCursor(new Cursor[] { contactsCursor, blockedNumbersCursor });

		return mergeCursor;
	}

	/**
	 * Every query requires a non-null display name; this clause is shared and chained by the query
	 * builders.
	 */
	private StringBuilder appendNotNull(StringBuilder sql) {
		sql.append(displayNameColumn).append(" is not null");
		return sql;
	}

	/**
	 * Uses starred contacts ordered by most recently contacted, not by sortColumn.
	 */
	private Cursor queryFavorites() {
		StringBuilder select = new StringBuilder();
		select.append("starred=1 and ");
		appendNotNull(select);
		Cursor cursor = context.getContentResolver().query(contentUri, projection, select.toString(), null,
				"last_time_contacted COLLATE NOCASE COLLATE LOCALIZED DESC");
		return cursor;
	}

	/**
	 * Only -2, -3 and -4 count; the -1 and -5 ids used for placeholder rows do not.
	 */
	public static boolean isSpecialContactId(long contactId) {
		return contactId == -2L || contactId == -3L
				|| contactId == -4L;
	}

	/**
	 * Invalid columns are replaced with the helpers' defaults, and both projections are rebuilt
	 * only when something was replaced. This keeps the column order that updateColumnIndexes
	 * assumes.
	 */
	private void ensureColumns() {
		final boolean invalidDisplayNameColumn = !ContactColumns.isValid(displayNameColumn);
		final boolean invalidSortColumn = !ContactSortHelper.isValid(sortColumn);
		if (invalidDisplayNameColumn || invalidSortColumn) {
			if (invalidDisplayNameColumn) {
				displayNameColumn = ContactColumns.getDefault();
			}
			if (invalidSortColumn) {
				sortColumn = ContactSortHelper.getDefault();
			}
			projection = buildProjection();
			phoneProjection = buildPhoneProjection();
		}
	}

	private String[] buildProjection() {
		return new String[] { ContactsContract.Contacts._ID,
				displayNameColumn,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				sortColumn };
	}

	/**
	 * Order matters: _ID 0, NUMBER 1, name 2, CONTACT_ID 3, sort key 4, matching the SHOW_NON_JOYN
	 * indexes.
	 */
	private String[] buildPhoneProjection() {
		return new String[] { ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				displayNameColumn,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				sortColumn };
	}

	/**
	 * Holds the row's child views on the view tag so recycled rows skip repeated findViewById
	 * lookups.
	 */
	private static final class ViewHolder {

		public ImageView thumbnailView;
		public ImageView joynLogoView;
		public TextView nameView;
		public TextView statusView;
		public ImageView availabilityView;
		public TextView sectionView;
		public TextView phoneView;
		public CheckBox selectorView;
		public View blockedImageView;
	}

}
