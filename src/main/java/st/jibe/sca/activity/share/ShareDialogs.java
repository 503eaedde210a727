/*
 * Builds the dialogs of the share flow. One group is list choosers that offer capture, gallery,
 * contact, location and file sources; the other group is size dialogs that decide whether an image
 * or video is sent original or reduced. The choosers collect ListItems, turn them into a titled
 * item dialog and attach a manager listener. showSizeReductionDialog reads a FileSizeResult and
 * either answers its ReductionCallback at once or shows one of three dialogs, whose buttons are
 * translated back into onReduce, onKeepOriginal or onCancelled. The size choice is kept in
 * UserPreferences between the radio list and the buttons.
 */
package st.jibe.sca.activity.share;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.service.InCallService.ManagerUiDialogListener;
import st.jibe.sca.share.MediaType;
import st.jibe.sca.sharing.FileSizeUtils.FileSizeResult;
import st.jibe.sca.sharing.FileSizeUtils.SelectedFileSize;
import st.jibe.sca.util.DialogFactory;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.views.DialogBuilder.ListDialog;
import st.jibe.sca.views.DialogBuilder.ListItem;
import st.jibe.sdk.client.utils.DataVolume;

public class ShareDialogs {

    private static final String TAG = ShareDialogs.class.getCanonicalName();

    /**
     * Reports the size picked in a dialog, or that the dialog was dismissed without a pick.
     */
    public interface SizeChoiceCallback {
        void onSizeSelected(SelectedFileSize result);

        void onCancelled();
    }

    /**
     * Reports that an information-only dialog was closed, whether by its button or by cancel.
     */
    public interface AcknowledgeCallback {
        void onAcknowledged();
    }

    /**
     * The outcome of showSizeReductionDialog, given either when a shown dialog is answered or at
     * once when no dialog is needed.
     */
    public interface ReductionCallback {
        void onReduce();

        void onKeepOriginal();

        void onCancelled();
    }

    /**
     * The item ids 0 and 1 are the which values the click handler receives. The camera item's flag
     * comes from enableCamera, while the gallery item always gets true.
     */
    public static Dialog createImageShareDialog(Context context, OnClickListener actionHandler, OnCancelListener cancelListener, boolean enableCamera, String displayName) {
        final List<ListItem> items = new ArrayList<ListItem>();
        items.add(new ListItem(0, context.getString(R.string.share_dialog_image_capture), R.drawable.ic_dialog_image_capture_selector, enableCamera));
        items.add(new ListItem(1, context.getString(R.string.share_dialog_image_gallery), R.drawable.ic_dialog_image_gallery, true));
        return buildShareDialog(context, actionHandler, cancelListener, items, displayName);
    }

    /**
     * Seven items with ids 0 to 6 in display order; only the audio capture item depends on a flag.
     */
    public static ListDialog createMediaShareDialog(Context context, OnClickListener actionHandler, OnCancelListener cancelListener, boolean enableAudio, String displayName) {
        final List<ListItem> items = new ArrayList<ListItem>();
        items.add(new ListItem(0, context.getString(R.string.share_dialog_image_capture), R.drawable.ic_dialog_image_capture_selector, true));
        items.add(new ListItem(1, context.getString(R.string.share_dialog_image_gallery), R.drawable.ic_dialog_image_gallery, true));
        items.add(new ListItem(2, context.getString(R.string.share_dialog_video_capture), R.drawable.ic_dialog_video_capture_selector, true));
        items.add(new ListItem(3, context.getString(R.string.share_dialog_video_gallery), R.drawable.ic_dialog_video_gallery, true));
        items.add(new ListItem(4, context.getString(R.string.share_dialog_audio_capture), R.drawable.ic_dialog_audio_capture_selector, enableAudio));
        items.add(new ListItem(5, context.getString(R.string.share_dialog_contact), R.drawable.ic_dialog_contact_selector, true));
        items.add(new ListItem(6, context.getString(R.string.share_dialog_location), R.drawable.ic_dialog_location_share_selector, true));
        return buildShareDialog(context, actionHandler, cancelListener, items, displayName);
    }

    /**
     * Matches the media dialog but uses selector icons for the gallery items and adds a file item,
     * id 7, which is always passed false.
     */
    public static ListDialog createFullShareDialog(Context context, OnClickListener actionHandler, OnCancelListener cancelListener, boolean enableAudio, String displayName) {
        final List<ListItem> items = new ArrayList<ListItem>();
        items.add(new ListItem(0, context.getString(R.string.share_dialog_image_capture), R.drawable.ic_dialog_image_capture_selector, true));
        items.add(new ListItem(1, context.getString(R.string.share_dialog_image_gallery), R.drawable.ic_dialog_image_gallery_selector, true));
        items.add(new ListItem(2, context.getString(R.string.share_dialog_video_capture), R.drawable.ic_dialog_video_capture_selector, true));
        items.add(new ListItem(3, context.getString(R.string.share_dialog_video_gallery), R.drawable.ic_dialog_video_gallery_selector, true));
        items.add(new ListItem(4, context.getString(R.string.share_dialog_audio_capture), R.drawable.ic_dialog_audio_capture_selector, enableAudio));
        items.add(new ListItem(5, context.getString(R.string.share_dialog_contact), R.drawable.ic_dialog_contact_selector, true));
        items.add(new ListItem(6, context.getString(R.string.share_dialog_location), R.drawable.ic_dialog_location_share_selector, true));
        items.add(new ListItem(7, context.getString(R.string.share_dialog_file), R.drawable.ic_dialog_file_selector, false));
        return buildShareDialog(context, actionHandler, cancelListener, items, displayName);
    }

