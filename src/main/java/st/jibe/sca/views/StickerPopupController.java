/*
 * Runs the sticker popup. showIcons prepares the icon controller, hides the backspace button, asks
 * the sticker catalog manager to refresh if stale, and shows the popup. hide notifies the dismiss
 * listener and dismisses the panel. Selections and long presses go to the StickerListener through
 * StickerIconsController.
 */
package st.jibe.sca.views;

import android.view.View;

import st.jibe.sca.icons.EmojiPanelBase;
import st.jibe.sca.icons.stickers.StickerCatalogManager;
import st.jibe.sca.icons.StickerIconsController;
import st.jibe.sdk.client.chatsession.message.Sticker;

public final class StickerPopupController extends PopupController {

    public interface StickerListener {
        void onStickerSelected(Sticker sticker);

        void onStickerLongPressed(Sticker sticker);
    }

    private final StickerListener listener;

    public StickerPopupController(View anchorView, View contentView, InputProvider editText,
                                  int mode, BackspaceListener backspaceListener, DismissListener dismissListener, ShownListener shownListener,
                                  StickerListener stickerListener) {
        super(anchorView, contentView, editText, mode, backspaceListener, dismissListener, shownListener);
        this.listener = stickerListener;
    }

    @Override
    public void showIcons() {
        super.showIcons();
        // Backspace does nothing useful in the sticker panel, so its button is hidden.
        setBackspaceVisible(false);
        // Requests a catalog refresh only when the manager finds the catalog stale, each time the
        // panel opens.
        StickerCatalogManager.getInstance().updateIfStale();
        show();
    }

    @Override
    public void hide() {
        super.hide();
        // The base hide only notifies the listener; this also restores the padding and closes the
        // window.
        dismissPanel();
    }

    @Override
    protected EmojiPanelBase createIconsController(View container) {
        return new StickerIconsController(container, listener);
    }
}
