/*
 * Holds the IMS registration state that is shared between threads and sent across the binder. set,
 * the getters and writeToParcel synchronize on the instance, so a reader never sees a new state
 * paired with an old reason. The reason travels as its enum constant name and is rebuilt with
 * valueOf.
 */
package st.jibe.sdk.client.ims;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivavex.rcs.core.TerminationReason;

/**
 * The IMS registration state: an IMS event code (40050 and 40100 mean registered) and, when the
 * IMS module stopped or failed to start, the reason.
 */
public class ImsRegistrationState implements Parcelable {

    private int state;
    /**
     * Null after the public constructor, until set supplies one.
     */
    private TerminationReason reason;

    public ImsRegistrationState(int state) {
        this.state = state;
    }

    private ImsRegistrationState(Parcel in) {
        state = in.readInt();
        String reasonName = in.readString();
        // A null name means no reason. A name this side's TerminationReason does not know makes
        // valueOf throw IllegalArgumentException.
        reason = reasonName == null ? null : TerminationReason.valueOf(reasonName);
    }

    public synchronized void set(int state, TerminationReason reason) {
        this.state = state;
        this.reason = reason;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized TerminationReason getReason() {
        return reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: state, then the reason's name or null.
        dest.writeInt(state);
        dest.writeString(reason == null ? null : reason.name());
    }

    @Override
    public String toString() {
        return "State: " + state + ", reason: " + reason;
    }

    public static final Parcelable.Creator<ImsRegistrationState> CREATOR = new Parcelable.Creator<ImsRegistrationState>() {
        @Override
        public ImsRegistrationState createFromParcel(Parcel in) {
            return new ImsRegistrationState(in);
        }

        @Override
        public ImsRegistrationState[] newArray(int size) {
            return new ImsRegistrationState[size];
        }
    };
}
