package st.jibe.sca.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sdk.client.group.UserInfo;

/**
 * Chat contact helper class for holding a reference a chat contact. It primary
 * holds the contact ID from phone contacts, the user ID of the contact and the
 * contact selected phone number
 */
public class ChatContact implements Parcelable {

    /**
     * Sentinel for a chat contact that has no phone contact entry; a real contact ID is never
     * negative.
     */
    public static final int NO_CONTACT_ID = -1;

    // Chat contact fields
    private long contactId;
    private String userId;
    private String phoneNumber;

    /**
     * Get a chat contact from an intent extra
     * 
     * @param intent The intent to get the chat contact from
     * @param extra The intent extra to get the chat contact from
     * @return The chat contacts extracted from the intent
     */
    public static ChatContact[] fromIntent(Intent intent, String extra) {
        // A null intent throws here; an intent without extras passes null on, which yields an
        // empty array.
        return fromBundle(intent.getExtras(), extra);
    }

    /**
     * Get a chat contact from an bundle extra
     * 
     * @param bundle The bundle to get the chat contacts from
     * @param extra The bundle extra to get the chat contacts from
     * @return The chat contacts extracted from the bundle
     */
    public static ChatContact[] fromBundle(Bundle bundle, String extra) {
        // Stays null when the bundle is null, so the result is then an empty array rather than an
        // exception.
        Parcelable[] parcelables = null;
        if (bundle != null) {
            parcelables = bundle.getParcelableArray(extra);
        }
        return fromParcelables(parcelables);
    }

    /**
     * Get the chat contacts from a set of parcelables
     * 
     * @param parcelables The parcelables to create the chat contacts from
     * @return An array of chat contacts
     */
    public static ChatContact[] fromParcelables(Parcelable[] parcelables) {
        // A null input gives a zero-length array, never null, so callers can loop over it without
        // a check.
        ChatContact[] contacts;
        if (parcelables == null) {
            contacts = new ChatContact[0];
        } else {
            contacts = new ChatContact[parcelables.length];
            // System.arraycopy checks each element's type, so an element that is not a ChatContact
            // throws ArrayStoreException instead of being silently dropped.
            System.arraycopy(parcelables, 0, contacts, 0, parcelables.length);
        }
        return contacts;
    }

    /**
     * Get an array of chat contacts from provider contact infos
     * 
     * @param context The calling context; not used
     * @param users List of user info objects to create chat contacts from
     * @return The chat contacts for the provided user infos
     */
    public static ChatContact[] fromUserInfos(Context context, List<UserInfo> users) {
        // One entry per user and in the same order, so the result length always equals
        // users.size().
        ChatContact[] contacts = new ChatContact[users.size()];
        for (int i = 0; i < users.size(); ++i) {
            UserInfo user = users.get(i);
            String userId = user.getUserId();
            // Each user is looked up by user ID; the result is read without a null check.
            ContactInfo contactInfo = ContactInfo.fromUserId(userId);
            long contactId;
            String phoneNumber;
            contactId = contactInfo.getContactId();
            phoneNumber = contactInfo.getPhoneNumber();
            contacts[i] = new ChatContact(contactId, userId, phoneNumber);
        }
        return contacts;
    }

    /**
     * The output array is index-aligned with the input; a null contact element throws.
     */
    public static String[] getUserIds(ChatContact[] contacts) {
        String[] userIds = new String[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            userIds[i] = contacts[i].getUserId();
        }
        return userIds;
    }

    /**
     * Index-aligned with the input, like getUserIds; entries may be null where a contact has no
     * number.
     */
    public static String[] getPhoneNumbers(ChatContact[] contacts) {
        String[] phoneNumbers = new String[contacts.length];
        for (int i = 0; i < contacts.length; i++) {
            phoneNumbers[i] = contacts[i].getPhoneNumber();
        }
        return phoneNumbers;
    }

