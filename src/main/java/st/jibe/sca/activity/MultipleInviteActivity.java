/*
 * Lets the user pick several contacts from a list filtered to non-joyn contacts and send each of
 * them an SMS invitation. The selection lives in two parallel structures keyed by adapter item id:
 * a set of ids handed to the adapter so it can mark rows, and a sparse array of ChatContact
 * objects used to build recipients. Clicks toggle both structures, and any adapter data change
 * refreshes the counter in the header and the state of the invite button. Sending passes the
 * selected contacts to ContactInviteTask, whose callback sends one SMS per recipient and then
 * closes the screen.
 */
package st.jibe.sca.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import st.jibe.sca.R;
import st.jibe.sca.activity.chat.ChatContact;
import st.jibe.sca.adapters.ContactsAdapter;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.fragments.ContactsTabFragment;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.Analytics;
import st.jibe.sca.util.ContactInviteTask;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sca.util.helpers.SearchBoxController;
import st.jibe.sca.util.chat.MessageSender;

public class MultipleInviteActivity extends CommonContactManagerActivity
        implements AdapterView.OnItemClickListener, SearchBoxController.QueryListener {

    private static final String TAG = MultipleInviteActivity.class.getCanonicalName();

    /**
     * Fixed filter; search only changes the text query, never this category.
     */
    private static final ContactsTabFragment.ContactFilter CONTACT_FILTER = ContactsTabFragment.ContactFilter.SHOW_NON_JOYN;

    private ListView contactList;
    private Button inviteButton;
    private ContactsAdapter contactAdapter;
    private TextView counterText;

    private View emptyView;

    private boolean searching = false;

    /**
     * Both collections must stay in step: an id is in selectedIds exactly when selectedContacts
     * has an entry for it.
     */
    private Set<Long> selectedIds = new HashSet<>();
    private LongSparseArray<ChatContact> selectedContacts = new LongSparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (JibeApplication.getInstance().isReady()) {
            setContentView(R.layout.multiple_invite_layout);
            initViews();
        }
    }

    @Override
    protected final void initViews() {
        super.initViews();

        setupHeader();

        contactList = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(R.id.empty_contact_list);

        contactList.setEmptyView(emptyView);
        contactList.setOnItemClickListener(this);

        inviteButton = (Button) findViewById(R.id.invite_button);
        inviteButton.setOnClickListener(this);

        // The empty query together with the shared selection set shows all matching contacts with
        // the current picks marked.
        contactAdapter = new ContactsAdapter(getActivity().getApplicationContext(), CONTACT_FILTER, "");
        // Any adapter refresh, including one caused by filtering, updates the counter so it always
        // matches the selection.
        contactAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public final void onChanged() {
                super.onChanged();
                updateCounter();
            }
        });
        contactList.setAdapter(contactAdapter);
        contactAdapter.setFilterWithSelection(CONTACT_FILTER, "", selectedIds);
    }

    private void setupHeader() {
        View header = setCustomActionBarView(R.layout.multiple_invite_header);
        configureActionBar();
        counterText = (TextView)header.findViewById(R.id.title_counter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops pending image loads started under the "contacts" tag once the list is no longer
        // visible.
        Picasso.with(this).cancelTag("contacts");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // A missing entry means the row was not selected: it is added with the contact at this
        // position; otherwise it is removed, so a second click deselects.
        if (selectedContacts.get(id) == null) {
            selectedContacts.put(id, contactAdapter.getChatContact(pos));
            selectedIds.add(id);
        }
        else {
            selectedContacts.delete(id);
            selectedIds.remove(id);
        }

        contactAdapter.notifyDataSetChanged();
        updateCounter();
    }

    private void updateCounter() {
        int size = selectedContacts.size();
        // The count is used both to pick the plural form and as the format argument, for example 3
        // gives the plural text for three with 3 inserted.
        String label = getResources().getQuantityString(R.plurals.invite_friends_counter_format, size, size);
        counterText.setText(label);

        if (size > 0) {
            inviteButton.setText(getResources().getQuantityString(R.plurals.send_invite, size));
            inviteButton.setEnabled(true);
        }
        else {
            // With nothing selected the button shows the singular label and is disabled.
            inviteButton.setText(getResources().getQuantityString(R.plurals.send_invite, 1));
            inviteButton.setEnabled(false);
        }
    }

    @Override
    protected final void applyFilter(String filter) {
        // Keeps the current category and selection and changes only the query, so picks survive
        // searching.
        contactAdapter.setFilterWithSelection(contactAdapter.getContactFilter(), filter, selectedIds);
        // Any non-empty query counts as searching, which onBackPressed uses.
        searching = !TextUtils.isEmpty(filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_button:
                sendInvites();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void sendInvites() {
        if (selectedContacts.size() > 0 ) {

            // Invite state is recorded and the reminder timestamp reset before the task runs, so
            // they change even if sending later fails.
            Analytics.logEvent("referral_invitation_requested_from_multi_selector");

            UserPreferences.markInvited();
            UserPreferences.updateInvitationReminderTimestamp();

            new ContactInviteTask(this, new ContactInviteTask.InviteResultCallback() {
                @Override
                public final void onInviteRecipientsReady(List<ContactInviteTask.InviteRecipient> recipients) {
                    int size = recipients.size();
                    String notification = getResources().getQuantityString(R.plurals.sending_invite_message, size, size);
                    Toast.makeText(getActivity(), notification, Toast.LENGTH_SHORT).show();

                    for (ContactInviteTask.InviteRecipient recipient : recipients) {
                        String messageBody = ContactInviteTask.getInviteText(getActivity(), recipient.invitationType);
                        // Each recipient gets its own single-contact thread, whose id is passed to
                        // the SMS sender.
                        MessageStore message = buildInviteMessage(getActivity(), recipient.name, recipient.phoneNumber);
                        MessageSender.sendSmsMessage2(getActivity(), recipient.phoneNumber, recipient.name, messageBody, message.getThreadId());
                    }
                    String successMessage = getResources().getQuantityString(R.plurals.invite_sent_message, size);
                    Toast.makeText(getActivity(), successMessage, Toast.LENGTH_SHORT).show();
                    // The screen closes once all messages have been handed off.
                    finish();
                }
            }).inviteContacts(buildContactList());
        }
        else {
            Log.e(TAG, "Cannot send invites, no selected contacts!");
        }
    }

    /**
     * Builds a one-contact recipient list and looks up the matching message thread through
     * MessageStore.get.
     */
    public static MessageStore buildInviteMessage(Context context, String name, String number) {
        ContactList recipients = new ContactList();
        recipients.add(ContactInfo.createContact(name, number));
        return MessageStore.get(context, recipients);
    }

    private ContactList buildContactList() {
        int size = selectedContacts.size();
        ContactList recipients = new ContactList();
        // LongSparseArray is walked by index, from 0 to size - 1, to collect every selected
        // contact.
        for (int i = 0; i < size; i++) {
            ChatContact selectedContact = selectedContacts.valueAt(i);
            recipients.add(ContactInfo.createUserContact(selectedContact.getUserId(), selectedContact.getPhoneNumber()));
        }
        return recipients;
    }

    @Override
    public void onBackPressed() {
        // While a search is active, back closes the search first instead of leaving the screen.
        if (searching) {
            closeSearch();
        }
        else {
            super.onBackPressed();
        }
    }
}
