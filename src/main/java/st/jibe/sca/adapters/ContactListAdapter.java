/*
 * Backs a contact list: it queries the contacts provider on the filter's background thread and
 * draws each row itself in getView, with name, thumbnail, blocked and joyn markers, a selector and
 * an alphabetic section header. Each query first refreshes the name and sort columns, then reloads
 * the joyn and blocked id sets, then runs one of two queries: one limited to the joyn ids, or one
 * over all contacts. notifyDataSetChanged rebuilds the AlphabetIndexer and the column indexes from
 * the current cursor, and getView relies on those indexes. In mode 1 a single contact is selected,
 * and in mode 2 several are. toggleSelection removes a contact at once, but adds one only through
 * a NumberPickerPresenter callback.
 */
package st.jibe.sca.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.util.contact.ContactColumns;
import st.jibe.sca.util.contact.ContactEntry;
import st.jibe.sca.util.contact.ContactSortHelper;
import st.jibe.sca.util.contact.picker.NumberPickErrorListener;
import st.jibe.sca.util.contact.picker.NumberPickType;
import st.jibe.sca.util.contact.picker.NumberPickerPresenter;
import st.jibe.sdk.client.contacts.ContactsManager2;

/**
 * Contact list adapter
 */
public class ContactListAdapter extends CursorAdapter implements SectionIndexer {

	private static final String TAG = ContactListAdapter.class.getCanonicalName();

	/**
	 * Created on the first notifyDataSetChanged that has a cursor. While it is null, the
	 * SectionIndexer methods return fallback values.
	 */
	private AlphabetIndexer indexer;

	/**
	 * Set by refreshColumns before each query. The column indexes stay -1 until
	 * notifyDataSetChanged resolves them against a cursor.
	 */
	private String[] projection;
	private String sortColumn;
	private int sortColumnIndex = -1;
	private String nameColumn;
	private int nameColumnIndex = -1;
	private int idColumnIndex = -1;
	
	/**
	 * Either the plain contacts URI or a filter URI built from the search term; both queries read
	 * it.
	 */
	private Uri contentUri = Contacts.CONTENT_URI;

	private LayoutInflater inflater;

	/**
	 * Replaced as a whole by loadContactSets on every query, so the row markers match the latest
	 * query.
	 */
	private Set<Long> joynContactIds = new HashSet<Long>();
	protected Collection<Long> blockedContactIds = new HashSet<Long>();
	private ContactsManager2 contactsManager;

	/**
	 * 0 = plain list, 1 = single selection, 2 = multiple selection
	 */
	private int mode;
	
	/**
	 * Max number of contactIds allowed to be selected
	 */
	private int maxCount = Integer.MAX_VALUE;
	
	/**
	 * Rows for these contacts are disabled and left out of getSelectedContacts. The multi-select
	 * constructor also preselects them, so they show as checked.
	 */
	private ChatContact[] excludedContacts = new ChatContact[0];

	/**
	 * Filled as rows are drawn. Positions not drawn yet count as enabled.
	 */
	private SparseBooleanArray enabledPositions = new SparseBooleanArray();

	private List<ChatContact> selectedContacts = new ArrayList<ChatContact>();

	private Context context;

	private boolean excludeExisting;

	private boolean phoneNumberRequired;

	private boolean imsOnly;

	private NumberPickerPresenter picker;
	
	/**
	 * Plain list (mode 0) restricted to joyn contacts, with no selection and the plain contacts
	 * URI.
	 */
	public ContactListAdapter(final Context context, final boolean phoneNumberRequired, final byte overloadMarker) {
		super(context, null, false);
		this.context = context;
		contactsManager = ContactsManager2.getInstance(this.context);
		inflater = LayoutInflater.from(this.context);
		mode = 0;
		imsOnly = true;
		this.phoneNumberRequired = phoneNumberRequired;
	}
	
	public ContactListAdapter(final Context context, final boolean phoneNumberRequired) {
		// The int literal matches the pickType constructor, giving mode 0 with imsOnly false.
		this(context, 0, false, phoneNumberRequired);
	}
	
	/**
	 * Single-selection mode. Preselecting calls notifyDataSetChanged before any cursor exists,
	 * which only notifies observers, because the index refresh needs a cursor.
	 */
	public ContactListAdapter(final Context context, final ChatContact selection, final boolean imsOnly, final boolean phoneNumberRequired) {
		super(context, null, false);
		this.context = context;
		contactsManager = ContactsManager2.getInstance(this.context);
		inflater = LayoutInflater.from(this.context);
		mode = 1;
		setSelectedContacts(selection);
		this.imsOnly = imsOnly;
		this.phoneNumberRequired = phoneNumberRequired;
	}

