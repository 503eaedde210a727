/*
 * One group chat member as a plain mutable Parcelable, whose writeToParcel and private Parcel
 * constructor share one order: user id, display name, connection state, then the own-user flag as
 * 1 or 0.
 */
package st.jibe.sdk.client.group;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a group chat: the user id, a display name, the member's connection state in the
 * session and whether the member is this device's own user.
 */
public class UserInfo implements Parcelable {

    /**
     * No equals or hashCode override, so lists and GroupInfo.removeUser compare members by
     * identity.
     */
    private String userId;
    private String displayName;
    /**
     * Stored and parceled as given; this class gives its values no meaning.
     */
    private int connectionState;
    private boolean ownUser;

    /**
     * Leaves the strings null, the state 0 and the flag false until the setters run.
     */
    public UserInfo() {
    }

    private UserInfo(Parcel in) {
        userId = in.readString();
        displayName = in.readString();
        connectionState = in.readInt();
        // Any nonzero int reads as true.
        ownUser = in.readInt() != 0;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isOwnUser() {
        return ownUser;
    }

    public void setOwnUser(boolean ownUser) {
        this.ownUser = ownUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(displayName);
        dest.writeInt(connectionState);
        dest.writeInt(ownUser ? 1 : 0);
    }

    @Override
    public String toString() {
        return "User ID: " + userId + ", connection state: " + connectionState + ", own user: " + ownUser;
    }

    /**
     * GroupInfo's readTypedList uses this creator to rebuild each member.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
