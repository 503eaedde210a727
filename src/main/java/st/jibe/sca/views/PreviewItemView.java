/*
 * Builds one row of a chat message composer: a preview image, an optional play overlay, a text
 * field and a separator, all taken from an inflated layout. The media type passed to setupLayout
 * decides which of these are shown, and an opaque Parcelable payload travels with the row until
 * createItemData packs type, text and payload into a PreviewItemData that can be parcelled. When
 * the row is attached or detached, it adjusts its own and its siblings' separators so the first
 * row in the parent shows none. Signature handling fills an empty field with a newline plus the
 * user's signature, and leaves that text out when the row's data is created.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.UserPreferences;
import st.jibe.sca.share.MediaType;

public class PreviewItemView extends RelativeLayout {
    private ImageView preview;
    private ChatEditText inputField;
    private View separator;
    private View playOverlay;
    private MediaType type;
    /**
     * Opaque payload for the row; it is passed unchanged into PreviewItemData by createItemData.
     */
    private Parcelable data;
    /**
     * True only after setPreviewBitmap received a non-null bitmap, which tells recycleBitmap that
     * the shown drawable wraps a bitmap it may recycle.
     */
    private boolean hasPreviewBitmap;

    public PreviewItemView(Context context) {
        // Constructors without a type start as a plain text row.
        this(context, MediaType.TEXT);
    }

    public PreviewItemView(Context context, AttributeSet attrs) {
        this(context, attrs, MediaType.TEXT);
    }

    public PreviewItemView(Context context, MediaType type) {
        super(context);
        init(type);
    }

    public PreviewItemView(Context context, AttributeSet attrs, MediaType type) {
        super(context, attrs);
        init(type);
    }

    /**
     * Inflation must come first because setupLayout dereferences the child views that inflateViews
     * looks up.
     */
    private void init(MediaType type) {
        inflateViews();
        setupLayout(type);
    }

    /** Moves the cursor to the start of the text, ahead of the inserted signature. */
    private static final class SelectionResetTask implements Runnable {
        /**
         * Held weakly so the delayed task does not keep the text field reachable after the row is
         * gone.
         */
        private final WeakReference<ChatEditText> textRef;
        /**
         * Always 0 through the package-visible constructor, which puts the cursor ahead of the
         * signature's leading newline.
         */
        private final int selection;

        SelectionResetTask(ChatEditText textEditor) {
            this(textEditor, 0);
        }

        private SelectionResetTask(ChatEditText textEditor, int selection) {
            this.textRef = new WeakReference<ChatEditText>(textEditor);
            this.selection = selection;
        }

        @Override
        public final void run() {
            final ChatEditText textEditor = this.textRef.get();
            if (textEditor != null) {
                textEditor.setSelection(this.selection);
            }
        }
    }
    
    /**
     * Immutable snapshot of a row that is written to a Parcel in the order type ordinal, text,
     * payload, and read back in the same order.
     */
    public static class PreviewItemData implements Parcelable {

        public static final Parcelable.Creator<PreviewItemData> CREATOR = new Parcelable.Creator<PreviewItemData>() {

            @Override
            public final PreviewItemData createFromParcel(Parcel in) {
                return new PreviewItemData(in);
            }

            @Override
            public final PreviewItemData[] newArray(int size) {
                return new PreviewItemData[size];
            }
        };

        public final MediaType type;
        public final String text;
        public final Parcelable data;

        public PreviewItemData(MediaType type, String text, Parcelable data) {
            this.type = type;
            this.text = text;
            this.data = data;
        }

        /**
         * Returns whatever list the intent holds under the key; Intent returns null when the key
         * is absent.
         */
        public static List<PreviewItemData> fromIntent(Intent intent, String key) {
            return intent.getParcelableArrayListExtra(key);
        }

        public PreviewItemData(Parcel in) {
            // The type is restored by its ordinal, so the MediaType constants must keep the same
            // order on both the writing and the reading side.
            this.type = MediaType.values()[in.readInt()];
            this.text = in.readString();
            // Uses this class's loader to resolve the payload's concrete Parcelable class.
            this.data = in.readParcelable(getClass().getClassLoader());
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Hashes the same three fields that equals compares, so equal objects always produce
            // equal hash codes.
            result = 31 * result + (this.data == null ? 0 : this.data.hashCode());
            result = 31 * result + (this.text == null ? 0 : this.text.hashCode());
            result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (this == obj) {
                result = true;
            } else if (obj == null) {
                result = false;
            } else if (getClass() != obj.getClass()) {
                result = false;
            } else {
                final PreviewItemData other = (PreviewItemData) obj;
                if (this.data == null) {
                    if (other.data != null) {
                        return false;
                    }
                } else if (!this.data.equals(other.data)) {
                    return false;
                }

                if (this.text == null) {
                    if (other.text != null) {
                        return false;
                    }
                } else if (!this.text.equals(other.text)) {
                    return false;
                }

                // Enum constants are singletons, so comparing them by identity is enough.
                if (this.type != other.type) {
                    result = false;
                } else {
                    result = true;
                }
            }

            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The type must not be null here, because its ordinal is written; the write order must
            // match the Parcel constructor.
            dest.writeInt(this.type.ordinal());
            dest.writeString(this.text);
            dest.writeParcelable(this.data, 0);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("type: ");
            sb.append(this.type);
            sb.append(";\n");
            sb.append("text: ");
            sb.append(this.text);
            sb.append(";\n");
            sb.append("data: ");
            sb.append(this.data == null ? null : this.data.toString());
            return sb.toString();
        }
    }

    /**
     * Only a bitmap handed in through setPreviewBitmap is recycled, and only for LOCATION, VIDEO
     * or IMAGE rows. The flag is cleared first, so a second call does nothing.
     */
    public final void recycleBitmap() {
        if (this.hasPreviewBitmap) {
            this.hasPreviewBitmap = false;

            switch (this.type) {
            case LOCATION:
            case VIDEO:
            case IMAGE:
                // The cast relies on ImageView.setImageBitmap wrapping the bitmap in a
                // BitmapDrawable.
                final BitmapDrawable drawable = (BitmapDrawable) this.preview.getDrawable();
                if (drawable != null) {
                    // The image is detached before recycling so the view never draws a recycled
                    // bitmap.
                    this.preview.setImageBitmap(null);
                    drawable.getBitmap().recycle();
                }
                break;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Treats every sibling as a PreviewItemView. The first row hides its separator and makes
        // the second row show one.
        final ViewGroup viewGroup = (ViewGroup) getParent();

        if (viewGroup.getChildAt(0) == this) {

            hideSeparator();

            if (viewGroup.getChildCount() > 1) {
                ((PreviewItemView) viewGroup.getChildAt(1)).showSeparator();
            }
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        final ViewGroup viewGroup = (ViewGroup) getParent();

        if (viewGroup.getChildCount() > 0) {
            int child = 0;
            final int childCount = viewGroup.getChildCount();

            // Skips over this view when it sits at index 0. For children [this, B, C], child
            // becomes 1 and B hides its separator, since B becomes the first row. getChildAt
            // returns null past the end, so the loop stops there.
            while (viewGroup.getChildAt(child) == this && child < childCount) {
                child++;
            }

            if (child < childCount) {
                ((PreviewItemView) viewGroup.getChildAt(child)).hideSeparator();
            }
        }
    }

    public void setFocusToInputField() {
        this.inputField.requestFocus();
    }

    private void inflateViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Because the layout is inflated into this view, rootView is this row itself.
        final View rootView = inflater.inflate(R.layout.chat_message_input_item, this);

        this.preview = (ImageView) rootView.findViewById(R.id.preview);
        this.inputField = (ChatEditText) rootView.findViewById(R.id.label);
        this.playOverlay = rootView.findViewById(R.id.play_overlay);
        this.separator = rootView.findViewById(R.id.separator);
    }

    /**
     * Can be called again to retype a row. Views that a case does not mention keep their previous
     * visibility.
     */
    public void setupLayout(MediaType type) {
        this.type = type;

        switch (this.type) {
        case VIDEO:
            // VIDEO shows the play overlay and then falls through to the shared image and location
            // setup.
            this.playOverlay.setVisibility(VISIBLE);
        case IMAGE:
        case LOCATION:
            this.preview.setVisibility(VISIBLE);
            this.inputField.setVisibility(VISIBLE);
            this.inputField.setEnabled(true);
            break;
        case TEXT:
            this.inputField.setVisibility(VISIBLE);
            this.preview.setVisibility(GONE);
            this.playOverlay.setVisibility(GONE);
            this.inputField.setEnabled(true);
            break;
        // These types show the preview but leave the text field's visibility as it was.
        case AUDIO:
        case CONTACT:
        case FILE:
            this.preview.setVisibility(VISIBLE);
            this.inputField.setEnabled(true);
            break;
        default:
            throw new IllegalArgumentException("Unknown type: " + this.type);
        }

        // The default typeface is applied for every type.
        this.inputField.setTypeface(Typeface.DEFAULT);
    }

    public void setOnBackspacePressedListener(JibeEditText.BackspacePressedListener listener) {
        this.inputField.setOnBackspacePressedListener(listener);
    }

    public void setOnPreviewClickListener(OnClickListener listener) {
        this.preview.setOnClickListener(listener);
    }

    public void setOnInputFieldTouchListener(OnTouchListener listener) {
        this.inputField.setOnTouchListener(listener);
    }

    public final MediaType getType() {
        return this.type;
    }

    public void setPreviewBitmap(Bitmap bmp) {
        // A null bitmap clears the flag, so recycleBitmap will not try to recycle anything.
        this.hasPreviewBitmap = bmp != null;
        this.preview.setImageBitmap(bmp);
        this.preview.setVisibility(VISIBLE);
    }

    public final void reset() {
        // Clears the payload and switches back to the text layout before calling recycleBitmap,
        // which checks the type that is current at that point.
        setData(null);
        setupLayout(MediaType.TEXT);
        recycleBitmap();
    }

    public void setPreviewResource(int resourceId) {
        // A resource drawable does not belong to this row, so the flag stays false and
        // recycleBitmap leaves it alone.
        this.hasPreviewBitmap = false;
        this.preview.setImageResource(resourceId);
        this.preview.setVisibility(VISIBLE);
    }

    public void setPreviewText(String text) {
        this.inputField.setText(text);
    }

    public void setData(Parcelable data) {
        this.data = data;
    }

    public final Parcelable getData() {
        return this.data;
    }

    public final String getText() {
        return this.inputField.getText().toString();
    }

    public final Spannable getSpannableText() {
        // Returns the field's live Editable, so any change made to it shows up in the field.
        return this.inputField.getText();
    }

    private void showSeparator() {
        if (this.separator != null) {
            this.separator.setVisibility(VISIBLE);
        }
    }

    private void hideSeparator() {
        if (this.separator != null) {
            this.separator.setVisibility(GONE);
        }
    }

    public final ImageView getPreview() {
        return this.preview;
    }

    public final ChatEditText getInputField() {
        return this.inputField;
    }

    /**
     * A field that holds nothing but the signature yields empty text, so an untouched signature is
     * not sent as message text.
     */
    public final PreviewItemData createItemData() {
        return new PreviewItemData(this.type, 
                    isSignatureShown() ? "" : this.inputField.getText().toString(), 
                    this.data);
    }

    /**
     * True only when a signature is enabled and non-empty and the field matches the
     * newline-prefixed signature exactly. With signature "Bob", only "\nBob" counts; any typed
     * character makes it false.
     */
    public final boolean isSignatureShown() {
        if (UserPreferences.isSignatureAdded() 
                && !TextUtils.isEmpty(UserPreferences.getSignatureText())) {

            final String currentText = getText();
            final String signature = getSignature();

            return TextUtils.equals(currentText, signature);
        }

        return false;
    }

    public final boolean isEmptyOrSignature() {
        return TextUtils.isEmpty(this.getText()) || isSignatureShown();
    }

    /**
     * Fills the field only if it is blank after trimming. The cursor reset is posted to run 200 ms
     * later, not applied right away, and moves the cursor to position 0, the empty line above the
     * signature.
     */
    public final void insertSignature() {
        if (TextUtils.isEmpty(this.getText().trim()) 
                && UserPreferences.isSignatureAdded() 
                && !TextUtils.isEmpty(UserPreferences.getSignatureText())) {

            this.inputField.setText(getSignature());
            this.inputField.postDelayed(new SelectionResetTask(this.inputField), 200L);
        }
    }

    /**
     * The leading newline places the signature on a second line and leaves the first line for
     * typing.
     */
    private static String getSignature() {
        return '\n' + UserPreferences.getSignatureText();
    }
}