    private static ListDialog buildShareDialog(Context context, OnClickListener actionHandler, OnCancelListener cancelListener, List<ListItem> items, String displayName) {
        // toArray fills the pre-sized array, because the dialog factory takes an array rather than
        // a list.
        ListItem[] itemsArray = new ListItem[items.size()];
        itemsArray = items.toArray(itemsArray);
        // The display name is formatted into the title string resource.
        String title = context.getString(R.string.share_dialog_title, displayName);
        final ListDialog dialog = DialogFactory.createItemDialog(context, title, itemsArray, actionHandler, cancelListener);
        // The caller's cancel listener goes both to the factory and, when non-null, to the
        // ManagerUiDialogListener built here.
        attachCancelListener(context, cancelListener, dialog);
        return dialog;
    }

    private static void attachCancelListener(Context context, OnCancelListener receivedListener, Dialog shareDialog) {
        // Constructed with the dialog it belongs to; the caller's listener is handed on only when
        // one was given.
        ManagerUiDialogListener cancelListener = new ManagerUiDialogListener(context, shareDialog);
        if (receivedListener != null) {
            cancelListener.setCancelListener(receivedListener);
        }
    }

    public static void showSizeReductionDialog(Context context, FileSizeResult result, final MediaType type, final ReductionCallback callback) {
        // Without the details flag no dialog is shown. ORIGINAL keeps the original, and every
        // other value reduces, NONE and BOTH included, because default falls through into REDUCED.
        if (!result.hasDetailsFlag()) {
            switch (result.allowedSize) {
                default:
                case REDUCED: {
                    callback.onReduce();
                    break;
                }
                case ORIGINAL: {
                    callback.onKeepOriginal();
                    break;
                }
            }
        } else {
            // With details, REDUCED and ORIGINAL show a confirm dialog that differs only in its
            // button label. NONE shows an acknowledge-only notice, and BOTH shows a choice.
            switch (result.allowedSize) {
                case REDUCED: {
                    // The confirm dialog reports REDUCED from its positive button; that value is
                    // ignored here, and the press is mapped to onReduce.
                    buildReductionDialog(context, result, R.string.reduce, new SizeChoiceCallback() {
                        @Override
                        public void onSizeSelected(SelectedFileSize result) {
                            callback.onReduce();
                        }

                        @Override
                        public void onCancelled() {
                            callback.onCancelled();
                        }
                    }).show();
                    break;
                }
                case ORIGINAL: {
                    // The same confirm dialog with a Continue label; its positive button still
                    // reports REDUCED, but here it is mapped to onKeepOriginal.
                    buildReductionDialog(context, result, R.string.continue_txt, new SizeChoiceCallback() {
                        @Override
                        public void onSizeSelected(SelectedFileSize result) {
                            callback.onKeepOriginal();
                        }

                        @Override
                        public void onCancelled() {
                            callback.onCancelled();
                        }
                    }).show();
                    break;
                }
                case NONE: {
                    // No size is allowed in this case, so closing the notice in any way ends as
                    // onCancelled.
                    buildNoReductionDialog(context, result, new AcknowledgeCallback() {
                        @Override
                        public void onAcknowledged() {
                            callback.onCancelled();
                        }
                    }).show();
                    break;
                }
                case BOTH: {
                    // The reported size is the one the radio list stored in UserPreferences;
                    // default sends any unexpected value to keep-original.
                    buildSizeChoiceDialog(context, result, new SizeChoiceCallback() {
                        @Override
                        public void onSizeSelected(SelectedFileSize result) {
                            switch (result) {
                                default:
                                case ORIGINAL: {
                                    callback.onKeepOriginal();
                                    break;
                                }
                                case REDUCED: {
                                    callback.onReduce();
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onCancelled() {
                            callback.onCancelled();
                        }
                    }, type).show();
                    break;
                }
            }
        }
    }

    /**
     * The positive button reports REDUCED, while the negative button and a back or outside cancel
     * report onCancelled. The caller decides what REDUCED means.
     */
    private static Dialog buildReductionDialog(final Context context, FileSizeResult result,
                                               final int positiveTextRes, final SizeChoiceCallback callback) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    callback.onSizeSelected(SelectedFileSize.REDUCED);
                } else {
                    callback.onCancelled();
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onCancelled();
            }
        };

        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
        Builder builder = new Builder(themeWrapper)
                .setTitle(result.title)
                .setMessage(result.message)
                .setNegativeButton(context.getString(R.string.cancel), clickListener)
                .setPositiveButton(context.getString(positiveTextRes), clickListener)
                .setOnCancelListener(cancelListener);
        // The attention icon marks results that need confirmation.
        if (result.isConfirmRequired()) {
            builder.setIcon(R.drawable.ic_dialog_attention);
        }
        return builder.create();
    }

