/*
 * Orders UserInfo entries so that those whose connection state is 6 come before all others, and
 * each group is ordered by contact display name, ignoring case. As a raw Comparator, compare casts
 * both arguments and throws ClassCastException for anything that isn't a UserInfo.
 */
package st.jibe.sca.util.chat;

import java.util.Comparator;

import st.jibe.sca.util.contact.ContactInfo;
import st.jibe.sdk.client.group.UserInfo;

public final class ContactNameComparator implements Comparator {
    private static int compareByName(UserInfo lhs, UserInfo rhs) {
        // Both names are resolved on every call, before the state check, even when the states
        // alone decide the order.
        String lName = ContactInfo.fromUserId(
                lhs.getUserId()).getDisplayName();

        String rName = ContactInfo.fromUserId(
                rhs.getUserId()).getDisplayName();

        // participants in connection state 6 are sorted first
        if (lhs.getConnectionState() == 6) {
            if (rhs.getConnectionState() == 6)
                return lName.compareToIgnoreCase(rName);
            else
                return -1;
        } else if (rhs.getConnectionState() == 6)
            return 1;
        else
            return lName.compareToIgnoreCase(rName);
    }

    @Override
    public final int compare(Object object, Object object2) {
        return compareByName((UserInfo) object,
                (UserInfo) object2);
    }
}
