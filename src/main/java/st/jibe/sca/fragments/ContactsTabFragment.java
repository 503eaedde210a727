/*
 * Contacts tab: a list of contacts with two header rows (invite friends and new group chat),
 * narrowed by a filter choice and by a search query passed to onTitleChanged. The filter lives in
 * the adapter. applyFilter runs at once while the view exists; otherwise it parks the filter in
 * pendingFilter, and restoreFilter applies it the next time a view is created or taken from the
 * cache. The context menu drives profile, edit, invite, add-to-contacts and chat actions. Chatting
 * with a contact that has several user ids reopens the menu with one item per id. A change to the
 * blocked contacts reapplies the current filter.
 */
package st.jibe.sca.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.activity.ActivityCallbacks;
import st.jibe.sca.activity.ChatConversationActivity;
import st.jibe.sca.activity.ChatSubjectActivity;
import st.jibe.sca.activity.ContactPickerActivity;
import st.jibe.sca.activity.ContactProfileActivity;
import st.jibe.sca.activity.InviteController;
import st.jibe.sca.activity.SplashScreenActivity;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.adapters.ContactsAdapter;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.FeatureSupport;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.fragments.dialogs.GroupChatHelper;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.ContactUtils;
import st.jibe.sca.util.ContactUtils2;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sdk.client.contacts.ContactsManager2;

