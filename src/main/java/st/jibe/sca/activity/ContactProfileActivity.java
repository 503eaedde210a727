/*
 * Loads the contact by id and builds a vertical layout with its name, its formatted numbers and
 * one button per action. Each button's id is its string resource, so a single switch on the view
 * id in onClick handles every action. The chat, call and block actions appear only when the
 * contact has phone numbers, and only then is the blocked-contacts listener added; onDestroy
 * removes it. onBlockedContactsChanged swaps the id and text of the block button between block and
 * unblock.
 */
package st.jibe.sca.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import st.jibe.sca.R;
import st.jibe.sca.jsc.dataprovider.contacts.ContactDataSource;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.contact.BlockedContactsManager;

/**
 * The profile of a saved contact, opened with "jibe.intent.extra.contactId" (and, from a
 * conversation, "jibe.intent.extra.userId"): its name and numbers, and the chat, voice call,
 * video call, block or unblock, and delete actions for the user. A contact that no longer exists,
 * or that the user deleted, closes the screen with result RESULT_CONTACT_DELETED, which the
 * contacts tab reports.
 */
public class ContactProfileActivity extends AppCompatActivity implements View.OnClickListener,
        BlockedContactsManager.BlockedContactsListener {

    /**
     * Returned both when the contact cannot be shown on open and after a confirmed delete.
     */
    public static final int RESULT_CONTACT_DELETED = 1;

    private long contactId;
    private String userId;
    private String displayName;
    private Button block;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to -1 when no id was passed.
        contactId = getIntent().getLongExtra("jibe.intent.extra.contactId", -1);
        Contact contact = ContactDataSource.getInstance(this).getContact(contactId);
        // A contact that cannot be loaded and one with no details are both treated as gone, and
        // the screen finishes before any view is built.
        if (contact == null || contact.getContactDetails().isEmpty()) {
            setResult(RESULT_CONTACT_DELETED);
            finish();
            return;
        }
        userId = getIntent().getStringExtra("jibe.intent.extra.userId");
        // Without a passed user id, one is derived from the first number that the contact's
        // collection yields. A contact with no numbers keeps no user id, and the actions that need
        // one are never added for it.
        if (TextUtils.isEmpty(userId) && contact.hasPhoneNumbers()) {
            userId = PhoneNumbers.toUserId(contact.getPhoneNumbers().iterator().next());
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        displayName = contact.getDisplayName();
        TextView name = new TextView(this);
        name.setText(displayName);
        layout.addView(name);
        if (contact.hasPhoneNumbers()) {
            for (String number : contact.getPhoneNumbers()) {
                TextView numberView = new TextView(this);
                numberView.setText(PhoneNumbers.formatNumber(number));
                layout.addView(numberView);
            }
            addAction(layout, R.string.menu_header_chat);
            addAction(layout, R.string.cd_profile_voip_button);
            addAction(layout, R.string.cd_profile_video_button);
            // The block button is set only here, together with the listener registration, so the
            // change callback always finds it.
            block = addAction(layout, R.string.block);
            // Called once directly so the label matches the current state before any change is
            // reported.
            onBlockedContactsChanged();
            BlockedContactsManager.getInstance().addListener(this);
        }
        addAction(layout, R.string.delete);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity goes, so the manager no longer calls back into a
        // destroyed screen.
        BlockedContactsManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    /** The block action offers Unblock while the contact is blocked. */
    @Override
    public void onBlockedContactsChanged() {
        int textId = BlockedContactsManager.getInstance().getBlockedIds().contains(contactId)
                ? R.string.unblock : R.string.block;
        // The id follows the label, so onClick performs what the button shows. For example, a
        // blocked contact gets the id R.string.unblock, and a click then calls
        // unblockIdWithPrompt.
        block.setId(textId);
        block.setText(textId);
    }

    private Button addAction(LinearLayout layout, int textId) {
        Button button = new Button(this);
        // Using the string resource as the view id lets onClick tell the actions apart without
        // separate ids.
        button.setId(textId);
        button.setText(textId);
        button.setOnClickListener(this);
        layout.addView(button);
        return button;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.string.menu_header_chat:
            startActivity(PhoneNumbers.buildMessageIntent(this, userId, contactId));
            break;
        case R.string.cd_profile_voip_button:
            PhoneNumbers.startVoipCall(this, userId, contactId);
            break;
        case R.string.cd_profile_video_button:
            PhoneNumbers.startVideoCall(this, userId, contactId);
            break;
        case R.string.block:
            BlockedContactsManager.getInstance().blockContact(this, displayName, contactId);
            break;
        case R.string.unblock:
            BlockedContactsManager.getInstance().unblockIdWithPrompt(this, contactId, displayName);
            break;
        case R.string.delete:
            new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.delete_item)
                    .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes only when the delete succeeds; a failed delete leaves the
                            // screen open with no result set.
                            if (ContactDataSource.deleteContact(ContactProfileActivity.this, contactId)) {
                                setResult(RESULT_CONTACT_DELETED);
                                finish();
                            }
                        }
                    }).show();
            break;
        default:
            break;
        }
    }
}
