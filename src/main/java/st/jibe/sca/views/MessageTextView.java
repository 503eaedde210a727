/*
 * A TextView for message text that can replace the platform's phone auto-linking with its own
 * clickable spans and starts image loads for emoticons. When phone interception is enabled, every
 * setText clears the PHONE_NUMBERS auto-link bit, finds numbers with libphonenumber and attaches
 * ClickableLinkSpans whose clicks go to a PhoneNumberClickListener. setIconifiedText searches the
 * text for emoticons and starts a Picasso load per match into an EmojiSpanTarget that is given the
 * spannable text. onMeasure records where END or START ellipsizing cuts the layout, which limits
 * the length passed to the emoticon search.
 */
package st.jibe.sca.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import st.jibe.sca.R;
import st.jibe.sca.icons.EmojiParser;
import st.jibe.sca.views.image.EmojiSpanTarget;
import st.jibe.sca.views.widget.ClickableLinkSpan;

public class MessageTextView extends TextView {
    private static final String TAG = MessageTextView.class.getCanonicalName();
    /**
     * Targets of emoji image loads held by this view; each new EmojiSpanTarget is added here and
     * also receives this list.
     */
    private List<Target> pendingTargets = new ArrayList<>();
    private boolean interceptPhoneClicks;
    /**
     * Set by computeEllipsis when the ellipsize mode is END or START and cleared by
     * setIconifiedText; with ellipsisOffset it bounds the emoticon search.
     */
    private boolean ellipsized;
    /**
     * Character offset where END ellipsizing starts; stays Integer.MAX_VALUE when the last line
     * has no ellipsis, and is -1 in START mode.
     */
    private int ellipsisOffset;
    /**
     * Read from styled attribute index 0 with -1 as default, and handed to each EmojiSpanTarget.
     */
    private int ellipsisPadding;
    private PhoneNumberClickListener phoneClickListener;