	/**
	 * Multi-selection mode with an optional initial search term. excludedIds must not be null
	 * because it is cloned.
	 */
	public ContactListAdapter(final Context context, final String searchTerm, final ChatContact[] excludedIds, final boolean imsOnly, final boolean phoneNumberRequired,
	        final boolean excludeRegistered) {
		super(context, null, false);
		this.context = context;
		contactsManager = ContactsManager2.getInstance(this.context);
		excludeExisting = excludeRegistered;
		inflater = LayoutInflater.from(this.context);
		updateContentUri(searchTerm);
		mode = 2;
		this.imsOnly = imsOnly;
		this.phoneNumberRequired = phoneNumberRequired;
		excludedContacts = excludedIds.clone();
		if (excludedContacts.length > 0) {
			setSelectedContacts(excludedContacts);
		}
	}

	/**
	 * The mode is taken as given: 0 plain, 1 single, 2 multiple.
	 */
	public ContactListAdapter(final Context context, final int pickType, final boolean imsOnly, final boolean phoneNumberRequired) {
		super(context, null, false);
		this.context = context;
		contactsManager = ContactsManager2.getInstance(this.context);
		inflater = LayoutInflater.from(this.context);
		mode = pickType;
		this.imsOnly = imsOnly;
		this.phoneNumberRequired = phoneNumberRequired;
	}

