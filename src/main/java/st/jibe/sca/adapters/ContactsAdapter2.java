/*
 * Lists phone numbers from the contacts provider as a filterable, alphabetically sectioned list.
 * Setting a query, in the constructor or setQuery, picks the content URI and an optional number
 * matcher, then triggers the adapter filter. That filter runs runQueryOnBackgroundThread, which
 * refreshes the projection and blocked-number set and queries according to the filter mode; the
 * result reaches changeCursor, which may turn an empty search result into a single new-chat row.
 * getView bypasses newView and bindView and binds rows from fixed projection indexes, while
 * notifyDataSetChanged keeps an AlphabetIndexer over the sort column for fast scrolling.
 */
package st.jibe.sca.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import st.jibe.sca.R;
import st.jibe.sca.fragments.ContactsTabFragment;
import st.jibe.sca.jsc.dataprovider.ContactPhotoLoader;
import st.jibe.sca.jsc.dataprovider.contacts.CursorUtils;
import st.jibe.sca.jsc.dataprovider.model.datatype.PhoneContactDetailSubType;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.contact.ContactColumns;
import st.jibe.sca.util.contact.ContactSortHelper;
import st.jibe.sca.util.contact.QueryPattern;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.contacts.ContactsManager2;

/**
 * Adapter for contact list.
 */
public final class ContactsAdapter2 extends CursorAdapter implements Filterable, SectionIndexer {
    
    // 0 = contact row, 1 = add contact row
    private static int TYPE_CONTACT = 0;
    /**
     * Row types returned by getItemViewType; with getViewTypeCount returning 2, the list keeps
     * separate recycling pools, so a new-chat view is not handed back for a contact row.
     */
    private static int TYPE_NEW_CHAT = 1;

    private LayoutInflater inflater;

    /**
     * Set only while the current cursor is an empty search result wrapped by changeCursor;
     * position 0 is then the new-chat row.
     */
    private boolean showNewChatRow;
    private String query;
    /**
     * Non-null only when the query consists entirely of phone characters; bindContactRow then
     * highlights the number match instead of setting plain text.
     */
    private Matcher filterMatcher;
    
    // The context to use.
    private Context context;

    // Filtering mode.
    private ContactsTabFragment.ContactFilter filter = ContactsTabFragment.ContactFilter.SHOW_ALL;

    // The current cursor's content URI.
    private Uri contentUri;

    /**
     * The column order here is fixed by buildProjection and relied on by the numeric cursor
     * indexes used throughout this class.
     */
    private String[] projection;

    // Column names.
    private String nameColumn;

    /**
     * Sort key column; it is also the ORDER BY of every query and the column the AlphabetIndexer
     * builds its sections from.
     */
    private String sortColumn;

    /**
     * Created on the first notifyDataSetChanged that has a cursor; until then the SectionIndexer
     * methods return -1 or a single blank section.
     */
    private AlphabetIndexer alphabetIndexer;
    /**
     * Both sets are checked against PhoneNumbers.normalize of each row's number; joynUsers comes
     * from setJoynNumbers, and blockedNumbers is reloaded on each background query.
     */
    private Set<String> joynUsers = Collections.<String>emptySet();
    private Set<String> blockedNumbers = Collections.<String>emptySet();

    private ContactsManager2 contactStore;

    /**
     * Constructor
     * 
     * @param context Context
     * @param filter Filtering mode
     * @param query The query to apply
     */
    public ContactsAdapter2(Context context,
                            ContactsTabFragment.ContactFilter filter,
                            String query) {
        // The base adapter gets the application context and no cursor; the first cursor arrives
        // through the filter started by applyQuery.
        super(context.getApplicationContext(), null, false);
        this.filter = filter;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.query = query;
        this.contactStore = ContactsManager2.getInstance(context);

        applyQuery();
    }

    /**
     * Sets joyn numbers.
     * 
     * @param joynNumbers joyn numbers
     */
    public void setJoynNumbers(Set<String> joynNumbers) {
        // The set is kept as given; rows only reflect it when they are next bound.
        this.joynUsers = joynNumbers;
    }

    /**
     * Set the query pattern for search.
     * 
     * @param query The new query
     */
    public void setQuery(String query) {
        // Re-runs the query only when the text changes; while the current query is null, every
        // call re-runs it, including a call with null.
        if (this.query == null || !this.query.equals(query)) {
            this.query = query;
            applyQuery();
        }
    }

