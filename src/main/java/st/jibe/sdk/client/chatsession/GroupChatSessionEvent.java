/*
 * Carries a group chat session event that also names a user, and moves it across a Parcel. The
 * parent's fields are written first and the user after them, so readFromParcel reads in that same
 * order. Constructors that take a UserInfo pass its user ID to the parent, or null when the user
 * is null.
 */
package st.jibe.sdk.client.chatsession;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import st.jibe.sdk.client.group.UserInfo;

@SuppressLint("ParcelCreator")
public class GroupChatSessionEvent extends ChatSessionEvent implements
		Parcelable {

	private UserInfo user;

	public GroupChatSessionEvent(int type, long sessionId) {
		super(type, sessionId, 0);
	}

	public GroupChatSessionEvent(int type, long sessionId, long sessionHandle) {
		super(type, sessionId, sessionHandle, null);
	}

	public GroupChatSessionEvent(int type, long sessionId, UserInfo user) {
		this(type, sessionId, 0, user);
	}

	public GroupChatSessionEvent(int type, long sessionId, long sessionHandle,
			UserInfo user) {
		super(type, sessionId, sessionHandle, user != null ? user.getUserId()
				: null);
		this.user = user;
	}

	public GroupChatSessionEvent(Parcel in) {
		super(in);
	}

	public UserInfo getUser() {
		return user;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		writeUser(out);
	}

	/**
	 * Writes the runtime class name, so a subclass instance records its own type; final keeps
	 * subclasses from changing that.
	 */
	@Override
	protected final void writeClassName(Parcel out) {
		out.writeString(getClass().getName());
	}

	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		readUser(in);
	}

	private void writeUser(Parcel out) {
		out.writeParcelable(user, 0);
	}

	private void readUser(Parcel in) {
		// This class's loader is used so readParcelable can find the UserInfo class when
		// rebuilding it.
		ClassLoader loader = getClass().getClassLoader();
		user = in.readParcelable(loader);
	}

}
