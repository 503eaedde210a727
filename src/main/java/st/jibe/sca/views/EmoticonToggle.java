/*
 * Runs the emoticon popup from a toggle button. Checking the button shows the popup; unchecking it
 * dismisses the panel, returns focus to the edit text and brings the keyboard back if it was
 * closed. When the popup window is dismissed for any other reason, hide() unchecks the button,
 * which sends the same path through the checked-change listener. The superclass gets no dismiss
 * listener, and each toggle change is reported to the IconListener.
 */
package st.jibe.sca.views;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import st.jibe.sca.icons.EmojiPanelBase;
import st.jibe.sca.icons.Emoticon;
import st.jibe.sca.icons.EmoticonPanel;

/**
 * Emoticon popup controller that is shown and hidden through a {@link ToggleButton}.
 */
public final class EmoticonToggle extends PopupController {

    private final ToggleButton toggleButton;
    private final IconListener listener;

    public EmoticonToggle(View anchorView, View contentView, ToggleButton toggleButton,
                                   InputProvider editText, int mode, BackspaceListener backspaceListener, ShownListener shownListener, IconListener iconListener) {
        super(anchorView, contentView, editText, mode, backspaceListener, null, shownListener);
        this.toggleButton = toggleButton;
        this.listener = iconListener;
    }

    @Override
    public void createPopup() {
        // The superclass must build the popup window first, because the listeners below show and
        // dismiss it.
        super.createPopup();
        // CompoundButton toggles its checked state before calling this click listener, so
        // isChecked() already gives the new state here, and onCheckedChanged has already run.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // unchecked: return the focus to the edit text and bring up the keyboard
                if (!toggleButton.isChecked()) {
                    inputProvider.getEditText().requestFocus();
                    if (!isKeyboardOpen()) {
                        showKeyboard();
                    }
                }
            }
        });
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reported before showing or dismissing, for both states.
                listener.onToggled(isChecked);
                if (isChecked) {
                    show();
                } else {
                    dismissPanel();
                }
            }
        });
    }

    @Override
    public void hide() {
        super.hide();
        toggleButton.setChecked(false);
    }

    @Override
    public void showIcons() {
        setBackspaceVisible(true);
    }

    @Override
    protected EmojiPanelBase createIconsController(View container) {
        // The same IconListener receives both the toggle changes and the picked emoticons.
        return new EmoticonPanel(container, listener);
    }

    public static interface IconListener {
        void onToggled(boolean isChecked);

        void onIconPicked(Emoticon emoticon);
    }
}