    /**
     * An empty query lists all phone rows; otherwise the query becomes a path segment of the
     * filter URI, so "ann" gives Phone.CONTENT_FILTER_URI/ann.
     */
    private void applyQuery() {
        if (TextUtils.isEmpty(query)) {
            contentUri = Phone.CONTENT_URI;
        } else {
            contentUri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, query);
        }
        if (isNumericQuery(query)) {
            // Compiled from the raw query text; the matcher is reset against each number in
            // highlightNumberMatch.
            filterMatcher = QueryPattern.compile(query).matcher("");
        } else {
            filterMatcher = null;
        }

        // Filtering with a null constraint starts the asynchronous runQueryOnBackgroundThread and
        // changeCursor cycle that loads the new cursor.
        getFilter().filter(null);
    }
    
    /**
     * A query counts as numeric only if it is non-empty and every character passes
     * PhoneNumbers.isPhoneChar; the loop stops at the first character that fails.
     */
    private static boolean isNumericQuery(String query) {
        boolean isNumeric = false;
        if (!TextUtils.isEmpty(query)) {
            isNumeric = true;
            for (int i = 0; i < query.length(); ++i) {
                if (!PhoneNumbers.isPhoneChar(query.charAt(i))) {
                    isNumeric = false;
                    break;
                }
            }
        }
        return isNumeric;
    }
    
    
    
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the new-chat row, and only while showNewChatRow is set.
        return showNewChatRow && position == 0 ? TYPE_NEW_CHAT : TYPE_CONTACT;
    }

    /**
     * Replaces CursorAdapter.getView entirely, which is why newView returns null and bindView does
     * nothing. A non-null convertView comes from the pool for the same view type, so it already
     * has the right layout; new-chat rows are inflated but never bound.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (getItemViewType(position) == TYPE_CONTACT) {
                convertView = createContactRow(parent);
            } else {
                convertView = createAddContactRow(parent);
            }
        }

        if (getItemViewType(position) == TYPE_CONTACT) {
            bindContactRow(position, (ViewHolder)convertView.getTag());
        }

        return convertView;
    }

    /**
     * Inflates a contact row and caches its child views in a ViewHolder tag, which bindContactRow
     * reads back.
     */
    private View createContactRow(ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.list_item_new_chat, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.rowLayout = rowView.findViewById(R.id.row_layout);
        holder.thumbnail = (ImageView)rowView.findViewById(R.id.thumbnail);
        holder.joynLogo = (ImageView)rowView.findViewById(R.id.joyn_logo);
        holder.name = (TextView)rowView.findViewById(R.id.name);
        holder.phone = (TextView)rowView.findViewById(R.id.phone);
        holder.sectionDivider = (TextView)rowView.findViewById(R.id.list_section_divider);
        holder.smsLabel = rowView.findViewById(R.id.sms_label);
        holder.phoneType = (TextView)rowView.findViewById(R.id.phone_type);
        holder.blockedImage = (ImageView)rowView.findViewById(R.id.blocked_image);

        rowView.setTag(holder);

        return rowView;
    }

    private View createAddContactRow(ViewGroup parent) {
        return inflater.inflate(R.layout.add_contact_item, parent, false);
    }

    /**
     * All needed columns, including the custom label at index 5, are read before
     * bindSectionHeader, because getItem repositions the shared cursor and bindSectionHeader moves
     * it to the previous row. Indexes follow buildProjection: 1 number, 2 contact id, 3 name, 4
     * type, 7 sort key.
     */
    private void bindContactRow(int position, ViewHolder holder) {
        Cursor cursor = (Cursor)getItem(position);
        String name = cursor.getString(3);
        String sortName = cursor.getString(7);
        String number = cursor.getString(1);
        String normNumber = PhoneNumbers.normalize(number);
        long contactId = cursor.getLong(2);
        PhoneContactDetailSubType phoneType = PhoneContactDetailSubType.fromId(cursor.getInt(4));

        boolean isJoynUser = joynUsers.contains(normNumber);
        if (isJoynUser) {
            holder.joynLogo.setVisibility(View.VISIBLE);
            holder.smsLabel.setVisibility(View.GONE);
        } else {
            holder.joynLogo.setVisibility(View.GONE);
            holder.smsLabel.setVisibility(View.VISIBLE);
        }

        ContactPhotoLoader.getInstance().loadById(context, contactId, name, isJoynUser, holder.thumbnail);

        // Runs after the joyn check, so a blocked non-joyn number has its SMS label hidden again
        // after that check showed it.
        if (blockedNumbers.contains(normNumber)) {
            holder.blockedImage.setVisibility(View.VISIBLE);
            holder.smsLabel.setVisibility(View.GONE);
        } else {
            holder.blockedImage.setVisibility(View.GONE);
        }

        String typeLabel;
        // A type id that fromId does not map falls back to the OTHER label, and CUSTOM uses the
        // provider's own label text from column 5.
        if (phoneType == null) {
            typeLabel = context.getString(PhoneContactDetailSubType.OTHER.getLabelResId());
        } else if (phoneType == PhoneContactDetailSubType.CUSTOM) {
            typeLabel = cursor.getString(5);
        } else {
            typeLabel = context.getString(phoneType.getLabelResId());
        }
        holder.phoneType.setText(typeLabel);

        highlightMatch(holder.name, name, query);
        bindSectionHeader(position, holder.sectionDivider, sortName);
        
        if (filterMatcher != null) {
            highlightNumberMatch(holder.phone, number);
        } else {
            holder.phone.setText(number);
        }
    }

    /**
     * The do/while(false) acts as a breakable block: null text or pattern, or no case-insensitive
     * occurrence, breaks out to the plain setText. Example: text "Anna Smith" with pattern "smi"
     * gives index 5, so characters 5 to 8 are highlighted.
     */
    private static void highlightMatch(TextView view, String text, String pattern) {
        do {
            if (text == null || pattern == null) {
                break;
            }

            String hayStack = text.toLowerCase();
            String needle = pattern.toLowerCase();

            int needleIndex = hayStack.indexOf(needle);
            if (needleIndex < 0) {
                break;
            }

            AppUtils.highlightText(view, text, needleIndex, needleIndex + pattern.length());
            return;
        } while (false);

        view.setText(text);
    }

    /**
     * Uses the matcher compiled by applyQuery, so it is only called while filterMatcher is
     * non-null; the first match found sets the highlighted range.
     */
    private void highlightNumberMatch(TextView view, String number) {
        filterMatcher.reset(number);
        if (filterMatcher.find()) {
            AppUtils.highlightText(view, number, filterMatcher.start(), filterMatcher.end());
        } else {
            view.setText(number);
        }
    }

    /**
     * Shows the uppercased first letter of the sort key at position 0 or when it differs from the
     * previous row's letter. Example: previous "bob" and current "Carl" give "B" and "C", so "C"
     * is shown; an empty or digit-only header is hidden instead.
     */
    private void bindSectionHeader(int position, TextView view, String sortName) {
        String nameHeader = "";
        if (!TextUtils.isEmpty(sortName)) {
            nameHeader = sortName.substring(0, 1).toUpperCase();
        }

        String prevNameHeader = "";
        boolean nameHeaderChanged = false;
        // nameHeaderChanged stays false when the current header is empty or the previous item is
        // null, so such rows get no divider unless they are at position 0.
        if (position > 0) {
            if (getItem(position - 1) != null) {
                String prevSortName = ((Cursor)getItem(position - 1)).getString(7);
                if (!TextUtils.isEmpty(prevSortName)) {
                    prevNameHeader = prevSortName.substring(0, 1).toUpperCase();
                }
                if (!TextUtils.isEmpty(nameHeader)) {
                    nameHeaderChanged = !nameHeader.equals(prevNameHeader);
                }
            }
        }

        if (position == 0 || nameHeaderChanged) {
            if (TextUtils.isDigitsOnly(nameHeader) || TextUtils.isEmpty(nameHeader)) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(nameHeader);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The indexer is built once from the first cursor's sort column index and afterwards only
        // re-pointed with setCursor, which keeps that index, so later cursors must put the sort
        // column at the same position.
        super.notifyDataSetChanged();
        Cursor cursor = getCursor();
        if (cursor != null) {
            if (alphabetIndexer == null) {
                // The section string starts with "#", giving 27 sections.
                alphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(sortColumn), "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            } else {
                alphabetIndexer.setCursor(cursor);
            }
        }
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Runs on the filter's worker thread; the projection must be current before querying, and
        // the blocked set is reloaded so each new cursor is bound against fresh data.
        refreshColumns();
        blockedNumbers = BlockedContactsManager.getInstance().getBlockedAddresses();
        // An installed FilterQueryProvider takes the place of the filter-mode queries.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        } else {
            return queryByFilter();
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The cursor must be non-null here. An empty result for a non-blank query is wrapped in
        // HeaderCursor and flagged so position 0 becomes the new-chat row; a blank query with no
        // results stays an empty list.
        if (cursor.getCount() == 0 && query != null && query.trim().length() > 0) {
            cursor = new HeaderCursor(cursor);
            showNewChatRow = true;
        } else {
            showNewChatRow = false;
        }
        super.changeCursor(cursor);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return alphabetIndexer == null ? -1 : alphabetIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return alphabetIndexer == null ? -1 : alphabetIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        // Before the indexer exists, a single blank section is returned.
        return alphabetIndexer == null ? new String[] { " " } : alphabetIndexer.getSections();
    }

    private Cursor queryByFilter() {
        Cursor cursor = null;
        // A filter value not handled here leaves the cursor null.
        switch (filter) {
            case SHOW_ALL:
                cursor = queryAll();
                break;
            case SHOW_JOYN:
                cursor = queryJoyn();
                break;
            case SHOW_FAVORITES:
                cursor = queryFavorites();
                break;
            default:
                break;
        }

        return cursor;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Column 3 is the name column of the projection.
        return CursorUtils.getStringAt(cursor, 3);
    }

    private Cursor queryAll() {
        return context.getContentResolver().query(contentUri, projection, null, null, sortColumn);
    }

    private Cursor queryJoyn() {
        // Joyn contacts are selected by contact id and, when numbers are known, also by number.
        Set<Long> contactIds = contactStore.getJoynContactIds();
        Set<String> numbers = contactStore.getJoynNumbers();
        Cursor cursor = null;
        if (contactIds != null && contactIds.size() > 0) {
            cursor = queryByIds(contactIds, numbers);
        } else {
            // An empty id set is still queried rather than skipping the query.
            contactIds =  new HashSet<Long>(0);
            cursor = queryByIds(contactIds, numbers);
        }
        return cursor;
    }
    
    /**
     * Builds "contact_id IN (...)" from the ids, optionally ANDed with "data4 IN (...)" over the
     * numbers. The trailing comma is removed by dropping the last character: ids 3 and 8 give "(
     * 3,8 )", while no ids drop the space of "( " and give "( )".
     */
    private Cursor queryByIds(Set<Long> contactIds, Set<String> numbers) {
        StringBuilder idBuilder = new StringBuilder("( ");
        for (Long id : contactIds) {
            idBuilder.append(id).append(",");
        }
        idBuilder = new StringBuilder(idBuilder.substring(0, idBuilder.length() - 1)).append(" )");

        StringBuilder selection = new StringBuilder();
        selection.append("contact_id").append(" IN ").append(idBuilder.toString());
       
        if (numbers != null && numbers.size() > 0) {
            selection.append(" AND ");
            StringBuilder numberBuilder = new StringBuilder("( ");                
            for (String number : numbers) {
                String revertedNumber = reverseForLegacySearch(number);
                // Each number is quoted and escaped by DatabaseUtils.sqlEscapeString before
                // joining; data4 is the column behind Phone.NORMALIZED_NUMBER.
                numberBuilder.append(DatabaseUtils.sqlEscapeString(revertedNumber));
                numberBuilder.append(",");
            }
            numberBuilder = new StringBuilder(numberBuilder.substring(0, numberBuilder.length() - 1)).append(" )");
            selection.append("data4").append(" IN ").append(numberBuilder.toString());
        }
        return context.getContentResolver().query(contentUri, projection, selection.toString(), null, sortColumn); 
    }
    
    /**
     * Reverses the string only below API level 11 (Honeycomb), so "12345" becomes "54321" there
     * and stays unchanged otherwise.
     */
    private static String reverseForLegacySearch(String number) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new StringBuilder(number).reverse().toString();
        } else {
            return number;
        }
    }

    private Cursor queryFavorites() {
        StringBuilder selection = new StringBuilder();
        // Produces the selection "(starred==1)".
        selection.append("(").append(Contacts.STARRED).append("==1").append(")");
        return context.getContentResolver().query(contentUri, projection, selection.toString(), null, sortColumn);
    }
    
    /**
     * Returns display name of the contact at the specified position
     * 
     * @param position The position to use
     * @return the name
     */
    public String getNameAt(int position) {
        // These position helpers move the current cursor directly and throw
        // IndexOutOfBoundsException, reporting the cursor count, when the position is outside it.
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            return cursor.getString(3);
        } else {
            throw new IndexOutOfBoundsException("position " + position + " is not in data size range, that is " + cursor.getCount()); 
        }
    }

    /**
     * Returns phone number of the contact at the specified position
     * 
     * @param position The position to use
     * @return the number
     */
    public String getNumberAt(int position) {
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            return cursor.getString(1);
        } else {
            throw new IndexOutOfBoundsException("position " + position + " is not in data size range, that is " + cursor.getCount()); 
        }
    }
    
    /**
     * Returns contact id of the contact at the specified position
     * 
     * @param position The position to use
     * @return the contact id
     */
    public long getContactIdAt(int position) {
        Cursor cursor = getCursor();
        if (cursor.moveToPosition(position)) {
            return cursor.getLong(2);
        } else {
            throw new IndexOutOfBoundsException("position " + position + " is not in data size range, that is " + cursor.getCount()); 
        }
    }
    
    /**
     * @param position position to use
     * @return true if the given position is "new chat" row and false otherwise
     */
    public boolean isNewChatRow(int position) {
        // Same rule as getItemViewType.
        return showNewChatRow && position == 0;
    }
    
    // Returns true if the contact at the specified position matches the given number, and false otherwise.
    private boolean isMatchAt(int position, String number) {
        if (showNewChatRow) {
            return false;
        } else {
            // Both numbers pass through PhoneNumbers.normalize before comparing; only when they
            // differ is the name compared.
            boolean match = PhoneNumbers.normalize(getNumberAt(position)).equals(PhoneNumbers.normalize(number));
            if (!match) {
                // Fall back to a case-insensitive comparison with the name.
                match = getNameAt(position).toLowerCase().equals(number.toLowerCase());
            }
            return match;
        }
    }
    
    /**
     * Returns position of a contact that matches the number
     * 
     * @param number the number to use
     * @return position of the contact or -1 if doesn't exist
     */
    public int findPositionOf(String number) {
        int contactPosition = -1;
        // While the new-chat row is showing, -1 is returned without scanning; otherwise the first
        // matching position wins.
        if (!showNewChatRow) {
            int count = getCount();
            for (int i = 0; i < count; i++) {
                if (isMatchAt(i, number)) {
                    contactPosition = i;
                    break;
                }
            }
        }
        return contactPosition;
    }
    
    /**
     * Refreshes contact columns
     */
    private void refreshColumns() {
        // The projection is rebuilt only when one of the two columns is reported invalid;
        // otherwise the existing one is reused.
        boolean invalidName = !ContactColumns.isColumnValid(nameColumn);
        boolean invalidSort = !ContactSortHelper.isValidSortColumn(sortColumn);
        if (invalidName || invalidSort) {
            if (invalidName) {
                nameColumn = ContactColumns.getNameColumn();
            }
            if (invalidSort) {
                sortColumn = ContactSortHelper.getSortColumn();
            }
            projection = buildProjection();
        }
    }
    
    /**
     * Every numeric column read in this class depends on this order: 0 id, 1 number, 2 contact id,
     * 3 name, 4 type, 5 label, 6 normalized number, 7 sort key.
     */
    private String[] buildProjection() {
        return new String[] {
            Phone._ID,
            Phone.NUMBER,
            Phone.CONTACT_ID,
            nameColumn,
            Phone.TYPE,
            Phone.LABEL,
            Phone.NORMALIZED_NUMBER,
            sortColumn
        };
    }

    /**
     * Row view holder.
     */
    static final class ViewHolder {
        /** Row layout */
        public View rowLayout;

        /** Thumbnail */
        public ImageView thumbnail;

        /** Joyn logo */
        public ImageView joynLogo;

        /** Name */
        public TextView name;

        /** Phone */
        public TextView phone;

        /** Phone type */
        public TextView phoneType;

        /** Section Divider */
        public TextView sectionDivider;
        
        /** User is only available via SMS */
        public View smsLabel;

        /** Blocked image */
        public ImageView blockedImage;
    }
}
