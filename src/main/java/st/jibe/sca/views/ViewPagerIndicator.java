/*
 * A horizontal tab strip that draws a filled rectangle under the selected tab and, when placed
 * inside a HorizontalScrollView, scrolls to keep that tab in view. onMeasure fixes the rectangle's
 * top and bottom, and updateIndicator sets its left and right from the selected child's position
 * plus any swipe offset. invalidateIndicator then redraws only that band. selectedIndex of -1
 * means nothing is selected, and in that case no rectangle is drawn. Positions that depend on
 * layout are deferred through one-shot global layout listeners, and scrolls through a runnable
 * that is posted to the view.
 */
package st.jibe.sca.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import st.jibe.sca.R;
import st.jibe.sca.util.DeviceUtils;

public class ViewPagerIndicator extends IcsLinearLayout {
    private static final String TAG = ViewPagerIndicator.class.getCanonicalName();
    
    /** Waits for a child to be laid out, then repositions the indicator once. */
    private static final class ViewRefreshListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Both are weak so a pending listener does not keep the views reachable.
         */
        private final WeakReference<View> viewRef;
        private final WeakReference<ViewPagerIndicator> indicatorRef;
        
        ViewRefreshListener(View view, ViewPagerIndicator indicator) {
            this.viewRef = new WeakReference<View>(view);
            this.indicatorRef = new WeakReference<ViewPagerIndicator>(indicator);
        }

