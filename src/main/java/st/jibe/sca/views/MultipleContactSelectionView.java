/*
 * Lays out selected contacts as chips that wrap across rows, followed by a text field for typing
 * more recipients, inside a NestedScrollView parent. Child order is fixed: index 0 is the inflated
 * JibeAutoCompleteTextView, index 1 the clear button added in setupInput, and every later child a
 * chip added by addContact. Two maps link each chip to its ChatContact and back, so removal by tap
 * or backspace can notify a ContactRemovedListener and setContactDiscovered can hide a chip's
 * progress bar. onMeasure and onLayout run the same row-wrapping walk, and the text field spans
 * the full inner width of the last row with its left padding pushed past any chips there.
 */
package st.jibe.sca.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import st.jibe.sca.R;
import st.jibe.sca.activity.chat.ChatContact;

public class MultipleContactSelectionView extends ViewGroup {
    private JibeAutoCompleteTextView inputField;
    private ImageView clearButton;
    private Map<View, ChatContact> viewToContact;
    private Map<ChatContact, SelectedContactView> contactToView;
    private ContactRemovedListener removedListener;
    private int verticalSpacing;
    private int horizontalSpacing;
    private int inputPaddingLeft;
    private int inputPaddingTop;
    private int inputPaddingRight;
    private int inputPaddingBottom;
    private int chipHeight;
    /**
     * Narrowest space the input field needs after the last chip before it moves to a row of its
     * own; recomputed on each measureInput.
     */
    private int minInputWidth;
    private int clearButtonSize;

    private NestedScrollView scrollView;

    public MultipleContactSelectionView(Context context) {
        this(context, null);
    }

