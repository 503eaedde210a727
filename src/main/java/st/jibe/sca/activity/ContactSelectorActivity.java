/*
 * Lets the user pick one or more contacts from a list, then either hands them back to the caller
 * or opens a chat with them. onCreate reads options from the launching intent, rewriting a share
 * intent's extras first, then builds the header and list. filterContacts creates a
 * ContactListAdapter once, shaped by the choice mode. confirmSelection takes the adapter's picks,
 * compares them with contacts passed in as "jibe.selectedContacts", dedupes by user id and checks
 * the group limit, blocked contacts, network state and group subject before setting a result or
 * calling startChatConversation. A missing subject detours through ChatSubjectActivity, whose
 * answer is written into this activity's own intent before confirmation runs again.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.adapters.ContactListAdapter;
import st.jibe.sca.app.AppServices;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.jsc.dataprovider.model.EmailContactDetail;
import st.jibe.sca.jsc.dataprovider.contacts.ContactDataSource;
import st.jibe.sca.mms.MmsUtils;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.contact.BlockedContactsManager;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sdk.client.contacts.ContactsManager2;

public class ContactSelectorActivity extends CommonContactManagerActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * One of the ListView CHOICE_MODE_* values from "jibe.listChoiceMode", defaulting to single;
     * it picks the adapter constructor, the default title and whether the confirm button shows.
     */
    private int choiceMode;
    /**
     * Contacts supplied by the caller: in single mode the first one seeds the adapter, in multiple
     * mode all go to the adapter, and confirmSelection merges them with the adapter's picks to
     * spot contacts already present.
     */
    private ChatContact[] selectedContacts;
    private boolean groupMembers;
    protected boolean selectShare;
    protected boolean pickContact;
    private int maxContactCount;
    /**
     * Members counted against limits but not listed; subtracted from the adapter's max count and
     * added in totalContactCount.
     */
    private int unknownGroupMembersCount;
    private String title;
    private TextView titleView;
    private View confirmButton;
    protected ContactsManager2 contactManager;
    protected boolean smartContacts;
    protected boolean phoneNumbers;
    /**
     * Filled once in readIntentExtras from ContactsManager2.getJoynNumbers(); allInJoynContacts
     * tests user ids against it.
     */
    private Set<String> joynContactIds;
    protected ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are built only when the application is ready; otherwise onCreate stops after super
        // and listView stays null.
        if (JibeApplication.getInstance().isReady()) {
            setContentView(R.layout.contact_selector_layout);
            initHeader();

            // Must run before setupListView, which reads choiceMode, title, selectShare and
            // pickContact to choose the title and confirm-button visibility.
            readIntentExtras(getIntent());
            setupListView();

            setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

            // The first call creates the adapter and shows the unfiltered list.
            filterContacts("");
            registerForContextMenu(listView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from confirmSelection starting ChatSubjectActivity. Putting the
        // subject into getIntent() lets the empty-subject check pass on the second
        // confirmSelection, and startChatConversation copies getIntent(), so the subject reaches
        // the chat.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                String subject = data.getStringExtra(ChatSubjectActivity.EXTRA_SUBJECT);
                getIntent().putExtra("jibe.subject", subject);
                confirmSelection(); // confirm again
                break;
            }
        }
    }

    // -------------------------------------------------
    // Set up functions
    // -------------------------------------------------

    private void initHeader() {
        View header = setCustomActionBarView(R.layout.contact_selector_header);
        configureActionBar();
        titleView = (TextView) header.findViewById(R.id.title_text);
        confirmButton = header.findViewById(R.id.btn_confirm_selection);
    }

    private void readIntentExtras(Intent intent) {
        // For share intents the intent's own extras are rewritten before the reads below, forcing
        // multiple choice, pickContact and a title.
        if (IntentUtils.isShareIntent(intent)) {
            setupIntentExtras(intent);
        }
        choiceMode = intent.getIntExtra("jibe.listChoiceMode", ListView.CHOICE_MODE_SINGLE);
        smartContacts = intent.getBooleanExtra("jibe.smartContacts", false);
        phoneNumbers = intent.getBooleanExtra("jibe.phoneNumbers", true);
        selectedContacts = ChatContact.fromIntent(intent, "jibe.selectedContacts");
        selectShare = intent.getBooleanExtra("jibe.selectShare", false);
        pickContact = intent.getBooleanExtra("jibe.pickContact", false);
        groupMembers = intent.getBooleanExtra("jibe.groupMembers", false);
        contactManager = ContactsManager2.getInstance(this);
        title = intent.getStringExtra("jibe.title");
        maxContactCount = intent.getIntExtra("jibe.maxContactCount", Integer.MAX_VALUE);
        unknownGroupMembersCount = intent.getIntExtra("jibe.unknownGroupMembersCount", 0);
        joynContactIds = contactManager.getJoynNumbers();
    }

    private void setupIntentExtras(final Intent intent) {
        intent.putExtra("jibe.listChoiceMode", ListView.CHOICE_MODE_MULTIPLE);
        intent.putExtra("jibe.pickContact", true);

        String title;
        // Only the flag for the chosen list is set; the other keeps its readIntentExtras default
        // (phoneNumbers true, smartContacts false).
        if (isShowAllContacts(intent)) {
            title = getString(R.string.contacts_filter_show_all);
            intent.putExtra("jibe.phoneNumbers", true);
        } else {
            title = getString(R.string.contacts_filter_show_joyn);
            intent.putExtra("jibe.smartContacts", true);
        }
        intent.putExtra("jibe.listChoiceMode", ListView.CHOICE_MODE_MULTIPLE);
        intent.putExtra("jibe.pickContact", true);
        intent.putExtra("jibe.title", title);
    }

    /**
     * Plain text always lists all contacts. For ACTION_SEND_MULTIPLE every stream URI must pass
     * MmsUtils.isValidMedia, otherwise the single EXTRA_STREAM is checked. One invalid item
     * returns false, which limits the list to smart contacts.
     */
    private boolean isShowAllContacts(Intent intent) {
        if ("text/plain".equals(intent.getType())) {
            return true;
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri uri : uris) {
                if (!MmsUtils.isValidMedia(this, uri)) {
                    return false;
                }
            }
        } else if (!MmsUtils.isValidMedia(this, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            return false;
        }
        return true;
    }

    @Override
    protected final void setupListView() {
        // The superclass setup runs before this class touches the list and header views.
        super.setupListView();

        // The button is wired here, but its visibility is decided again by choice mode at the end
        // of this method.
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setOnClickListener(this);


        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.empty_contact_list));
        listView.setChoiceMode(choiceMode);

        // Default result, so leaving without confirming reports cancellation; confirmSelection or
        // a subclass replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        titleView.setVisibility(View.VISIBLE);

        // An explicit "jibe.title" wins. In NONE mode with neither selectShare nor pickContact, no
        // text is set and the layout's text stays.
        if (title == null) {
            switch (choiceMode) {
            case ListView.CHOICE_MODE_SINGLE:
                titleView.setText(R.string.select_contact);
                break;

            case ListView.CHOICE_MODE_MULTIPLE:
                titleView.setText(R.string.select_contacts);
                break;

            case ListView.CHOICE_MODE_NONE:

                if (selectShare) {
                    titleView.setText(R.string.select_contact_to_share_title);
                } else if (pickContact){
                    titleView.setText(R.string.contact_picker_title);
                }

                break;
            }
        } else {
            titleView.setText(title);
        }

        // Single and none modes hide the confirm button; multiple and any other value show it.
        switch (choiceMode) {
        case ListView.CHOICE_MODE_SINGLE:
        case ListView.CHOICE_MODE_NONE:
            confirmButton.setVisibility(View.GONE);
            break;
        default:
            confirmButton.setVisibility(View.VISIBLE);
            break;
        }
    }

    @Override
    public final void filterContacts(String searchString) {
        ContactListAdapter adapter = (ContactListAdapter) listView.getAdapter();
        if (adapter == null) {
            // In single mode the first passed contact, if any, is handed to the adapter as the
            // preselection.
            if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
                if (selectedContacts != null && selectedContacts.length > 0) {
                    ChatContact contact = selectedContacts[0];
                    adapter = new ContactListAdapter(this, contact,
                            smartContacts, phoneNumbers);
                } else {
                    adapter = new ContactListAdapter(this, ListView.CHOICE_MODE_SINGLE,
                            smartContacts, phoneNumbers);
                }
            } else if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                adapter = new ContactListAdapter(this, searchString,
                        selectedContacts, smartContacts, phoneNumbers, groupMembers);
            } else if (choiceMode == ListView.CHOICE_MODE_NONE) {
                // In NONE mode, smartContacts selects the constructor that takes the extra byte
                // argument.
                if (smartContacts) {
                    adapter = new ContactListAdapter(this, phoneNumbers, (byte) 0);
                } else {
                    adapter = new ContactListAdapter(this, phoneNumbers);
                }
            }

            listView.setAdapter(adapter);
            // The adapter's cap is the max minus unknown members: max 10 with 3 unknown lets the
            // adapter allow 7; with the defaults it is Integer.MAX_VALUE minus 0.
            adapter.setMaxCount(maxContactCount - unknownGroupMembersCount);
        }

        adapter.setSearchText(searchString);
    }

    protected final ListView getListView() {
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps toggle selection only in multiple mode; in other modes this method does nothing.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            ((ContactListAdapter) listView.getAdapter()).toggleSelection(position);
        }
    }

    private ChatContact[] getSelectedFromAdapter() {
        // NONE mode or a missing adapter yields an empty array, which confirmSelection reports as
        // no contact selected.
        if (choiceMode == ListView.CHOICE_MODE_NONE || listView.getAdapter() == null) {
            return new ChatContact[0];
        }
        ChatContact[] selectedFromAdapter =
                ((ContactListAdapter) listView.getAdapter()).getSelectedContacts();
        return selectedFromAdapter;
    }

    /**
     * Adapter picks come first, then the caller's contacts, with duplicates kept. After
     * removeDuplicates the first copy per user id wins: adapter [A,B] plus passed [B,C] gives
     * [A,B,B,C], which becomes [A,B,C].
     */
    private ChatContact[] getAllSelectedContacts() {
        ChatContact[] selectedFromAdapter = getSelectedFromAdapter();
        ChatContact[] mergedContacts = new ChatContact[selectedFromAdapter.length
                + selectedContacts.length];
        System.arraycopy(selectedFromAdapter, 0, mergedContacts, 0, selectedFromAdapter.length);
        System.arraycopy(selectedContacts, 0, mergedContacts,
                selectedFromAdapter.length, selectedContacts.length);
        return mergedContacts;
    }

    // -------------------------------------------------
    // Click functions
    // -------------------------------------------------

    @Override
    public void onClick(View v) {
        // The confirm button runs confirmSelection; the search cancel button is forwarded to the
        // superclass.
        switch (v.getId()) {
        case R.id.btn_confirm_selection:
            confirmSelection();
            break;

        case R.id.search_cancel:
            super.onClick(v);
            break;

        }
    }

    // -------------------------------------------------
    // Action functions
    // -------------------------------------------------

    private void confirmSelection() {
        // phoneList holds only what the user picked in the adapter; allContacts also includes the
        // caller's contacts and is used only to detect overlap.
        ChatContact[] phoneList = getSelectedFromAdapter();
        phoneList = removeDuplicates(phoneList);

        ChatContact[] allContacts = getAllSelectedContacts();
        allContacts = removeDuplicates(allContacts);

        // Checks run in this order: nothing picked, group limit, started for result, one contact,
        // group.
        if (phoneList.length == 0) {
            Toast.makeText(this, R.string.no_contact_selected, Toast.LENGTH_SHORT).show();
        } else if (exceedsGroupLimit(phoneList)) {
            showGroupLimitError();
        } else if (getIntent().getBooleanExtra("jibe.isStartedForResult", false)) {
            if (validateContacts(phoneList)) {
                // Deduping removes one merged entry per pick already among the passed contacts.
                // Picks [A,B] with passed [B,C] gives 3 < 2+2-1 = 3, false, so nothing is
                // excluded. Picks [A,B] with passed [A,B,C] gives 3 < 2+3-1 = 4, true, so the
                // toast shows and excludeCurrentContacts drops A and B.
                if (allContacts.length < phoneList.length + selectedContacts.length - 1) {
                    Toast.makeText(this, R.string.some_selected_users_already_in_chat_error,
                            Toast.LENGTH_SHORT).show();
                    phoneList = excludeCurrentContacts(phoneList);
                }
                Intent intent = new Intent();
                intent.putExtra("jibe.selectedContacts", phoneList);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (phoneList.length == 1) {
            ChatContact contact = phoneList[0];
            if (BlockedContactsManager.getInstance().isBlocked(contact.getUserId())) {
                BlockedContactsManager.getInstance().unblockWithPrompt(this, contact.getUserId());
            } else {
                startChatConversation(contact);
            }
        } else {
            if (validateContacts(phoneList)) {
                // Network, IMS registration and subject are required only when every pick is a
                // joyn contact; other groups go straight to startChatConversation.
                if (allInJoynContacts(phoneList)) {
                    if (!AppUtils.isNetworkConnected(this)) {
                        AppUtils.showOopsDialog(this);
                        return;
                    } else if (!AppUtils.isImsRegistered()) {
                        Toast.makeText(this, R.string.group_chat_create_offline, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    } else if (TextUtils.isEmpty(getIntent().getStringExtra(
                            "jibe.subject"))) {
                        Intent intent = new Intent(this, ChatSubjectActivity.class);
                        // Flow resumes in onActivityResult with request code 1.
                        startActivityForResult(intent, 1);
                        return;
                    }
                }

                startChatConversation(phoneList);
            }
        }
    }

    /**
     * Any blocked contact among the picks triggers one unblock prompt for all of them and returns
     * false, so the caller stops.
     */
    private boolean validateContacts(ChatContact[] contacts) {
        List<String> blockedContacts =
                BlockedContactsManager.getInstance().filterBlockedContacts(contacts);
        if (!blockedContacts.isEmpty()) {
            BlockedContactsManager.getInstance().unblockSelectedWithPrompt(this, blockedContacts);
            return false;
        }
        return true;
    }

    /**
     * The parameter shadows the field of the same name. Returns true for an empty array.
     */
    private boolean allInJoynContacts(ChatContact[] selectedContacts) {
        for (ChatContact contact : selectedContacts) {
            String str = contact.getUserId();
            if (!joynContactIds.contains(str)) {
                return false;
            }
        }
        return true;
    }

    private void showGroupLimitError() {
        // A negative limit is shown as 0.
        Toast.makeText(this, getString(R.string.group_limit_error, Math.max(
                AppServices.getInstance().getGroupLimit(), 0)), Toast.LENGTH_SHORT).show();
    }

    /**
     * A limit of 0 means no limit. Otherwise picks plus unknown members must not exceed groupLimit
     * - 1: with a limit of 10, 7 picks plus 2 unknown (9) pass, but 8 plus 2 (10) fail.
     */
    private boolean exceedsGroupLimit(ChatContact[] selectedContacts) {
        int groupLimit = AppServices.getInstance().getGroupLimit();
        if (groupLimit != 0) {
            return totalContactCount(selectedContacts) > groupLimit - 1;
        }
        return false;
    }

    private int totalContactCount(ChatContact[] selectedContacts) {
        return selectedContacts.length + unknownGroupMembersCount;
    }

    /**
     * Keeps picks that equal() none of the caller's contacts; despite its name, existingContacts
     * holds the kept ones. This compares with equals, not by user id as removeDuplicates does.
     * With no passed contacts the input is returned as is.
     */
    private ChatContact[] excludeCurrentContacts(ChatContact[] selectedContacts) {
        if (this.selectedContacts != null) {
            List<ChatContact> existingContacts = new ArrayList<ChatContact>();
            for (ChatContact selectedContact : selectedContacts) {
                boolean notExists = true;
                for (ChatContact contact : this.selectedContacts) {
                    if (contact.equals(selectedContact)) {
                        notExists = false;
                    }
                }
                if (notExists) {
                    existingContacts.add(selectedContact);
                }
            }

            return existingContacts.toArray(new ChatContact[existingContacts.size()]);
        }
        return selectedContacts;
    }

    /**
     * Keeps the first contact for each user id and preserves order; HashSet also treats null ids
     * as a single id.
     */
    private static ChatContact[] removeDuplicates(ChatContact[] selectedContacts) {
        List<ChatContact> unique = new ArrayList<ChatContact>();
        Set<String> userIds = new HashSet<String>();
        for (ChatContact selectedContact : selectedContacts) {
            String userId = selectedContact.getUserId();
            if (!userIds.contains(userId)) {
                userIds.add(userId);
                unique.add(selectedContact);
            }
        }
        return unique.toArray(new ChatContact[unique.size()]);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels Picasso image requests tagged "contacts" once the activity is no longer visible.
        Picasso.with(this).cancelTag("contacts");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The long-pressed view's R.id.context_menu_header tag holds a string resource id used as
        // the header; only the email header adds items.
        Object menuHeaderResource = v.getTag(R.id.context_menu_header);
        if (menuHeaderResource != null) {
            int resId = (Integer) menuHeaderResource;
            menu.setHeaderTitle(resId);
            switch (resId) {
            case R.string.menu_header_email:
                // The cast holds because the context menu was registered on listView; the
                // adapter's item id is used as the ContactDataSource contact id.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                long id = listView.getAdapter().getItemId(info.position);
                Contact contact = ContactDataSource.getInstance(this).getContact(id);
                List<EmailContactDetail> uniqueEmails = AppUtils.uniqueItems(contact);
                // One item per unique email, titled with the capitalized subtype and the address;
                // the address rides in the item's intent under "jibe.detail".
                for (EmailContactDetail email : uniqueEmails) {
                    MenuItem item = menu.add(Menu.NONE, resId, Menu.NONE,
                            String.format(getString(R.string.menu_title_creator),
                                    AppUtils.capitalize(email.getSubType().toString()),
                                    email.getEmail()));
                    Intent intent = new Intent();
                    intent.putExtra("jibe.detail", email.getEmail());
                    item.setIntent(intent);
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Copies the launching intent so its extras, including any subject, carry into
     * ChatConversationActivity, then finishes this activity.
     */
    protected final void startChatConversation(ChatContact... contacts) {
        Intent chatConversationIntent = new Intent(getIntent());
        chatConversationIntent.setClass(this, ChatConversationActivity.class);
        chatConversationIntent.setFlags(335544321);

        chatConversationIntent.putExtra(
                "jibe.isJoynChat", allInJoynContacts(contacts));

        // create intent for the chat
        if (contacts.length == 1) {
            ChatContact contact = contacts[0];
            chatConversationIntent.putExtra("jibe.intent.extra.contactId", contact.getContactId());
            chatConversationIntent.putExtra("jibe.intent.extra.userId", contact.getUserId());
            chatConversationIntent.putExtra(
                    "jibe.intent.extra.phoneNumber", contact.getPhoneNumber());
        } else {
            String subject = getIntent().getStringExtra("jibe.subject");
            String phoneList = AppUtils.joinArray(ChatContact.getPhoneNumbers(contacts));

            chatConversationIntent.putExtra("jibe.subject", subject);
            chatConversationIntent.putExtra("jibe.selectedContacts", contacts);
            chatConversationIntent.putExtra("jibe.intent.extra.isConference", true);
            chatConversationIntent.putExtra("jibe.intent.extra.phoneNumber", phoneList);
        }

        startActivity(chatConversationIntent);
        finish();
    }
}