        @Override
        public final void onGlobalLayout() {
            // Removed before doing any work so it reacts to a single layout pass.
            unregisterListener();

            final ViewPagerIndicator indicatorView = indicatorRef.get();
            if (indicatorView != null) {
                indicatorView.moveIndicator(indicatorView.selectedIndex);
                indicatorView.invalidateIndicator();
            }
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public final void unregisterListener() {
            final View view = viewRef.get();
            if (view != null) {
                final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

                if (DeviceUtils.hasJellyBean()) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }
                // Clearing the reference makes a later unregister call a no-op.
                viewRef.clear();
            }
        }
    }

    private Paint indicatorPaint;
    private Rect indicatorRect;
    /**
     * 0 draws a bar of indicatorHeight at the bottom; any other value makes the rectangle the full
     * measured height, and 1 also changes how the first tab's left edge is placed.
     */
    private int indicatorGravity;
    private int indicatorHeight;
    private int indicatorPadding;
    private ViewRefreshListener refreshListener;
    /**
     * -1 means no tab is selected.
     */
    private int selectedIndex = -1;
    private HorizontalScrollView scrollView;
    private LinearLayout.LayoutParams tabLayoutParams;

    /**
     * Pending scroll; it is reset to null once the scroll has run.
     */
    private Runnable scrollRunnable;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
        applyAttributes(context, attributes);
        attributes.recycle();
    }

    private void applyAttributes(Context context, TypedArray attributes) {
        // -1 marks the color as unset, so an attribute whose value is -1, opaque white, also falls
        // back to the resource color.
        int indicatorColor = attributes.getColor(8, -1);
        if (indicatorColor == -1) {
            indicatorColor = context.getResources().getColor(R.color.tab_selector);
        }

        this.indicatorGravity = attributes.getInteger(6, 0);
        // Without a width, tabs get zero width and weight 1 so they share the strip equally; with
        // a width, each tab is a square of that size.
        int width = attributes.getDimensionPixelSize(7, -1);

        if (width == -1) {
            this.tabLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        } else {
            this.tabLayoutParams = new LinearLayout.LayoutParams(width, width);
        }

        this.indicatorPadding = attributes.getDimensionPixelSize(9, 0);

        this.indicatorPaint = new Paint();
        this.indicatorPaint.setStyle(Paint.Style.FILL);
        this.indicatorPaint.setColor(indicatorColor);

        this.indicatorRect = new Rect();
        this.indicatorHeight = getContext().getResources().getDimensionPixelSize(R.dimen.view_pager_indicator_height);

        // A one-shot listener: after the first layout, the ancestors exist and children have
        // positions, so the scroll view can be found and the indicator placed.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public final void onGlobalLayout() {
                final ViewTreeObserver viewTreeObserver = getViewTreeObserver();

                if (DeviceUtils.hasJellyBean()) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }

                findScrollView();
                moveIndicator(selectedIndex);
                invalidateIndicator();
            }
        });
    }

    /**
     * Walks up the parent chain. If no HorizontalScrollView is found, scrollView stays null and
     * scrollToTab does nothing.
     */
    private void findScrollView() {
        ViewParent parentView = getParent();

        while (parentView != null && !(parentView instanceof HorizontalScrollView)) {
            parentView = parentView.getParent();
        }

        if (parentView != null) {
            this.scrollView = (HorizontalScrollView) parentView;
        }
    }

    public final void addTab(View v) {
        addView(v, this.tabLayoutParams);
    }

    public final void removeTabs() {
        removeAllViews();
        this.selectedIndex = -1;
    }

    public final void setSelectedTab(int index) {
        // The helpers read the old selectedIndex, so it is overwritten only after they run.
        // Between two real tabs, the rectangle is not moved here; it comes from
        // setIndicatorOffset.
        if (index != this.selectedIndex) {
            updateIndicatorForChange(this.selectedIndex, index);
            updateSelection(index);
            this.selectedIndex = index;
        }
    }

    public final void clearSelectedTab() {
        updateIndicatorForChange(this.selectedIndex, -1);
        updateSelection(-1);
        this.selectedIndex = -1;
    }

    public void setEnabledAll(boolean isEnabled) {
        final int count = getChildCount();

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                setEnabled(i, isEnabled);
            }
        }
    }

    public void setEnabled(int index, boolean isEnabled) {
        final View view = getChildAt(index);
        if (view != null) {
            view.setEnabled(isEnabled);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-posts a scroll that was cancelled when the view was detached.
        if (this.scrollRunnable != null) {
            post(this.scrollRunnable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.scrollRunnable != null) {
            removeCallbacks(this.scrollRunnable);
        }
    }

    private void updateSelection(int newIndex) {
        View oldChild = getChildAt(this.selectedIndex);
        if (oldChild != null) {
            oldChild.setSelected(false);
        }

        if (newIndex != -1) {
            View newChild = getChildAt(newIndex);
            if (newChild != null) {
                newChild.setSelected(true);
            }
        }
    }

    private void updateIndicatorForChange(int oldIndex, int newIndex) {
        // Clearing the selection collapses the rectangle to zero width. Moving from no selection
        // to a tab places it, redraws it and scrolls to it. A change between two tabs does nothing
        // here.
        if (newIndex == -1) {
            this.indicatorRect.left = 0;
            this.indicatorRect.right = 0;

            invalidateIndicator();
        } else if (oldIndex == -1) {
            moveIndicator(newIndex);
            invalidateIndicator();

            scrollToTab(newIndex);
        }
    }

    private void scrollToTab(final int index) {
        if (this.scrollView != null) {

            // Only the most recent request is kept, so rapid tab changes scroll once to the last
            // tab.
            if (this.scrollRunnable != null) {
                removeCallbacks(this.scrollRunnable);
            }

            this.scrollRunnable = new Runnable() {

                @Override
                public final void run() {
                    final View child = ViewPagerIndicator.this.getChildAt(index);

                    if (child != null && isOutOfBounds(child)) {
                        // Centres the tab in the scroll view. With scroll width 400, child width
                        // 100 and left 500, width is 300 and scrollX is 500 - 150 = 350, which
                        // puts the child's centre, 550, at 350 + 200.
                        final int leftPos = ((View) child.getParent()).getLeft() + child.getLeft();
                        final int width = ViewPagerIndicator.this.scrollView.getWidth() - child.getWidth();
                        final int scrollX = leftPos - (width / 2);

                        ViewPagerIndicator.this.scrollView.smoothScrollTo(scrollX, 0);
                    }

                    // Cleared so onAttachedToWindow will not re-post a scroll that has already
                    // run.
                    ViewPagerIndicator.this.scrollRunnable = null;
                }

                private boolean isOutOfBounds(View v) {
                    boolean result = false;

                    if (ViewPagerIndicator.this.scrollView != null) {
                        final int left = ((View) v.getParent()).getLeft();
                        final Rect visibleRect = new Rect(
                                ViewPagerIndicator.this.scrollView.getScrollX(), 
                                ViewPagerIndicator.this.scrollView.getScrollY(), 
                                ViewPagerIndicator.this.scrollView.getScrollX() + ViewPagerIndicator.this.scrollView.getWidth(), 
                                ViewPagerIndicator.this.scrollView.getScrollY() + ViewPagerIndicator.this.scrollView.getHeight());
                        // The child's rectangle is widened by one tab width on each side, so a
                        // scroll also happens when a neighbouring tab's space is cut off. A child
                        // at left 300 and width 100 under a parent at 0 spans 200 to 500.
                        final Rect childRect = new Rect(
                                v.getLeft() + left - v.getWidth(), 
                                v.getTop(), 
                                left + v.getRight() + v.getWidth(), 
                                v.getBottom());

                        result = childRect.left < visibleRect.left || childRect.right > visibleRect.right;
                    }
                    return result;
                }
            };

            post(this.scrollRunnable);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void moveIndicator(int newIndex) {
        updateIndicator(newIndex, 0.0f);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateIndicator(int newIndex, float offset) {
        int extraSpacing = 0;
        final int count = getChildCount();

        if (newIndex > count) {
            Log.e(TAG, "Cannot set current tab. Index out of bound. " + newIndex + " of " + count);
            return;
        }

        // A zero height means onMeasure has not yet set the vertical bounds, so there is nothing
        // to position.
        if (this.indicatorRect.height() == 0) {
            return;
        }

        final View view = getChildAt(newIndex);
        if (view != null) {
            int width = view.getRight() - view.getLeft();
            // A zero width means the child is not laid out yet. A single listener retries after
            // layout, and any earlier one is removed first so that only one is ever pending.
            if (width == 0) {
                if (this.refreshListener != null) {
                    this.refreshListener.unregisterListener();
                }

                this.refreshListener = new ViewRefreshListener(view, this);
                view.getViewTreeObserver().addOnGlobalLayoutListener(this.refreshListener);
            } else {
                // With middle dividers shown, the divider width is counted as part of the tab.
                if (DeviceUtils.hasHoneycomb() && (getShowDividers() & SHOW_DIVIDER_MIDDLE) == SHOW_DIVIDER_MIDDLE) {
                    extraSpacing = getDividerWidth();
                    width += extraSpacing;
                }

                if (this.indicatorGravity == 1 && newIndex == 0) {
                    // With gravity 1, the first tab's left edge is scaled by the offset, so at
                    // offset 0 it starts at x = 0.
                    this.indicatorRect.left = (int) (view.getLeft() * offset);
                } else {
                    this.indicatorRect.left = view.getLeft();
                }

                // With left 100, width 100, no dividers, padding 10 and offset 0.5, offsetWidth is
                // 50, left is 100 + 10 + 50 = 160 and right is 100 + 100 + 50 = 250.
                int offsetWidth = (int) ((width + extraSpacing) * offset);
                this.indicatorRect.left += this.indicatorPadding + offsetWidth;

                // The padding is added only to the left edge.
                this.indicatorRect.right = view.getLeft() + width + offsetWidth;
            }
        }
    }

    public void setIndicator(int position) {
        setIndicatorOffset(position, 0.0F);
        scrollToTab(position);
    }

    /**
     * Meant for swipe progress: position is the current tab and offset is the fraction moved
     * toward the next one.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void setIndicatorOffset(int position, float offset) {
        updateIndicator(position, offset);
        scrollToTab(position);
        invalidateIndicator();
    }

    private void invalidateIndicator() {
        // Redraws the full inner width, since the rectangle may have moved anywhere horizontally,
        // but only the indicator's vertical band.
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();

        invalidate(left, this.indicatorRect.top, right, this.indicatorRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With a measured height of 48, no bottom padding and indicatorHeight 4, gravity 0 gives
        // top 44 and bottom 48.
        this.indicatorRect.bottom = getMeasuredHeight() - getPaddingBottom();

        if (this.indicatorGravity == 0) {
            this.indicatorRect.top = this.indicatorRect.bottom - this.indicatorHeight;
        } else {
            this.indicatorRect.top = this.indicatorRect.bottom - getMeasuredHeight();
        }

        // Children may have moved during measuring, so the selected tab's rectangle is placed
        // again.
        if (this.selectedIndex != -1) {
            moveIndicator(this.selectedIndex);
            invalidateIndicator();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawIndicator(canvas);
    }

    private void drawIndicator(Canvas canvas) {
        // Nothing is drawn while no tab is selected, even if the rectangle still has a size.
        if (this.selectedIndex != -1) {
            canvas.drawRect(this.indicatorRect, this.indicatorPaint);
        }
    }
}
