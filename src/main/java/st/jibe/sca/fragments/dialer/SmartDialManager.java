package st.jibe.sca.fragments.dialer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import st.jibe.sca.jsc.dataprovider.model.datatype.PhoneContactDetailSubType;
import st.jibe.sca.util.contact.ContactColumns;
import st.jibe.sca.util.contact.ContactRecord;

/**
 * Single instance of this class per application. Manages the SmartDial contacts' cache and allows
 * loading operations to access the cache.
 * 
 *
 */
public class SmartDialManager {
	/**
	 * Tag used for log output from this class.
	 */
	private static final String LOG_TAG = SmartDialManager.class.getCanonicalName();

	private final Context appContext;

	/**
	 * stores a reference to the results of the last complete smart dial query that has been run (i.e. which wasn't
	 * filtered)
	 */
	private ContactIndex results;

	/**
	 * A static AtomicInteger that stores the state of the last query/refresh for contacts. State can be
	 * EMPTY, LOADING, or READY
	 */
	private static AtomicInteger queryState;

	/**
	 * Use this to get an instance of the SmartDialManager in the application.
	 */
	private static SmartDialManager instance;

	private SmartDialManager(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		// Only the application context is kept, because this singleton outlives any activity.
		appContext = context.getApplicationContext();
		// The state field is static but is replaced on every construction; getInstance makes sure
		// that happens only once.
		queryState = new AtomicInteger(SmartDialQueryState.EMPTY);
		// The NANP flag is computed once, from the region at construction time, and passed to
		// every ContactIndex built later.
		nanpDefault = isNanpCountry(com.brasavik.rcs.a.h.b().a());
	}

	/**
	 * @param context A context of the current application.
	 * @return The instance of SmartDialManager.
	 */
	public static synchronized SmartDialManager getInstance(final Context context) {
		if (instance == null) {
			instance = new SmartDialManager(context);
		}

		return instance;
	}

	/**
	 * Data fields from database queries
	 */
	public static final class SmartDialQuery {

		/**
		 * Asks the provider to drop duplicate phone rows.
		 */
		static final Uri PHONE_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
				.buildUpon().appendQueryParameter(ContactsContract.REMOVE_DUPLICATE_ENTRIES, "true")
				.build();
		/**
		 * The display name column currently in use
		 */
		private static String displayNameColumn;
		private static String selection;
		private static String sortOrder;
		private static String sortOrderWithId;
		private static String[] projection;

		private static void ensureQueryInit() {
			// Rebuilt only when the provider's display name column changes, for example after the
			// name display order is switched.
			if (!ContactColumns.isCurrentDisplayNameColumn(displayNameColumn)) {
				displayNameColumn = ContactColumns.getDisplayNameColumn();

				// loadContacts reads these columns by index, so the order of this array must not
				// change.
				projection = new String[] {
						ContactsContract.CommonDataKinds.Phone._ID, // 0
						ContactsContract.CommonDataKinds.Phone.TYPE, // 1
						ContactsContract.CommonDataKinds.Phone.LABEL, // 2
						ContactsContract.CommonDataKinds.Phone.NUMBER, // 3
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID, // 4
						ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, // 5
						displayNameColumn, // 6
				};

				// A row is kept when either the name or the number is present; loadContacts falls
				// back to the number as the name.
				selection = displayNameColumn + " IS NOT NULL OR "
						+ ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL";

				sortOrder = ContactsContract.CommonDataKinds.Phone.STARRED + " DESC, "
						+ ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC, "
						+ ContactsContract.Contacts.IN_VISIBLE_GROUP + " DESC, " + displayNameColumn
						+ " COLLATE NOCASE, "
						+ ContactsContract.CommonDataKinds.Phone.CONTACT_ID + ", "
						+ ContactsContract.Data.IS_PRIMARY + " DESC";

				// Adding the ID to the sort order guarantees that the SQL sort won't do any
				// "randomization" if the primary sort columns are equal
				sortOrderWithId = sortOrder + ", " + ContactsContract.CommonDataKinds.Phone._ID;
			}
		}

		public static String[] getProjection() {
			ensureQueryInit();
			return projection;
		}