public class ContactsTabFragment extends ActionBarFragment
	implements AdapterView.OnItemClickListener, GroupChatHelper.DialogHelper,
	BlockedContactsManager.BlockedContactsListener {

	private static final String TAG = ContactsTabFragment.class
		.getCanonicalName();

	/**
	 * Each filter carries a label string resource. A negative resource id marks a filter that
	 * getVisibleLabels leaves out, and SHOW_NON_JOYN is the only such filter.
	 */
	public enum ContactFilter {
		SHOW_ALL(R.string.contacts_filter_show_all),
		SHOW_JOYN(R.string.contacts_filter_show_joyn),
		SHOW_FAVORITES(R.string.contacts_filter_show_favorites),
		SHOW_BLOCKED(R.string.contacts_filter_show_blocked),
		SHOW_NON_JOYN(-1);

		private int mLabelResId;
		private boolean mIsVisible;

		private ContactFilter(final int resId) {
			mLabelResId = resId;
			mIsVisible = mLabelResId >= 0;
		}

		private String getLabel(final Context c) {
			return c.getString(mLabelResId);
		}

		/**
		 * Labels come out in declaration order, so index i of the result matches ordinal i only
		 * while every hidden filter sits after the visible ones, as SHOW_NON_JOYN does.
		 */
		public static String[] getVisibleLabels(final Context c) {
			final List<String> list = new ArrayList<String>();
			for (ContactFilter filter : ContactFilter.values()) {
				if (filter.mIsVisible) {
					list.add(filter.getLabel(c));
				}
			}
			return list.toArray(new String[list.size()]);
		}
	}

	private ListView listView;
	private ContactsAdapter contactsAdapter;
	private ContactFilter filter;
	private ContactsManager2 contactsManager;
	private Set<String> userIds;
	private View emptyContactListView;
	private TextView emptyListText;
	private View inviteFriendsView;
	private View newGroupChatView;
	private InviteController inviteHelper;
	/**
	 * True from onCreateView until onDestroyView. Being volatile, a change is seen by any thread
	 * that calls applyFilter.
	 */
	private volatile boolean active;
	/**
	 * Filter requested while no view existed; restoreFilter consumes it and resets it to null.
	 */
	private ContactFilter pendingFilter;

	public ContactsTabFragment() {
		filter = ContactFilter.SHOW_ALL;
	}

	/**
	 * Only stores the filter and hands it to an existing adapter. Unlike applyFilter, it does not
	 * rerun the query or touch the header rows.
	 */
	public final void setFilter(final ContactFilter f) {
		filter = f;
		if (contactsAdapter != null) {
			contactsAdapter.setContactFilter(filter);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the application is not ready, nothing is set up: no options menu, no retained
		// instance, no contacts manager. onCreateView then returns no view.
		if (!JibeApplication.getInstance().isReady()) {
			return;
		}

		setHasOptionsMenu(true);
		// A retained instance keeps fields such as contactsAdapter across activity recreation,
		// which the cached-view path below relies on.
		setRetainInstance(true);
		contactsManager = ContactsManager2.getInstance(getActivity());
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
		final ViewGroup container, final Bundle savedInstanceState) {
		if (!JibeApplication.getInstance().isReady()) {
			return null;
		}
		active = true;
		View view;
		// A cached view has already been through the setup below, adapter included, so only the
		// filter needs restoring.
		view = getCachedView();
		if (view != null) {
			restoreFilter();
			return view;
		}
		view = createContentView(inflater, container);
		contactsAdapter = new ContactsAdapter(getActivity().getApplicationContext(),
			filter, getTitle());
		listView.setAdapter(contactsAdapter);
		// Added only on the full creation path; onDestroy removes it under the same readiness
		// check.
		BlockedContactsManager.getInstance().addListener(this);
		cacheView(view);
		restoreFilter();
		return view;
	}

	/**
	 * With no pending filter, reads the saved filter ordinal from user preferences (default
	 * SHOW_ALL) and applies it at once, since active is already true. For example, a stored value
	 * of 2 gives SHOW_FAVORITES. A pending filter is instead posted to a handler on the current
	 * thread, so it runs after onCreateView returns, and the field is cleared right away.
	 */
	private void restoreFilter() {
		if (pendingFilter == null) {
			filter = ContactFilter.values()[UserPreferences.getContactsTabFilterValue(
				ContactFilter.SHOW_ALL.ordinal())];
			applyFilter(filter);
		} else {
			final ContactFilter appliedFilter = pendingFilter;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					applyFilterNow(appliedFilter);
				}
			});
			pendingFilter = null;
		}
	}

	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contacts_actionbar, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_insert_contatct:
			ContactUtils.startInsertContact(getActivity());
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		active = false;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// While the tab is resumed, typing starts a local search; onPause turns this off again.
		getActivity().setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
	}

	@Override
	public final void onPause() {
		super.onPause();
		getActivity().setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);
	}

	@Override
	public final void onStart() {
		super.onStart();
		inviteHelper = new InviteController(getActivity());
	}

	@Override
	public final void onStop() {
		super.onStop();
		// onStart creates a new controller each time, so this releases the instance from the
		// matching onStart.
		inviteHelper.release();
	}

	@Override
	public final void onDestroy() {
		// Clean up the cursor
		if (null != contactsAdapter) {
			contactsAdapter.changeCursor(null);
		} else {
			Log.w(TAG, "onDestroy() - mContactsCursorAdapter is null.");
		}
		// Mirrors the readiness check under which the listener was added in onCreateView.
		if (JibeApplication.getInstance().isReady()) {
			BlockedContactsManager.getInstance().removeListener(this);
		}
		super.onDestroy();
	}

	private View createContentView(final LayoutInflater inflater,
		final ViewGroup container) {
		final View view = inflater.inflate(R.layout.tab_contacts_layout,
			container, false);
		super.registerView(view);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setItemsCanFocus(true);
		// Child views of the rows cannot take focus, so a tap reaches the list's item click
		// handling.
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		registerForContextMenu(listView);

		emptyContactListView = view.findViewById(R.id.empty_contact_list);
		// Keeps the empty view at the vertical bounds of its first layout.
		emptyContactListView.getViewTreeObserver()
			.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					// Bounds from the first layout. Zero means not yet captured, so each bound is
					// stored on the first pass in which it is non-zero.
					private int savedLeft;
					private int savedTop;
					private int savedRight;
					private int savedBottom;

					@Override
					public void onGlobalLayout() {
						if (savedLeft == 0) {
							savedLeft = emptyContactListView.getLeft();
						}
						if (savedRight == 0) {
							savedRight = emptyContactListView.getRight();
						}
						final int top = emptyContactListView.getTop();
						final int bottom = emptyContactListView.getBottom();
						if (savedTop == 0) {
							savedTop = top;
						}
						if (savedBottom == 0) {
							savedBottom = bottom;
						}
						// If a later layout moves the top or bottom, the view is laid back at the
						// saved bounds. For example, with saved top 120 and bottom 800, a new top
						// of 60 puts it back at 120 to 800.
						if (savedTop != top || savedBottom != bottom) {
							emptyContactListView.layout(
								savedLeft, savedTop, savedRight, savedBottom);
						}
					}
				});

		emptyListText = (TextView) emptyContactListView
			.findViewById(R.id.empty_list);
		emptyListText.setText(R.string.loading_contact_list);

		listView.setEmptyView(emptyContactListView);

		addHeaderViews(inflater);
		return view;
	}

	private void addHeaderViews(final LayoutInflater inflater) {
		// Invite friends header.
		final View inviteFriendsHeader = inflater.inflate(
			R.layout.list_item_header_invite_friends,
			listView,
			false);
		// Negative ids mark header rows. onItemClick switches on -4 for this row and -3 for the
		// group chat row, and any other id opens a contact profile.
		inviteFriendsHeader.setId(-4);
		inviteFriendsView = inviteFriendsHeader
			.findViewById(R.id.invite_friends_layout);
		listView.addHeaderView(inviteFriendsHeader);

		// New group chat header.
		final View newGroupChatHeader = inflater.inflate(
			R.layout.list_item_header_new_group_chat,
			listView,
			false);
		newGroupChatHeader.setId(-3);
		newGroupChatView = newGroupChatHeader
			.findViewById(R.id.new_group_chat_layout);
		listView.addHeaderView(newGroupChatHeader);

		// The headers start visible; onTitleChanged hides them while a query is set.
		showInviteHeaders();
	}

	private void showInviteHeaders() {
		if (inviteFriendsView == null || newGroupChatView == null) {
			return;
		}
		// The invite row depends on referral support; the group chat row is always shown here.
		if (FeatureSupport.isReferralSupported()) {
			inviteFriendsView.setVisibility(View.VISIBLE);
		} else {
			inviteFriendsView.setVisibility(View.GONE);
		}
		newGroupChatView.setVisibility(View.VISIBLE);
	}

	private void hideInviteHeaders() {
		if (inviteFriendsView == null || newGroupChatView == null) {
			return;
		}
		inviteFriendsView.setVisibility(View.GONE);
		newGroupChatView.setVisibility(View.GONE);
	}

	/**
	 * Reruns the adapter filter with the new query, preferring the filter the adapter already
	 * holds over the field; applyFilterAndQuery sets the adapter's filter first and then calls
	 * this. A non-empty query hides the header rows. Afterwards the empty view switches from the
	 * loading text to the empty-list text.
	 */
	@Override
	protected final void onTitleChanged(final String query) {

		final ContactFilter filter = this.filter;
		ContactFilter actualFilter = filter;
		if (contactsAdapter != null) {
			actualFilter = contactsAdapter.getContactFilter();
		}

		contactsAdapter.setFilter(actualFilter, query);

		if (TextUtils.isEmpty(query)) {
			showInviteHeaders();
		} else {
			hideInviteHeaders();
		}

		emptyListText.setText(R.string.empty_contact_list);
	}

	private void applyFilterAndQuery(final ContactFilter filter,
		final String query) {
		contactsAdapter.setContactFilter(filter);

		onTitleChanged(query);
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view,
		final int position, final long id) {

		// Header rows are recognised by view id, and -5 is ignored. Every other row opens the
		// profile of the contact at that list position.
		switch (view.getId()) {

		case -3:
			Analytics.logEvent("navigation_new_group_chat_from_contacts_list");
			// Once the dialog has been dismissed for good, the chat starts directly. Otherwise the
			// dialog is shown and given this fragment, whose onGroupChatConfirmed starts the chat.
			if (UserPreferences.isGroupChatDialogDismissed()) {
				startNewGroupChat();
			} else {
				GroupChatHelper.showGroupChatDialog((ActivityCallbacks) getActivity(), this);
			}
			break;
		case -4:
			// The cast requires the host activity to be a SplashScreenActivity.
			final SplashScreenActivity activity = (SplashScreenActivity) getActivity();
			activity.openInviteFriends();
			break;
		case -5:
			break;

		default:
			openContactProfile(position);
			break;
		}
	}

	@Override
	public final void onGroupChatConfirmed() {
		startNewGroupChat();
	}

	private void startNewGroupChat() {
		final Intent intent = new Intent(getActivity(), ChatSubjectActivity.class);
		// Request code 2 returns the chosen subject to onActivityResult, which then opens the
		// contact picker.
		startActivityForResult(intent, 2);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
		final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Special rows get no context menu at all.
		if (ContactsAdapter.isSpecialContactId(info.targetView.getId())) {
			return;
		}

		// Adapter positions exclude the header rows. For example, list position 5 with 2 headers
		// is adapter position 3.
		final int position = info.position - listView.getHeaderViewsCount();
		final long contactId = contactsAdapter.getContactId(position);

		// A contact id of -1 gets only the add-to-contacts menu.
		if (contactId == -1) {
			getActivity().getMenuInflater().inflate(
				R.menu.context_menu_add_to_contacts,
				menu);
			menu.setHeaderTitle(R.string.options_context_menu_title);
		} else {
			final Set<Long> smartContactIds = contactsManager
				.getJoynContactIds();

			final Object menuHeaderId = info.targetView
				.getTag(R.id.context_menu_header);
			// A header tag is present when chat was chosen for a contact with several user ids;
			// the menu then lists those ids instead.
			if (menuHeaderId != null) {
				addChatMenuItems(info.targetView, menuHeaderId, menu);
			} else {
				if (v.getId() == android.R.id.list) {
					// Contacts in the manager's joyn set get the smart menu. Others get the
					// regular menu, whose invite item is shown only with referral support and
					// enabled only when the contact has a phone number.
					if (smartContactIds.contains(contactId)) {
						getActivity().getMenuInflater().inflate(
							R.menu.context_menu_contacts_smart,
							menu);
					} else {
						getActivity().getMenuInflater().inflate(
							R.menu.context_menu_contacts_regular,
							menu);
						final MenuItem inviteItem = menu
							.findItem(R.id.menu_tab_invite_contact);
						if (inviteItem != null) {
							if (FeatureSupport.isReferralSupported()) {
								inviteItem.setVisible(true);
								inviteItem.setEnabled(contactsAdapter
									.hasPhoneNumber(position));
							} else {
								inviteItem.setVisible(false);
							}
						}
					}
					menu.setHeaderTitle(R.string.options_context_menu_title);
				}
			}
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public final boolean onContextItemSelected(final MenuItem item) {
		boolean isHandled = true;
		// Items outside this fragment's menu group are not handled here; returning false leaves
		// them to other handlers. This includes the per-user chat items, which carry their own
		// intents.
		if (item.getGroupId() != R.id.menu_group_contacts_fragment) {
			return false;
		}

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
			.getMenuInfo();
		// Same header offset as in onCreateContextMenu.
		final int position = info.position - listView.getHeaderViewsCount();
		final View contactView = info.targetView;
		final long contactId = contactsAdapter.getContactId(position);

		switch (item.getItemId()) {
		case R.id.menu_add_to_contacts:
			IntentUtils.startFragmentIntent(
				ContactsTabFragment.this,
				ContactUtils2
					.insertContactIntent(contactsAdapter
						.getDisplayName(position)),
				-1);

			break;
		case R.id.menu_tab_invite_contact:
			inviteHelper.pickContact(contactId);
			break;
		case R.id.menu_tab_view_contact:
			final Intent intent = new Intent(getActivity(),
				ContactProfileActivity.class);
			intent.putExtra("jibe.intent.extra.contactId", contactId);
			// Request code 1; a result code of 1 from the profile shows the contact-deleted toast
			// in onActivityResult.
			startActivityForResult(intent, 1);
			break;
		case R.id.menu_tab_edit_contact:
			ContactUtils2.openContactEditor(getActivity(), contactId);
			break;
		case R.id.menu_tab_chat_contact:
			userIds = contactsManager.getUserIds(contactId);
			// One user id opens the conversation directly. Several ids tag the row with the chat
			// header and the contact id, close this menu and reopen it, so that addChatMenuItems
			// builds one item per id. With no ids, a not-supported toast is shown.
			if (userIds != null && userIds.size() > 0) {
				if (userIds.size() == 1) {
					final String userId = userIds.iterator().next();
					final Intent newIntent = new Intent(getActivity(),
						ChatConversationActivity.class);
					newIntent.putExtra(
						"jibe.intent.extra.contactId",
						contactId);
					newIntent.putExtra(
						"jibe.intent.extra.userId",
						userId);
					startActivity(newIntent);
				} else {
					final int key = R.string.menu_header_chat;
					contactView.setTag(
						R.id.context_menu_header,
						key);
					contactView.setTag(
						R.id.context_contact_id,
						contactId);
					getActivity().closeContextMenu();
					contactView.showContextMenu();
				}
			} else {
				Toast.makeText(getActivity(), R.string.chat_not_supported,
					Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			isHandled = super.onContextItemSelected(item);
		}

		return isHandled;
	}

	private void openContactProfile(final int position) {

		// The header offset turns the list position into an adapter position.
		final int i = position - listView.getHeaderViewsCount();
		final long contactId = contactsAdapter.getContactId(i);

		final Intent intent = new Intent(getActivity(), ContactProfileActivity.class);
		intent.putExtra("jibe.intent.extra.contactId", contactId);
		startActivityForResult(intent, 1);
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode,
		final Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == 1) {
				Toast.makeText(getActivity(), R.string.contact_deleted,
					Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			// A cancelled subject screen returns early, skipping the call to super.
			if (resultCode != Activity.RESULT_CANCELED) {
				startContactPicker(data
					.getStringExtra(ChatSubjectActivity.EXTRA_SUBJECT));
			} else {
				return;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startContactPicker(final String subject) {
		// The picker limit is one less than the group maximum; for example, a maximum of 10
		// participants allows 9 picked contacts.
		final int maxContactCount = AppServices.getInstance().getMaxGroupChatParticipants() - 1;
		final Intent intent = new Intent(getActivity(),
			ContactPickerActivity.class);

		intent.putExtra("jibe.listChoiceMode", 2);
		intent.putExtra("jibe.smartContacts", true);
		intent.putExtra("jibe.groupMembers", true);
		intent.putExtra("jibe.selectedContacts",
			new ChatContact[0]);
		intent.putExtra("jibe.maxContactCount", maxContactCount);
		intent.putExtra("jibe.subject", subject);

		startActivity(intent);
	}

	/**
	 * Applies only while the view exists. Otherwise the latest call wins, and restoreFilter
	 * applies it when a view is next created.
	 */
	public final void applyFilter(final ContactFilter contactFilter) {

		if (active) {
			applyFilterNow(contactFilter);
		} else {
			pendingFilter = contactFilter;
		}
	}

	private void applyFilterNow(final ContactFilter contactFilter) {
		final String searchText = getTitle();
		applyFilterAndQuery(contactFilter, searchText);
	}

	private void reloadFilter() {
		// Reapplies the filter the adapter holds, so the current query runs again after a
		// blocked-contacts change.
		applyFilter(contactsAdapter.getContactFilter());
	}

	/**
	 * Each user id becomes a menu item carrying its own copy of the chat intent with that id
	 * added. Choosing an item starts the conversation through that intent, because
	 * onContextItemSelected declines items outside its group.
	 */
	private void addChatMenuItems(final View contactViewItem,
		final Object menuHeaderId, final ContextMenu menu) {
		menu.setHeaderTitle(((Integer) menuHeaderId).intValue());
		switch (((Integer) menuHeaderId).intValue()) {
		case R.string.menu_header_chat:
			final Intent intent = new Intent(getActivity(),
				ChatConversationActivity.class);
			intent.putExtra("jibe.intent.extra.contactId",
				(Long) contactViewItem
					.getTag(R.id.context_contact_id));

			final Set<String> userIds = contactsManager.getUserIds(
				((Long) contactViewItem
					.getTag(R.id.context_contact_id))
					.longValue());
			for (final String userId : userIds) {
				final MenuItem menuItem = menu.add(0,
					((Integer) menuHeaderId).intValue(), 0,
					userId);
				final Intent currentIntent = new Intent(intent);
				currentIntent.putExtra("jibe.intent.extra.userId",
					userId);
				menuItem.setIntent(currentIntent);
			}
			break;
		}

		// Clearing the tag makes the next long press build the normal menu again.
		contactViewItem.setTag(R.id.context_menu_header, null);
		return;
	}

	@Override
	public final void onBlockedContactsChanged() {
		reloadFilter();
	}
}