    /**
     * Checks if the contact ID is in the list
     * 
     * @param list The list to check
     * @param contactId The contact id to validate
     * @return true if the contact is in the list
     */
    public static boolean containsContact(List<ChatContact> list, long contactId) {
        // Matches on contact ID alone, so contacts with the same ID but different user IDs count
        // as present.
        for (ChatContact contact : list) {
            if (contact.getContactId() == contactId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the contact is in the list
     * 
     * @param list The list to check
     * @param chatContact The chat contact to validate
     * @return true if the contact is in the list
     */
    public static boolean containsContact(List<ChatContact> list, ChatContact chatContact) {
        for (ChatContact contact : list) {
            // Uses equals, which compares contact ID and user ID but ignores the phone number.
            if (contact.equals(chatContact)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks if the chat contact is in the list
     * 
     * @param contacts The contacts list to check
     * @param chatContact The chat contact to validate
     * @return true if the contact is in the list
     */
    public static boolean containsContact(ChatContact[] contacts, ChatContact chatContact) {
        boolean exists = false;
        for (ChatContact contact : contacts) {
            // Stops at the first match; a null element in the array throws.
            if (contact.equals(chatContact)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Gets the index of the contact in the list
     * 
     * @param list The list to check
     * @param contactId The contact id to validate
     * @return The contact index or -1 if not found
     */
    public static int getContactIndex(List<ChatContact> list, long contactId) {
        // Returns the first match only; later duplicates with the same contact ID are never
        // reported.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getContactId() == contactId) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Gets the index of the contact in the list
     * 
     * @param contacts The list to check
     * @param contactId The contact id to validate
     * @return The contact index or -1 if not found
     */
    public static int getContactIndex(ChatContact[] contacts, long contactId) {
        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i].getContactId() == contactId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Create a chat contact with generated user ID
     * 
     * @param contactId The contact ID of the chat contact
     * @param phoneNumber The phone number to create a user ID from
     * @return The chat contact
     */
    public static ChatContact createWithGeneratedUserId(long contactId, String phoneNumber) {
        // The user ID is derived from the phone number, so two calls with the same number give
        // equal user IDs.
        String userId = PhoneNumbers.toUserId(phoneNumber);
        return new ChatContact(contactId, userId, phoneNumber);
    }

    /**
     * Constructor with contact ID, user ID and phone number
     * 
     * @param contactId The associated phone contact ID
     * @param userId The RCS user ID
     * @param phoneNumber The phone number of the contact
     */
    public ChatContact(long contactId, String userId, String phoneNumber) {
        this.userId = userId;
        this.contactId = contactId;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Private constructor from a parcel
     * 
     * @param in The parcel to construct the chat contact from
     */
    private ChatContact(Parcel in) {
        // Fields are read back in the exact order writeToParcel wrote them.
        readFromParcel(in);
    }


    /**
     * Get the contact ID
     * 
     * @return The contact ID
     */
    public long getContactId() {
        return contactId;
    }

    /**
     * Get the RCS user ID for the contact
     * 
     * @return The RCS user ID for the contact
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Get the phone number of the contact
     * 
     * @return The phone number of the contact
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (long, then two strings) must match readFromParcel, or fields are read
        // as the wrong type.
        dest.writeLong(contactId);
        dest.writeString(userId);
        dest.writeString(phoneNumber);
    }

    private void readFromParcel(Parcel in) {
        contactId = in.readLong();
        userId = in.readString();
        phoneNumber = in.readString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit ID into 32 bits the same way Long.hashCode does; the phone number is
        // left out to stay consistent with equals.
        result = prime * result + (int) (contactId ^ (contactId >>> 32));
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChatContact other = (ChatContact) obj;
        if (contactId != other.contactId)
            return false;
        // TextUtils.equals treats two null user IDs as equal, so contacts without a user ID match
        // on contact ID alone.
        return TextUtils.equals(userId, other.userId);
    }

    public static final Parcelable.Creator<ChatContact> CREATOR =
            new Parcelable.Creator<ChatContact>() {

                @Override
                public ChatContact createFromParcel(Parcel source) {
                    return new ChatContact(source);
                }

                @Override
                public ChatContact[] newArray(int size) {
                    return new ChatContact[size];
                }
            };

    public static String getContactIdsString(List<ChatContact> selectedContacts,
                                             String delimiter) {
        // Each ID is followed by the delimiter, and the trailing one is cut off below. For
        // example, IDs 3 and 7 with "," build "3,7," and return "3,7".
        StringBuffer ids = new StringBuffer();
        for (ChatContact c : selectedContacts) {
            ids.append(c.getContactId());
            ids.append(delimiter);
        }
        // An empty list makes the end index negative, which throws; callers must pass at least one
        // contact.
        return ids.substring(0, ids.length() - delimiter.length());
    }
}