	/**
	 * A null or empty term lists all contacts. Otherwise the term is encoded onto the filter URI,
	 * so "Ann Lee" is appended as "Ann%20Lee".
	 */
	private void updateContentUri(final String searchTerm) {
		if (TextUtils.isEmpty(searchTerm)) {
			contentUri = Contacts.CONTENT_URI;
		} else {
			contentUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
					Uri.encode(searchTerm));
		}
	}
	
	public final void setSearchText(final String searchText) {
		updateContentUri(searchText);
		// Reruns runQueryOnBackgroundThread against the new URI. The null constraint matters only
		// if a FilterQueryProvider is set.
		getFilter().filter(null);
	}

	public final void setMaxCount(final int maxCount) {
		// Zero or negative values are logged and ignored, so the previous limit stays.
		if (maxCount <= 0) {
			Log.w(TAG, "Trying to set maximum contact count to " + maxCount + ". Ignoring!");
		} else {
			this.maxCount = maxCount;
		}
	}

	@Override
	public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
		final long started = System.currentTimeMillis();
		// Columns and id sets are refreshed first, because both query builders and later row
		// drawing read them.
		refreshColumns();
		loadContactSets();
		final Cursor cursor;
		final FilterQueryProvider filter = getFilterQueryProvider();
		if (filter != null) {
			cursor = filter.runQuery(constraint);
		} else {
			final Cursor curs; 
			if (imsOnly) {
				// The joyn-only query ignores phoneNumberRequired and the selected-first ordering.
				curs = queryJoynContacts();
			} else {
				curs = queryContacts(phoneNumberRequired);
			}
			
			cursor = curs;
			Log.d(TAG, "RunQueryOnBackgroundThread " + (System.currentTimeMillis() - started) + " ms");
		}
		return cursor;
	}

	/**
	 * Returns false if the item should not be clickable
	 */
	@Override
	public boolean isEnabled(final int position) {
		// A position reports false only after getView has drawn it as excluded.
		return enabledPositions.get(position, true);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {		
		// getItem moves the shared cursor to this row. All its columns are read here, before
		// updateSectionHeader moves the cursor to the previous row.
		final Cursor contactCursor = (Cursor) getItem(position);
		final long contactId = contactCursor.getLong(idColumnIndex);
		final String name = contactCursor.getString(nameColumnIndex);
		final String sortKey = contactCursor.getString(sortColumnIndex);
		
		ViewHolder holder;

		View rowView;
		// New rows get a ViewHolder in their tag; recycled rows reuse it instead of repeating the
		// view lookups.
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.list_item_contact, parent, false);
			holder = new ViewHolder();
			holder.thumbnailView = (ImageView) rowView.findViewById(R.id.thumbnail);
			holder.joynLogoView = (ImageView) rowView.findViewById(R.id.joyn_logo);
			holder.sectionView = (TextView) rowView.findViewById(R.id.list_section_divider);
			holder.nameView = (TextView) rowView.findViewById(R.id.name);
			holder.blockedView = rowView.findViewById(R.id.blocked_image);
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ViewHolder) rowView.getTag();
		}
		holder.nameView.setText(name);

		final boolean blocked = blockedContactIds.contains(contactId);
		if (blocked) {
			holder.blockedView.setVisibility(View.VISIBLE);
		} else {
			holder.blockedView.setVisibility(View.GONE);
		}
		
		final boolean joyn = joynContactIds.contains(contactId);
		if (joyn) {
			holder.joynLogoView.setVisibility(View.VISIBLE);
		} else {
			holder.joynLogoView.setVisibility(View.GONE);
		}
		
		ContactPhotoLoader.getInstance().loadByIdWithKey(context, contactId, name, joyn, holder.thumbnailView, "contacts");
		holder.rowView = rowView;
		// The selector is not kept in the holder, so it is looked up on every bind.
		final CheckBox selector = (CheckBox) rowView.findViewById(R.id.selector);
		if (mode == 1) {
			selector.setVisibility(View.VISIBLE);
			selector.setButtonDrawable(android.R.drawable.btn_radio);
		} else if (mode == 2) {
			selector.setVisibility(View.VISIBLE);
			selector.setButtonDrawable(R.drawable.checkbox_background);
		}
		else {
			selector.setVisibility(View.GONE);
		}

		// The checked state comes from the selection list, matched by contact id.
		selector.setChecked(ChatContact.containsContact(selectedContacts, contactId));

		// Excluded contacts get a disabled selector, and their position is recorded so isEnabled
		// blocks clicks.
		final boolean contactEnabled = !isExcluded(contactId);
		selector.setEnabled(contactEnabled);
		enabledPositions.put(position, contactEnabled);

		updateSectionHeader(position, holder.sectionView, sortKey);

		return rowView;
	}

	/**
	 * Linear scan over excludedContacts, run once per drawn row.
	 */
	private boolean isExcluded(final long contactId) {
		boolean excluded = false;

		for (final ChatContact contact : excludedContacts) {
			if (contact.getContactId() == contactId) {
				excluded = true;
				break;
			}
		}
		return excluded;
	}

	/**
	 * The header is the upper-cased first letter of the sort key. It shows on row 0, or when it
	 * differs from the previous row's letter: previous "anna" and current "Bob" give "A" against
	 * "B", so "B" shows. Empty or digit-only headers stay hidden.
	 */
	private void updateSectionHeader(final int position, final TextView sectionView,
	        final String name) {
		final String header;
		if (!TextUtils.isEmpty(name)) {
			header = name.substring(0, 1).toUpperCase();
		} else {
			header = "";
		}
		int prevSection = 0;
		if (position > 0 && getItem(position - 1) != null) {
			final String previousName = ((Cursor) getItem(position - 1)).getString(sortColumnIndex);
			final String previousHeader;
			if (!TextUtils.isEmpty(previousName)) {
				previousHeader = previousName.substring(0, 1)
				        .toUpperCase();
			} else {
				previousHeader = "";
			}
			// An empty current header never starts a new section.
			prevSection = !TextUtils.isEmpty(header) && !header.equals(previousHeader) ? 1 : 0;
		}

		if (position == 0 || prevSection != 0) {
			if (TextUtils.isDigitsOnly(header) || TextUtils.isEmpty(header)) {
				sectionView.setVisibility(View.GONE);
			} else {
				sectionView.setText(header);
				sectionView.setVisibility(View.VISIBLE);
			}
		} else {
			sectionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs after every cursor change, so the indexer and the name, sort and id column indexes
	 * always match the current cursor. Sections are '#' followed by A to Z on the sort column.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (getCursor() != null) {
			if (indexer == null) {
				indexer = new AlphabetIndexer(getCursor(), getCursor().getColumnIndex(sortColumn),
				        "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			} else {
				indexer.setCursor(getCursor());
			}
			nameColumnIndex = getCursor().getColumnIndex(nameColumn);
			sortColumnIndex = getCursor().getColumnIndex(sortColumn);
			// Phone._ID and Contacts._ID are both the "_id" column, so this resolves the contact
			// id column of the query result.
			idColumnIndex = getCursor().getColumnIndex(
			        ContactsContract.CommonDataKinds.Phone._ID);
		}

		super.notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(final int section) {
		// Until a cursor has indexed, -1 tells the caller that no section is available.
		if (indexer == null) {
			return -1;
		}

		return indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(final int position) {
		if (indexer == null) {
			return -1;
		}

		final Cursor cursor = getCursor();
		if (cursor == null) {
			return -1;
		}

		final int count = cursor.getCount();
		// Guards against positions past the cursor's end, which are logged and answered with -1.
		if (position >= count) {
			Log.w(TAG, "Cursor position exceeds count (position=" + position + ", count=" + count
			        + ")");
			return -1;
		}

		return indexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		if (indexer == null) {
			// Before any indexing, one blank section is returned so the fast-scroll list is never
			// empty.
			return new String[] { " " };
		}

		return indexer.getSections();
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		// Never used - rows are created in getView
		return null;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		// Never used - all binding done in getView
	}

	/**
	 * Main view holder.
	 */
	static final class ViewHolder {

		public ImageView thumbnailView;
		public ImageView joynLogoView;
		public TextView sectionView;
		public TextView nameView;
		public View rowView;
		public View blockedView;

	}

	/**
	 * Replaces the whole selection; a null array leaves it empty. The refresh redraws the
	 * checkboxes.
	 */
	private void setSelectedContacts(final ChatContact... contacts) {
		selectedContacts.clear();

		if (contacts != null) {
			for (final ChatContact cid : contacts) {
				selectedContacts.add(cid);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds a new array of the selection without the excluded contacts, so the preselected
	 * excluded entries are never returned.
	 */
	public final ChatContact[] getSelectedContacts() {
		final ChatContact[] selected;
		final List<ChatContact> selection = new ArrayList<ChatContact>(selectedContacts.size());
		for (final ChatContact contact : selectedContacts) {
			if (!ChatContact.containsContact(excludedContacts, contact)) {
				selection.add(contact);
			}
		}
		selected = selection.toArray(new ChatContact[selection.size()]);
		return selected;
	}

	public final void toggleSelection(final int position) {
		// The cursor row's _id column is the contact id.
		final long contactId = getItemId(position);
		if (ChatContact.containsContact(selectedContacts, contactId)) {
			final int idx = ChatContact.getContactIndex(selectedContacts, contactId);
			// Removal is immediate. Adding waits for the picker to call onNumberPicked.
			selectedContacts.remove(idx);
			notifyDataSetChanged();
		} else {
			// Held until its answer: its query keeps it only weakly.
			picker = createContactPicker();
			picker.queryContact(contactId);
		}
	}

	private void loadContactSets() {
		// Called on the background query thread, before either query runs.
		joynContactIds = contactsManager.getJoynContactIds();
		blockedContactIds = contactsManager.getBlockedContactIds();
	}

	private NumberPickerPresenter createContactPicker() {
		final NumberPickerPresenter numPicker = new NumberPickerPresenter(context, pickListener);
		// Restricts the picker to IMS numbers when only joyn contacts are listed. Otherwise the
		// presenter's own pick type applies.
		if (imsOnly) {
			numPicker.setPickType(NumberPickType.IMS);
		}
		return numPicker;
	}

	/**
	 * Mode 1 replaces the selection, and mode 2 appends. In mode 2, excluded contacts are skipped
	 * when excludeExisting is set, and the cap is enforced: with maxCount 3 and three selected,
	 * only the toast appears. Mode 0 ignores the pick.
	 */
	private void onContactPicked(final ContactEntry ce) {
		final ChatContact contact = new ChatContact(ce.contactId, ce.number, ce.name);
		if (mode == 1) {
			selectedContacts.clear();
			selectedContacts.add(contact);
		} else if (mode == 2) {
			if (excludeExisting && ChatContact.containsContact(excludedContacts, contact)) {
				return;
			}
			if (isMaxReached()) {
				showMaxCountToast();
			} else {
				selectedContacts.add(contact);
			}
		}
	}

	/**
	 * After each pick the list is redrawn so the new check mark shows.
	 */
	private final NumberPickErrorListener pickListener = new NumberPickErrorListener() {
		@Override
		public final void onNumberPicked(final ContactEntry c) {
			onContactPicked(c);
			notifyDataSetChanged();
		}
	};

	private void showMaxCountToast() {
		Log.d(TAG, "Max user count reached: " + maxCount);
		Toast.makeText(context, context.getString(R.string.contact_selection_max_count_reached),
		        Toast.LENGTH_LONG).show();
	}

	private boolean isMaxReached() {
		// Uses >= so the check stops the selection at exactly maxCount.
		return selectedContacts.size() >= maxCount;
	}

	/**
	 * Query for contacts using applied projection
	 * 
	 * @param selectPhoneOnly
	 *            If <code>true</code> only phone contacts will be returned.
	 *            Otherwise all contacts will be listed.
	 * @return Cursor containing requested fields
	 * @see #projection
	 */
	private Cursor queryContacts(final boolean selectPhoneOnly) {
		final String selection = buildSelection(selectPhoneOnly);
		String order = "";

		// Selected contacts sort ahead of the rest. For ids 5 and 9 the order clause starts with
		// "case when _id in (5,9) then 1 when _id not in (5,9) then 2 end, ".
		if (selectedContacts != null && !selectedContacts.isEmpty()) {
			final String selectedContactsIds = "("
			        + ChatContact.getContactIdsString(selectedContacts, ",") + ")";

			order = "case when _id in " + selectedContactsIds + " then 1 "
			        + "when _id not in " + selectedContactsIds + " then 2 end, ";
		}

		// Within each group, rows are sorted by the sort column, ignoring case and using localized
		// collation.
		order += sortColumn + " COLLATE NOCASE COLLATE LOCALIZED ASC";
		return context.getContentResolver().query(contentUri, projection, selection, null,
		        order);
	}

	@Override
	public CharSequence convertToString(final Cursor cursor) {
		// Converts cursor to the currently selected name string
		if (nameColumnIndex >= 0) {
			return CursorUtils.getStringAt(cursor, nameColumnIndex);
		} else {
			return "";
		}
	}

	/**
	 * Build selection string
	 * 
	 * @param selectPhoneOnly
	 *            If <code>true</code> then applies filter to display phone
	 *            contacts only. Otherwise applies error filter only.
	 * @return The produced selection block
	 */
	private String buildSelection(final boolean selectPhoneOnly) {
		// The result is "<name column> is not null", with " and has_phone_number=1" added when
		// only contacts with phone numbers are wanted.
		final StringBuilder builder = new StringBuilder();
		builder.append(nameColumn).append(" is not null");
		if (selectPhoneOnly) {
			builder.append(" and " + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1");
		}
		return builder.toString();
	}

	private Cursor queryJoynContacts() {
		final Cursor result;
		// A null id set is queried as an empty id array.
		if (joynContactIds != null) {
			final Long[] tmp = new Long[joynContactIds.size()];
			joynContactIds.toArray(tmp);
			result = queryContactsByIds(tmp);
		} else {
			result = queryContactsByIds(new Long[] {});
		}

		return result;
	}

	private Cursor queryContactsByIds(final Long[] ids) {
		// For ids 3 and 7 the list grows to "( 3,7,". The trailing character is then cut and " )"
		// appended, giving "( 3,7 )" and the selection "_id IN ( 3,7 ) and <name column> is not
		// null".
		final StringBuilder idList = new StringBuilder("( ");
		for (final Long id : ids) {
			idList.append(id);
			idList.append(",");
		}
		final StringBuilder idFilter = new StringBuilder(idList.substring(0, idList.length() - 1))
		        .append(" )");
		final StringBuilder selectionBuilder = new StringBuilder();
		selectionBuilder
		        .append(ContactsContract.CommonDataKinds.Phone._ID + " IN " + idFilter.toString())
		        .append(" and ").append(nameColumn).append(" is not null");

		return context.getContentResolver().query(contentUri, projection,
		        selectionBuilder.toString(), null,
		        sortColumn + " COLLATE NOCASE COLLATE LOCALIZED ASC");
	}
	
	/**
	 * When either column fails its helper's check, it is replaced by that helper's default and the
	 * projection is rebuilt. When both pass, the projection is kept.
	 */
	private void refreshColumns() {
        final boolean nameInvalid = !ContactColumns.isValid(nameColumn);
        final boolean sortInvalid = !ContactSortHelper.isValid(sortColumn);
        
        if (nameInvalid || sortInvalid) {
            if (nameInvalid) {
            	nameColumn = ContactColumns.getDefault();
            }
            if (sortInvalid) {
            	sortColumn =  ContactSortHelper.getDefault();
            }
            
            projection = buildProjection();
        }
    }

	private String[] buildProjection() {
		// The projection includes _id, which CursorAdapter requires and which getItemId and
		// getView read. It also includes the name and sort columns that notifyDataSetChanged
		// resolves.
		return new String[] { nameColumn, Contacts._ID, Contacts.PHOTO_ID, sortColumn };
	}

}