    public MultipleContactSelectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultipleContactSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        readAttributes(attrs);
        viewToContact = new HashMap<>();
        contactToView = new HashMap<>();
        // Side length in pixels of the square clear button, also used as the field's right padding
        // in onLayout.
        clearButtonSize = getContext().getResources().getDimensionPixelSize(R.dimen.clear_button_size);
    }

    private void readAttributes(AttributeSet attrs) {
        Context context = getContext();
        TypedArray a =
            context.obtainStyledAttributes(attrs,
                R.styleable.MultipleContactSelectionView, 0, 0);
        // Defaults are raw pixel counts used when the attribute is absent; chipHeight also sets
        // the height of every row and of the input field.
        horizontalSpacing = a.getDimensionPixelSize(0, 10);
        verticalSpacing = a.getDimensionPixelSize(1, 10);
        chipHeight = a.getDimensionPixelSize(2, 30);
        a.recycle();
    }

    public void setOnContactRemovedListener(ContactRemovedListener listener) {
        this.removedListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int childCount = getChildCount();
        // Exactly one inflated child is required, since setupInput takes child 0 as the input
        // field and then adds the clear button as child 1.
        if (childCount != 1) {
            throw new IllegalStateException(
                "There must be predefined AutoCompleteTextView as the only child");
        }
        setupInput();

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The direct parent must be a NestedScrollView or this cast fails; onLayout uses it to
        // scroll to the bottom.
        scrollView = (NestedScrollView) getParent();
    }

    private void setupInput() {
        inputField = (JibeAutoCompleteTextView) getChildAt(0);
        // The inflated paddings are kept because onLayout overwrites the field's padding on every
        // pass.
        inputPaddingLeft = inputField.getPaddingLeft();
        inputPaddingTop = inputField.getPaddingTop();
        inputPaddingRight = inputField.getPaddingRight();
        inputPaddingBottom = inputField.getPaddingBottom();

        clearButton = new ImageView(getContext());
        clearButton.setBackgroundResource(R.drawable.ic_clear_selector);
        // Hidden until there is text; the text watcher below switches it on and off.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputField.getText().clear();
                clearButton.setVisibility(View.GONE);
            }
        });
        addView(clearButton);

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    // The layout pass after each change with text present also reruns
                    // measureInput, whose minimum input width depends on the typed text's width.
                    requestLayout();
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        inputField.setOnBackspacePressedListener(new BackspaceInputConnection.DeleteListener() {
            @Override
            public void onDelete() {
                // Backspace in an empty field removes the last chip, the highest-index child; the
                // count check keeps the input field and clear button from being removed.
                if (TextUtils.isEmpty(inputField.getText()) && getChildCount() > 2) {
                    int childCount = MultipleContactSelectionView.this.getChildCount();
                    View child = getChildAt(childCount - 1);
                    if (child != null) {
                        removeContactView(child);
                    }
                }
            }
        });
    }

    public final void addContact(ChatContact contact, String text, boolean bitmapUpdated) {
        SelectedContactView contactView = createContactView(text, bitmapUpdated);
        // The chip becomes the last child, after earlier chips, which fixes its place in the rows.
        addView(contactView);
        viewToContact.put(contactView, contact);
        contactToView.put(contact, contactView);
        // Any chip hides the hint; removeContactView restores it once no chip is left.
        inputField.setHint(null);
    }

    private SelectedContactView createContactView(String text, boolean bitmapUpdated) {
        final SelectedContactView contactView = new SelectedContactView(getContext());
        contactView.setText(text);
        contactView.setOnRemoveViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeContactView(contactView);
            }
        });
        // A chip whose bitmap is not updated shows a progress bar until setContactDiscovered hides
        // it.
        if (!bitmapUpdated) {
            contactView.setProgressBarVisibility(View.VISIBLE);
        }
        return contactView;
    }

    private void removeContactView(View view) {
        removeView(view);
        ChatContact contact = viewToContact.remove(view);
        // Both maps are cleaned so neither the view nor the contact stays referenced.
        contactToView.remove(contact);
        if (removedListener != null) {
            removedListener.onContactRemoved(contact);
        }
        // Two children means only the input field and clear button remain.
        if (getChildCount() == 2) {
            inputField.setHint(R.string.enter_recipient);
        }
    }

    public void setContactDiscovered(ChatContact contact) {
        // Contacts without a chip are ignored.
        SelectedContactView contactView = contactToView.get(contact);
        if (contactView != null) {
            contactView.setProgressBarVisibility(View.GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Children are measured first because computeContentHeight reads their measured widths and
        // minInputWidth.
        measureInput(widthSize, chipHeight);
        measureContactViews(widthSize, chipHeight);
        // An EXACTLY height is kept as given; otherwise the content height is used, capped by an
        // AT_MOST limit.
        if (heightMode != MeasureSpec.EXACTLY) {
            int availableWidth = widthSize - getPaddingLeft() - getPaddingRight();
            int height = computeContentHeight(chipHeight, availableWidth);
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(heightSize, height);
            }
            heightSize = height;
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    private void measureContactViews(int maxWidth, int maxHeight) {
        // Chips may be up to the full width wide but are exactly one row high.
        int makeMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int makeMeasureSpec1 = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        int childCount = getChildCount();
        // children 0 and 1 are the input field and the clear button
        for (int i = 2; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, makeMeasureSpec, makeMeasureSpec1);
        }
    }

    private void measureInput(int widthSize, int height) {
        int inputWidth = widthSize - (getPaddingLeft() + getPaddingRight());
        int makeMeasureSpec = MeasureSpec.makeMeasureSpec(inputWidth, MeasureSpec.EXACTLY);
        int makeMeasureSpec1 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        inputField.measure(makeMeasureSpec, makeMeasureSpec1);
        int clearButtonMeasureSpec = MeasureSpec.makeMeasureSpec(clearButtonSize, MeasureSpec.EXACTLY);
        clearButton.measure(clearButtonMeasureSpec, clearButtonMeasureSpec);
        // e.g. width 800 with 16 px padding on each side gives an inner width of 768; text 100 px
        // wide plus 20 px right padding gives 120, a quarter of the width is 200, so the minimum
        // is 200, never more than 768.
        int idealWidth = Math.max((int) (widthSize * 0.25f), computeInputTextWidth());
        this.minInputWidth = Math.min(idealWidth, inputWidth);
    }

    private int computeInputTextWidth() {
        String text = inputField.getText().toString();
        float textWidth = inputField.getPaint().measureText(text);
        int inputRightPadding = inputField.getPaddingRight();
        return ((int) textWidth) + inputRightPadding;
    }

    /**
     * Walks the chips as onLayout does, starting from one row plus padding; e.g. inner width 768,
     * spacing 10 and three 300 px chips leave 458, then 148, then wrap to a new row with 458 left,
     * which still fits a 200 px input, so two rows.
     */
    private int computeContentHeight(int viewHeight, int availableWidth) {
        int childCount = getChildCount();
        int remaining = availableWidth;
        int height = getPaddingTop() + getPaddingBottom() + viewHeight;
        for (int i = 2; i < childCount; i++) {
            View child = getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            // A chip that does not fit the remaining width starts a new row, and the space left is
            // what remains after it and its spacing.
            if (remaining < childWidth) { // wrap to the next row
                height += (viewHeight + verticalSpacing);
                remaining = availableWidth - (childWidth + horizontalSpacing);

            } else {
                remaining -= (childWidth + horizontalSpacing);
            }
        }
        // If too little width is left after the last chip, the input field gets a row of its own.
        if (remaining < minInputWidth) {
            height += (viewHeight + verticalSpacing);
        }
        return height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = getMeasuredWidth() - getPaddingRight();
        int top = getPaddingTop();
        int childCount = getChildCount();
        int currLeft = left;
        for (int i = 2; i < childCount; i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Same wrap rule as computeContentHeight, so the rows laid out here match the measured
            // height.
            if ((right - currLeft) < width) {// wrap to the next row
                currLeft = left;
                top += chipHeight + verticalSpacing;
            }
            child.layout(currLeft, top, currLeft + width, top + height);
            currLeft += width + horizontalSpacing;
        }
        if ((right - currLeft) < minInputWidth) {// wrap to the next row
            currLeft = left;
            top += chipHeight + verticalSpacing;
        }
        // The field is laid out at full width on the last row; chips on that row are drawn over it
        // because they come later in child order.
        int inputFieldRight = left + inputField.getMeasuredWidth();
        inputField.layout(left, top, inputFieldRight, top + chipHeight);

        // Centres the clear button vertically in the row; e.g. a row of 30 and a button of 24
        // gives an offset of 3.
        top += (chipHeight - clearButtonSize) / 2;
        clearButton.layout(inputFieldRight - clearButtonSize, top, inputFieldRight, top + clearButtonSize);

        int currentPaddingLeft = currLeft - left;
        // Left padding is the chips' width on this row plus the original padding, so typing starts
        // after the last chip; right padding reserves the clear button's width, which
        // computeInputTextWidth then reads as the field's right padding.
        inputField.setPadding(currentPaddingLeft + inputPaddingLeft, inputPaddingTop,
            clearButtonSize, inputPaddingBottom);
        if (hasFocus()) {
            // While the view has focus, the scroll parent moves to the bottom so the input row
            // stays visible.
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    public void setContactViewsBackgroundColor(int color) {
        int childCount = getChildCount();
        for (int i = 2; i < childCount; i++) {
            getChildAt(i).setBackgroundColor(color);
        }
    }

    /**
     * Casts every child from index 2 to SelectedContactView, which holds while chips are added
     * only through addContact.
     */
    public void setContactViewsTextColor(int color) {
        int childCount = getChildCount();
        for (int i = 2; i < childCount; i++) {
            ((SelectedContactView) getChildAt(i)).setTextColor(color);
        }
    }

    public interface ContactRemovedListener {
        void onContactRemoved(ChatContact contact);
    }

}