    /**
     * Both OK and cancel end in onAcknowledged, so the caller sees one outcome however the notice
     * closes.
     */
    private static Dialog buildNoReductionDialog(final Context context, FileSizeResult result, final AcknowledgeCallback callback) {
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onAcknowledged();
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onAcknowledged();
            }
        };

        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
        Builder builder = new Builder(themeWrapper)
                .setTitle(result.title)
                .setMessage(result.message)
                .setIcon(R.drawable.ic_dialog_attention)
                .setPositiveButton(context.getString(R.string.ok), clickListener)
                .setOnCancelListener(cancelListener);
        if (result.isConfirmRequired()) {
            builder.setIcon(R.drawable.ic_dialog_attention);
        }
        return builder.create();
    }

    private static Dialog buildSizeChoiceDialog(final Context context, FileSizeResult result, final SizeChoiceCallback callback, final MediaType type) {
        String title = result.title;
        // labels[0] is the original size and labels[1] the reduced one. Indexes are turned into
        // SelectedFileSize by ordinal, so this order must match the enum's declaration order.
        String[] labels = buildReductionLabels(context, result.originalSize, result.reducedSize);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons report the stored selection. Always, the negative button, first
                // asks UserPreferences to dismiss the resizing prompt for that media type.
                switch (type) {
                    case IMAGE: {
                        if (which == AlertDialog.BUTTON_NEGATIVE) {
                            UserPreferences.dismissImageResizingPrompt();
                        }
                        callback.onSizeSelected(UserPreferences.getSelectedImageSize());
                        break;
                    }
                    case VIDEO: {
                        if (which == AlertDialog.BUTTON_NEGATIVE) {
                            UserPreferences.dismissVideoResizingPrompt();
                        }
                        callback.onSizeSelected(UserPreferences.getSelectedVideoSize());
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Size reduction not supported for " + type);
                }
            }
        };
        DialogInterface.OnClickListener singleChoiceListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only stores the choice; nothing is reported until a button is pressed. For
                // example, index 1 stores SelectedFileSize.values()[1].
                SelectedFileSize selected = SelectedFileSize.values()[which];
                switch (type) {
                    case IMAGE:
                        UserPreferences.setSelectedImageSize(selected);
                        break;
                    case VIDEO:
                        UserPreferences.setSelectedVideoSize(selected);
                        break;
                    default:
                        throw new IllegalArgumentException("Size reduction not supported for " + type);
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The dialog is dismissed explicitly before the cancel is reported.
                DialogHelper.dismissSafely(dialog);
                callback.onCancelled();
            }
        };

        // Resets the stored choice to ORIGINAL so it matches the item preselected below, which
        // means a button press without touching the list reports ORIGINAL. Types other than IMAGE
        // and VIDEO throw here, before any dialog is built.
        switch (type) {
            case IMAGE:
                UserPreferences.setSelectedImageSize(SelectedFileSize.ORIGINAL);
                break;
            case VIDEO:
                UserPreferences.setSelectedVideoSize(SelectedFileSize.ORIGINAL);
                break;
            default:
                throw new IllegalArgumentException("Size reduction not supported for " + type);
        }

        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, R.style.AlertDialogTheme);
        // Just once is the positive button and Always the negative one; the preselected radio item
        // is ORIGINAL's ordinal.
        Builder builder = new Builder(themeWrapper)
                .setTitle(title)
                .setPositiveButton(context.getString(R.string.select_just_once), clickListener)
                .setNegativeButton(context.getString(R.string.select_always), clickListener)
                .setSingleChoiceItems(labels, SelectedFileSize.ORIGINAL.ordinal(), singleChoiceListener)
                .setOnCancelListener(cancelListener);
        if (result.isConfirmRequired()) {
            builder.setIcon(R.drawable.ic_dialog_attention);
        }
        return builder.create();
    }

    /**
     * Each label shows its size only when both sizes are positive. Otherwise, for example when
     * originalSize is 0, the generic multiple-file strings are used for both labels.
     */
    private static String[] buildReductionLabels(Context context, long originalSize, long reducedSize) {
        String reducedText = null;
        String originalText = null;
        if (originalSize > 0 && reducedSize > 0) {
            // DataVolume turns the byte count into display text for the label.
            reducedText = context.getString(R.string.image_reduced, new DataVolume(reducedSize).toString());
            originalText = context.getString(R.string.image_original, new DataVolume(originalSize).toString());
        } else {
            reducedText = context.getString(R.string.image_reduced_multiple);
            originalText = context.getString(R.string.image_original_multiple);
        }
        return new String[] { originalText, reducedText };
    }
}