    public MessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MessageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MessageTextView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context,
            AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MessageTextView);
        this.ellipsisPadding = a.getDimensionPixelSize(0, -1);
        // Index 1; the field's current value, false at this point, is the default.
        interceptPhoneClicks = a.getBoolean(1, interceptPhoneClicks);
        a.recycle();
        // The text set from attributes during the superclass constructor came before this flag was
        // read, so it is set again to let the setText override add phone spans.
        if (interceptPhoneClicks) {
            CharSequence text = getText();
            setText(text);
        }
    }

    public void setInterceptPhoneNumberLinkClickEnabled(boolean enabled) {
        // Only affects later setText calls; the current text keeps its spans.
        this.interceptPhoneClicks = enabled;
    }

    public void setOnPhoneNumberClickListener(PhoneNumberClickListener listener) {
        this.phoneClickListener = listener;
    }

    public void setIconifiedText(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Non-empty text gets a space and a U+3000 character appended; null and empty text
            // pass through unchanged.
            text += " \u3000";
        }
        // Forgets the previous measurement so the emoticon search covers the whole new text until
        // the next onMeasure.
        ellipsized = false;
        setText(text, BufferType.SPANNABLE);
        if (text != null) {
            // Runs the emoticon search on the text including the appended suffix; null text skips
            // it.
            linkifyPhoneNumbers(text.toString());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null) {
            if (interceptPhoneClicks) {
                // Clears the PHONE_NUMBERS auto-link bit so the platform's own phone links do not
                // compete with the custom spans.
                disablePhoneAutoLink();
                Spannable spannable;
                if (text instanceof Spannable) {
                    spannable = (Spannable) text;
                } else {
                    Spannable.Factory factory = Spannable.Factory.getInstance();
                    spannable = factory.newSpannable(text);
                }
                // The spannable form replaces the passed text only if at least one number was
                // linked; otherwise the original text is set unchanged.
                if (relinkPhoneNumbers(spannable)) {
                    text = spannable;
                }
            }
        }
        // If the superclass throws AndroidRuntimeException, a warning is logged and the text is
        // cleared instead of the exception propagating.
        try {
            super.setText(text, type);
        } catch (AndroidRuntimeException e) {
            Log.w(TAG, "Unexpected exception. Text field will remain empty.", e);
            super.setText(null, type);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after every measure so the ellipsis fields match the current layout.
        computeEllipsis();
    }

    private void linkifyPhoneNumbers(String text) {
        if (!TextUtils.isEmpty(text)) {
            linkify(normalizeNewlines(text));
        }
    }

    private static String normalizeNewlines(String string) {
        // Replaces each carriage return one for one, so a CRLF pair becomes two newlines and the
        // string keeps its length; strings without one are returned as they are.
        return string.indexOf('\r') != -1 ? string.replace('\r', '\n')
            : string;
    }

    private void linkify(String normalized) {
        int maxLength = visibleLength(normalized);
        CharSequence text = getText();
        Spannable spannable;
        // If the current text is not Spannable it is wrapped and set again, so the emoji spans
        // land on the text the view holds.
        if (text instanceof Spannable) {
            spannable = (Spannable) text;
        } else {
            spannable = new SpannableString(text);
            setText(spannable, BufferType.SPANNABLE);
        }
        // One image load is started per match, with the length from visibleLength passed to the
        // search.
        for (EmojiParser.EmojiMatch match : EmojiParser.findEmoticons(normalized, maxLength)) {
            addEmojiSpan(match, spannable);
        }
    }

    private void addEmojiSpan(EmojiParser.EmojiMatch match, Spannable spannable) {
        getTextSize();
        EmojiSpanTarget target =
            new EmojiSpanTarget(match, getContext(), spannable, pendingTargets, ellipsisPadding);
        pendingTargets.add(target);
        // Hands the target to Picasso, which loads the value from getCodePoint asynchronously into
        // it.
        Picasso.with(getContext()).load(match.getEmoticon().getCodePoint()).into(target);
    }

    private int visibleLength(String normalized) {
        int maxLength;
        // Full length unless the last measure found END ellipsizing; e.g. an ellipsis starting at
        // offset 52 of an 80-character string limits the search to 52, while MAX_VALUE or START
        // mode leave all 80.
        if (!ellipsized || getEllipsize() != TextUtils.TruncateAt.END) {
            maxLength = normalized.length();
        } else {
            maxLength = Math.min(ellipsisOffset, normalized.length());
        }
        return maxLength;
    }

    private void disablePhoneAutoLink() {
        int mask = getAutoLinkMask();
        // XOR clears the bit here because the check above proved it set.
        if ((mask & Linkify.PHONE_NUMBERS) == Linkify.PHONE_NUMBERS) {
            mask ^= Linkify.PHONE_NUMBERS;
            setAutoLinkMask(mask);
        }
    }

    private boolean relinkPhoneNumbers(Spannable spannable) {
        ClickableLinkSpan[] linkSpans =
            spannable.getSpans(0, spannable.length(), ClickableLinkSpan.class);
        // Drops every earlier ClickableLinkSpan first, so repeated setText calls do not stack
        // duplicate links.
        for (int ii = linkSpans.length - 1; ii >= 0; --ii) {
            spannable.removeSpan(linkSpans[ii]);
        }
        ArrayList<PhoneMatch> links = new ArrayList<>();
        findPhoneNumbers(links, spannable);
        for (PhoneMatch phoneLink : links) {
            applyPhoneSpan(phoneLink, spannable);
        }
        // True when at least one number was found and linked.
        return !links.isEmpty();
    }

    private static void findPhoneNumbers(ArrayList<PhoneMatch> links, Spannable spannable) {
        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        final Locale locale = Locale.getDefault();
        // The default locale's country is the region for numbers written without an international
        // prefix; POSSIBLE leniency accepts numbers that are possible but not necessarily valid,
        // and Long.MAX_VALUE removes the retry limit.
        final String locatioCountryCode = locale.getCountry();
        final String string = spannable.toString();
        Iterable<PhoneNumberMatch> phoneNumberMatches =
            phoneNumberUtil.findNumbers(string, locatioCountryCode, PhoneNumberUtil.Leniency.POSSIBLE,
                Long.MAX_VALUE);
        for (PhoneNumberMatch pnMatch : phoneNumberMatches) {
            PhoneMatch link = new PhoneMatch();
            link.rawNumber = pnMatch.rawString();
            // start and end are char offsets into the spannable's string, so they serve directly
            // as span bounds.
            link.start = pnMatch.start();
            link.end = pnMatch.end();
            links.add(link);
        }
    }

    private final void applyPhoneSpan(PhoneMatch phoneMatch, Spannable spannable) {
        ClickableLinkSpan span = new ClickableLinkSpan(phoneMatch.rawNumber);
        span.setListener(spanClickListener);
        // Exclusive-exclusive bounds keep text inserted right at either end out of the link.
        spannable.setSpan(span, phoneMatch.start, phoneMatch.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Records where ellipsizing cuts the text: END checks the last line and START the first, and
     * if that line has no ellipsis the sentinel offset stays. ellipsized is set for either mode
     * whether or not an ellipsis appears; other modes leave both fields as they were.
     */
    private void computeEllipsis() {
        // Search for ellipsis
        Layout layout = getLayout();
        int ellipsisLineIndex = -1;
        if (layout != null) {
            int lineCount = layout.getLineCount();
            if (lineCount > 0) {
                TextUtils.TruncateAt ellipsize = getEllipsize();
                if (ellipsize == TextUtils.TruncateAt.END) {
                    ellipsisLineIndex = lineCount - 1;
                    ellipsisOffset = Integer.MAX_VALUE;
                    ellipsized = true;
                } else if (ellipsize == TextUtils.TruncateAt.START) {
                    ellipsisLineIndex = 0;
                    ellipsisOffset = -1;
                    ellipsized = true;
                }
                if (ellipsisLineIndex >= 0 && layout.getEllipsisCount(ellipsisLineIndex) > 0) {
                    int lineStart = layout.getLineStart(ellipsisLineIndex);
                    // getEllipsisStart is relative to the line, so the line start is added; e.g. a
                    // last line starting at 40 with ellipsis start 12 gives offset 52.
                    ellipsisOffset = lineStart + layout.getEllipsisStart(ellipsisLineIndex);
                }
            }
        }
    }

    private ClickableLinkSpan.LinkClickListener spanClickListener =
        new ClickableLinkSpan.LinkClickListener() {
            @Override
            public void onClick(View view, String phoneNumber) {
                // With no listener set, taps on phone links do nothing.
                if (phoneClickListener != null) {
                    phoneClickListener.onClick(view, phoneNumber);
                }
            }
        };

    /**
     * Holds one libphonenumber match: the matched text and its char range in the string.
     */
    private static final class PhoneMatch {
        String rawNumber;
        int start;
        int end;

    }

    public interface PhoneNumberClickListener {
        public void onClick(View view, String phoneNumber);
    }
}
