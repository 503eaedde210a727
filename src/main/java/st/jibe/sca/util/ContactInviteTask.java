/*
 * Sends SMS invitations to contacts, or only works out who gets which invitation. send and
 * inviteContacts each turn the ContactList into InviteRecipients on a static single-thread
 * executor. Every user id is looked up in ContactsManager2 to pick the chat or new-user text, and
 * send then texts each recipient. Results reach the callback through a main-thread Handler, and
 * cancel stops both the work and the delivery.
 */
package st.jibe.sca.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import st.jibe.sca.R;
import st.jibe.sca.mms.ContactList;
import st.jibe.sca.mms.MessageStore;
import st.jibe.sca.util.chat.MessageSender;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sdk.client.contacts.ContactsManager2;

/**
 * Invites contacts to chat by SMS. Each contact gets the invitation that fits: a contact whose
 * number can already chat is asked to chat, any other to get the app. The work runs off the main
 * thread; the callback hears the outcome on the main thread.
 */
public class ContactInviteTask {

    private static final String TAG = ContactInviteTask.class.getCanonicalName();

    /** Invitation to get the app. */
    private static final int INVITE_NEW_USER = 0;

    /** Invitation to chat, for a number that already can. */
    private static final int INVITE_CHAT_USER = 1;

    /**
     * A contact to invite, with the invitation that fits.
     */
    public static final class InviteRecipient {
        public final String name;
        /** The number as a user id, in international form. */
        public final String number;
        /** The number as the contact has it. */
        public final String phoneNumber;
        /**
         * Either INVITE_NEW_USER or INVITE_CHAT_USER, as chosen by getInvitationType.
         */
        public final int invitationType;

        InviteRecipient(String name, String number, String phoneNumber, int invitationType) {
            this.name = name;
            this.number = number;
            this.phoneNumber = phoneNumber;
            this.invitationType = invitationType;
        }
    }

    /**
     * Hears the outcome of the task: the invitations were sent (send), or the recipients are
     * ready to be sent to (inviteContacts).
     */
    public interface InviteResultCallback {
        default void onInvitesSent(List<InviteRecipient> recipients) {
        }

        default void onInviteRecipientsReady(List<InviteRecipient> recipients) {
        }
    }

    /**
     * Shared by all instances, so the work of several tasks runs one job after another in
     * submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile because cancel clears it on one thread while the delivery runnable reads it on the
     * main thread; null means nothing is delivered.
     */
    private volatile InviteResultCallback callback;
    /**
     * Only the latest submission is kept, so cancel interrupts just that one; earlier ones still
     * run but deliver nothing once callback is null.
     */
    private Future<?> work;

    public ContactInviteTask(Context context, InviteResultCallback callback) {
        // The application context is kept when there is one; the passed context is used only when
        // it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    /**
     * Sends each contact its invitation by SMS; the callback hears onInvitesSent.
     */
    public final void send(final ContactList contacts) {
        work = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                final List<InviteRecipient> recipients = toRecipients(contacts);
                for (InviteRecipient recipient : recipients) {
                    // Checked between contacts, so cancel(true) stops any further SMS and skips
                    // the callback, while the contact being handled is finished first.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // Each invitation goes into the SMS thread of that single contact, whose id
                    // MessageStore gives for the one-contact list.
                    ContactList thread = new ContactList();
                    thread.add(ContactInfo.createContact(recipient.name, recipient.phoneNumber));
                    long threadId = MessageStore.get(context, thread).getThreadId();
                    MessageSender.sendSmsMessage2(context, recipient.name, recipient.phoneNumber,
                            getInviteText(context, recipient.invitationType), threadId);
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // Read once into a local so that a cancel between the check and the call
                        // cannot make it null.
                        InviteResultCallback c = callback;
                        if (c != null) {
                            c.onInvitesSent(recipients);
                        }
                    }
                });
            }
        });
    }

    /**
     * Works out the invitation of each contact; the callback hears onInviteRecipientsReady and
     * sends them.
     */
    public final void inviteContacts(final ContactList contacts) {
        work = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                final List<InviteRecipient> recipients = toRecipients(contacts);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        InviteResultCallback c = callback;
                        if (c != null) {
                            c.onInviteRecipientsReady(recipients);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the work still to do; the callback hears nothing more.
     */
    public final void cancel() {
        callback = null;
        if (work != null) {
            work.cancel(true);
        }
    }

    /**
     * @return the text of the invitation of the given type
     */
    public static String getInviteText(Context context, int invitationType) {
        // Any type other than INVITE_CHAT_USER gets the new-user text; both texts take the app
        // name as their format argument.
        int textId = invitationType == INVITE_CHAT_USER ? R.string.invite_text_chat_user : R.string.invite_text_new_user;
        return context.getString(textId, context.getString(R.string.app_name));
    }

    /**
     * @return the invitation that fits the number, as the first message of a chat with it
     */
    public static String getInviteMessage(Context context, long contactId, String number) {
        // The number is turned into a user id first, as toRecipients does, so a chat's first
        // message matches the invitation that send would pick.
        return getInviteText(context, getInvitationType(context, PhoneNumbers.toUserId(number)));
    }

    private void deliver(Runnable result) {
        // An interrupted worker posts nothing, so a cancel during the lookups drops the result.
        if (!Thread.currentThread().isInterrupted()) {
            handler.post(result);
        }
    }

    private List<InviteRecipient> toRecipients(ContactList contacts) {
        List<InviteRecipient> recipients = new ArrayList<InviteRecipient>(contacts.size());
        for (ContactInfo contact : contacts) {
            String phoneNumber = contact.getNumber();
            String userId = PhoneNumbers.toUserId(phoneNumber);
            recipients.add(new InviteRecipient(contact.getDisplayName(), userId, phoneNumber,
                    getInvitationType(context, userId)));
        }
        return recipients;
    }

    private static int getInvitationType(Context context, String userId) {
        try {
            ContactsManager2.ContactRecord record = ContactsManager2.getInstance(context).getContact(userId);
            // A missing record and a record that is not enabled both give INVITE_NEW_USER; a
            // lookup that throws is treated the same, so one bad number does not stop the whole
            // list.
            return record != null && record.isJibeEnabled ? INVITE_CHAT_USER : INVITE_NEW_USER;
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot tell whether " + userId + " can chat", e);
            return INVITE_NEW_USER;
        }
    }
}
