/*
 * Holds a group chat's subject and members and travels as a Parcelable. Members go out with
 * writeTypedList and come back through UserInfo.CREATOR. They arrive as new UserInfo objects in
 * the same order, so identity-based lookups such as removeUser do not match objects from the
 * sending side.
 */
package st.jibe.sdk.client.group;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The subject and members of a group chat.
 */
public class GroupInfo implements Parcelable {

    private String subject;
    /**
     * Starts empty so addUser and getUserById work on a new object; setUsers stores the caller's
     * list itself, so changes on either side are shared.
     */
    private List<UserInfo> users = new ArrayList<UserInfo>();

    public GroupInfo() {
    }

    private GroupInfo(Parcel in) {
        subject = in.readString();
        in.readTypedList(users, UserInfo.CREATOR);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<UserInfo> getUsers() {
        return users;
    }

    public void setUsers(List<UserInfo> users) {
        this.users = users;
    }

    public void addUser(UserInfo user) {
        users.add(user);
    }

    public void removeUser(UserInfo user) {
        // UserInfo has no equals override, so only the very same object is removed; an
        // equal-looking copy stays.
        users.remove(user);
    }

    /**
     * @return the member with that user id, or null
     */
    public UserInfo getUserById(String userId) {
        for (UserInfo user : users) {
            // Members with a null id are skipped and a null argument never matches; when ids
            // repeat, the first member in list order wins.
            if (user.getUserId() != null && user.getUserId().equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * @return true if the group has no members
     */
    public boolean isEmpty() {
        return users.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subject);
        dest.writeTypedList(users);
    }

    @Override
    public String toString() {
        return "Subject: " + subject + ", users: " + users;
    }

    public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };
}
