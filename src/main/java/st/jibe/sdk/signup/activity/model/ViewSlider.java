/*
 * A view switcher that picks its animations from the direction of each page change before it
 * switches.
 */
package st.jibe.sdk.signup.activity.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

/**
 * The pages of the sign-up screen, one shown at a time; a later page fades in, going back slides
 * the earlier one in from the left.
 */
public class ViewSlider extends ViewAnimator {

    public ViewSlider(Context context) {
        super(context);
    }

    public ViewSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // Equal counts as forward, so showing the current page again fades.
        if (whichChild >= getDisplayedChild()) {
            setInAnimation(getContext(), android.R.anim.fade_in);
            setOutAnimation(getContext(), android.R.anim.fade_out);
        } else {
            setInAnimation(getContext(), android.R.anim.slide_in_left);
            setOutAnimation(getContext(), android.R.anim.slide_out_right);
        }
        // The animations must be set before this call, which starts them.
        super.setDisplayedChild(whichChild);
    }
}
