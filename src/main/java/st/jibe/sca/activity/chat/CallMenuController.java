package st.jibe.sca.activity.chat;

import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import java.lang.ref.WeakReference;

import st.jibe.sca.R;

/**
 * Manages Call menu items based on parameterized state.
 *
 */
public final class CallMenuController {
    private MenuItem videoCallItem;
    private MenuItem voiceCallItem;
    private MenuItem freeCallItem;
    private MenuItem standardCallItem;

    private boolean isMenuBound;
    private Handler updateHandler;
    /**
     * -1 has every bit set, so all flags and type flags read as set until they are cleared
     * explicitly.
     */
    private int callFlags = -1;

    /**
     * Default constructor
     */
    public CallMenuController() {
        // The handler holds this controller weakly, so pending updates do not keep it alive.
        updateHandler = new UpdateHandler(this);
    }

    /**
     * Bind UI menu items
     * @param menu Menu to bind
     */
    public void bindMenuItems(Menu menu) {
        videoCallItem = menu.findItem(R.id.menu_conversation_video_call);
        voiceCallItem = menu.findItem(R.id.menu_conversation_voice_call);
        freeCallItem = menu.findItem(R.id.menu_conversation_free_call);
        standardCallItem = menu.findItem(R.id.menu_conversation_standard_call);

        isMenuBound = true;
        // Applies any flags set before binding; updates are ignored until the menu is bound.
        updateMenuVisibility();
    }

    /* Trigger UpdateHandler to visibility update */
    private void scheduleUpdate() {
        // Drops any queued update so that bursts of flag changes cause a single refresh.
        updateHandler.removeMessages(1);
        updateHandler.sendEmptyMessage(1);
    }

    /**
     * Updates menu based on call flags.
     */
    public void updateMenuVisibility() {
        if (!isMenuBound) return;

        videoCallItem.setVisible(isFlagSet(CallMenuConstraint.VIDEO));

        final boolean voiceCallEnabled = isFlagSet(CallMenuConstraint.VOICE);
        final boolean standardCallEnabled = isFlagSet(CallMenuConstraint.STANDARD);
        // The voice entry appears when either free or standard calling is allowed; the two
        // sub-items follow their own flags.
        voiceCallItem.setVisible(voiceCallEnabled || standardCallEnabled);
        freeCallItem.setVisible(voiceCallEnabled);
        standardCallItem.setVisible(standardCallEnabled);

        videoCallItem.setEnabled(isTypeSet(CallMenuConstraint.VIDEO));
        freeCallItem.setEnabled(isTypeSet(CallMenuConstraint.VOICE));
        standardCallItem.setEnabled(isTypeSet(CallMenuConstraint.STANDARD));

        // The voice entry always stays enabled, because it only groups the free and standard
        // sub-items.
        voiceCallItem.setEnabled(true);

    }

    /**
     * Sets the call flag
     * @param flag Call flag to set
     * @param isEnabled Sets (true) or clears (false) the flag
     */
    public void setCallFlag(int flag, boolean isEnabled) {
        applyFlag(flag, isEnabled);
    }

    /**
     * Sets the call type flag
     * @param type Call type flag to set
     * @param isEnabled Sets (true) or clears (false) the type flag
     */
    public void setTypeFlag(int type, boolean isEnabled) {
        // Type flags sit above the call flags. For example, VOICE (0x2) shifted by 4 gives 0x20.
        applyFlag(type << CallMenuConstraint.CALL_TYPE_OFFSET, isEnabled);
    }

    /**
     * Checks if the given flag is set
     * @param flag Call flag to check
     * @return true if set, false otherwise
     */
    private boolean isFlagSet(int flag) {
        return hasFlag(flag);
    }

    /**
     * Checks if the given type flag is set
     * @param type Type flag to check
     * @return true if set, false otherwise
     */
    private boolean isTypeSet(int type) {
        return hasFlag(type << CallMenuConstraint.CALL_TYPE_OFFSET);
    }

    /**
     * Set or clear a flag
     * @param flag Flag to modify
     * @param isSet true if set, false otherwise
     */
    private void applyFlag(int flag, boolean isSet) {
        // Updates only the given bits. Every change schedules a refresh through the handler.
        callFlags = isSet  ? callFlags | flag : callFlags & ~flag;
        scheduleUpdate();
    }

    /**
     * Check if the given flag is set
     * @param flag Flag to check
     * @return true if set, false otherwise
     */
    private boolean hasFlag(int flag) {
        // Tests with > 0. Because the flags in use are small positive values, the sign bit is
        // never tested.
        return (callFlags & flag) > 0;
    }

    private static final class CallMenuConstraint {

        private static final int VIDEO = 0x1;
        private static final int VOICE = 0x2;
        private static final int STANDARD = 0x4;
        /**
         * Call flags use bits 0 to 2 and type flags start at bit 4, so the two sets never overlap.
         */
        private static final int CALL_TYPE_OFFSET = 4;

        private CallMenuConstraint() {}
    }

    static final class UpdateHandler extends Handler {
        private final WeakReference<CallMenuController> owner;

        UpdateHandler(CallMenuController owner) {
            this.owner = new WeakReference<CallMenuController>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            CallMenuController owner = this.owner.get();
            // Does nothing once the controller has been garbage collected.
            if (owner != null)
                owner.updateMenuVisibility();
        }
    }
}