		public static String getSortOrder() {
			ensureQueryInit();
			return sortOrderWithId;
		}
	}

	static interface SmartDialQueryState {

		static final int EMPTY = 1;

		static final int LOADING = 2;

		static final int READY = 3;

	}

	/**
	 * Loads contacts from the contacts provider.
	 */
	private void loadContacts(Context context) {
		SmartDialQuery.ensureQueryInit();
		// Set before taking the lock, so refresh sees LOADING while this thread waits and starts
		// no second reload.
		queryState.set(SmartDialQueryState.LOADING);
		synchronized (lock) {
			Cursor cursor = context.getContentResolver().query(SmartDialQuery.PHONE_URI, SmartDialQuery.projection,
					SmartDialQuery.selection, null, SmartDialQuery.sortOrder);
			if (cursor == null) {
				// something went wrong, go back to the initial state			
				Log.w(LOG_TAG, "SmartDial query received null for cursor");
				// Going back to EMPTY lets the next refresh(false) try again.
				queryState.getAndSet(SmartDialQueryState.EMPTY);
				return;
			}

			// Built aside and swapped in whole, so readers of results never see a half-filled
			// index.
			ContactIndex newResults = new ContactIndex(NameNormalizer.table, nanpDefault);
			try {
				cursor.moveToPosition(-1);
				// pos records each contact's place in the provider's sort order.
				int pos = 0;
				while (cursor.moveToNext()) {
					String name = cursor.getString(6);
					String phoneNumber = cursor.getString(3);
					if (TextUtils.isEmpty(name)) {
						name = phoneNumber;
					}
					long contactId = cursor.getLong(4);
					String key = cursor.getString(5);
					String phoneLabel = getPhoneLabel(appContext, cursor);

					ContactRecord contact = new ContactRecord(contactId, name, phoneNumber, phoneLabel, key, pos);
					newResults.add(contact);
					pos++;
				}
			} finally {
				cursor.close();
				// Assigned in finally, so a failure partway through still publishes the contacts
				// read so far.
				results = newResults;
			}
		}
		// loading is done
		queryState.getAndSet(SmartDialQueryState.READY);
	}

	/**
	 * Utility method to retrieve the phone label based on the column values of the cursor
	 * @param context A Context.
	 * @param cursor The cursor received from the contacts query
	 */
	public static String getPhoneLabel(final Context context, final Cursor cursor) {
		// Column 1 is Phone.TYPE in the projection; an unknown id falls back to the OTHER label.
		int raw = cursor.getInt(1);
		PhoneContactDetailSubType type = PhoneContactDetailSubType.fromId(raw);
		if (type == null) {
			return context.getString(PhoneContactDetailSubType.OTHER.getLabelResId());
		}

		if (type == PhoneContactDetailSubType.CUSTOM) {
			// Custom types use the free-text LABEL column, which may be null.
			return cursor.getString(2);
		}

		return context.getString(type.getLabelResId());		
	}

	/**
	 * Get the raw cache of contacts
	 *
	 * @return The list of contacts that is the raw cache we use for smart dial
	 */
	public final ContactIndex getContacts() {
		// if results are already set, no need to get the lock
		if (results != null) {
			return results;
		}
		// Double-checked: the first caller loads synchronously on its own thread, and later
		// callers either wait on the lock or read the result at once.
		synchronized (lock) {
			// another sync check
			if (results != null) {
				return results;
			}
			loadContacts(appContext);
			// this should never be null, but let's not return this
			if (results == null) {			
				return new ContactIndex();
			}
			return results;
		}
	}

	/**
	 * Reloads the cache in a background thread unless a load is already running.
	 * 
	 * @param forceAsyncReload true to reload even if the cache is already loaded, false to load it only when it is
	 *        empty.
	 */
	public final void refresh(final boolean forceAsyncReload) {

		// No reload while one is running; otherwise reload when forced, or when nothing has been
		// loaded yet.
		if (queryState.get() != SmartDialQueryState.LOADING
				&& (forceAsyncReload || queryState.get() == SmartDialQueryState.EMPTY)) {
			// Set here, before the thread starts, so a second refresh right after this one is
			// turned away.
			queryState.set(SmartDialQueryState.LOADING);
			reloadAsync();
		}
	}

