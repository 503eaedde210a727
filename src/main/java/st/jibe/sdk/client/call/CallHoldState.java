/*
 * Lists call hold states with fixed integer codes and converts a code back to its state.
 */
package st.jibe.sdk.client.call;

public enum CallHoldState {
    UNKNOWN(0),
    HOLDING(1),
    HOLD(2),
    RESUMING(3),
    CONNECTED(4);

    private int mValue;
    public final int getValue() { return mValue; }

    CallHoldState(int value) {
        mValue = value;
    }

    /**
     * Scans all constants in order; an unknown code such as 5 returns null.
     */
    public static CallHoldState fromValue(int value) {

        CallHoldState[] data = CallHoldState.values();

        for (int i = 0; i < data.length; i++) {
            if (data[i].getValue() == value) {
                return data[i];
            }
        }

        return null;
    }
}