	private void reloadAsync() {
		// A bare thread with no handle; the result is seen only through results and queryState.
		Thread reloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				loadContacts(appContext);

			}
		});
		reloadThread.start();
	}

	// ***********************************************************************************
	// ****** Country dependent NANP resolution
	// ***********************************************************************************

	/**
	 * Countries that follows the North American Numbering Plan.
	 */
	public static Set<String> nanpCountries = null;

	/**
	 * Guards the loading of the contacts cache.
	 */
	private static final Object lock = new Object();


	private static boolean nanpDefault = false;

	/**
	 * Returns whether or not the given country is NANP. Used to determine the region of parsed
	 * phone numbers.
	 *
	 * @param iso The ISO2 representation of the country code.
	 * @return Whether or not the given country is NANP.
	 */
	private static boolean isNanpCountry(final String iso) {
		if (TextUtils.isEmpty(iso)) {
			return false;
		}
		// Lazy creation of nanpCountries
		synchronized (SmartDialManager.class) {
			if (nanpCountries == null) {
				nanpCountries = buildNanpCountries();
			}
		}
		// The match ignores case; for example "us" is NANP.
		return nanpCountries.contains(iso.toUpperCase());
	}

	private static Set<String> buildNanpCountries() {
		HashSet<String> nanpCountries = new HashSet<String>();
		nanpCountries.add("US"); /* USA */
		nanpCountries.add("CA"); /* Canada */
		nanpCountries.add("AS"); /* American Samoa */
		nanpCountries.add("AI"); /* Anguilla */
		nanpCountries.add("AG"); /* Antigua */
		nanpCountries.add("BS"); /* Bahamas */
		nanpCountries.add("BB"); /* Barbados */
		nanpCountries.add("BM"); /* Bermuda */
		nanpCountries.add("VG"); /* British Virgin Islands */
		nanpCountries.add("KY"); /* Cayman Islands */
		nanpCountries.add("DM"); /* Dominica */
		nanpCountries.add("DO"); /* Dominican Republic */
		nanpCountries.add("GD"); /* Grenada */
		nanpCountries.add("GU"); /* Guam */
		nanpCountries.add("JM"); /* Jamaica */
		nanpCountries.add("PR"); /* Puerto Rico */
		nanpCountries.add("MS"); /* Montserrat */
		nanpCountries.add("MP"); /* Northern Mariana Islands */
		nanpCountries.add("KN"); /* Saint Kitts and Nevis */
		nanpCountries.add("LC"); /* Saint Lucia */
		nanpCountries.add("VC"); /* Saint Vincent and the Grenadines */
		nanpCountries.add("TT"); /* Trinidad and Tobago */
		nanpCountries.add("TC"); /* Turks and Caicos Islands */
		nanpCountries.add("VI"); /* U.S. Virgin Islands */
		return nanpCountries;
	}

	/**
	 * Orders contacts by their distance value
	 * 
	 */
	public static final class DistanceComparator implements Comparator {

		/**
		 * Compares the first object to the second object and returns an integer
		 * that indicates whether the first value is less than, equal to
		 * or greater than the second object
		 * @param object1 First object to compare
		 * @param object2 Second object to compare
		 * From the Comparator interface
		 */
		@Override
		public int compare(final Object object1, final Object object2) {
			return compareByDistance((ContactRecord) object1, (ContactRecord) object2);
		}

		/**
		 * Compares two objects of type ContactRecord and returns an integer
		 * indicating if the first value is less than, equal to or greater
		 * than the second
		 * @param c1 The first object of type ContactRecord
		 * @param c2 The second object of type ContactRecord
		 * @return 1 if c1 > c2, 0 if c1 == c2 and -1 if c1 < c2
		 */
		private static int compareByDistance(final ContactRecord c1, final ContactRecord c2) {
			// Ascending by distance: the smaller distance sorts first. Equal distances return 0.
			return c1.distance > c2.distance ? 1 : c2.distance > c1.distance ? -1 : 0;
		}
	}
}
