package st.jibe.sca.views.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A TextWatcher which tries to delete spans from an EditText which are attached to characters that
 * have been deleted out of the text of a TextView.
 * <p/>
 * This class deletes the span attached to deleted chars and then deletes the remaining chars if
 * necessary.
 */
public final class SpanDeletionWatcher implements TextWatcher {
    private final EditText editText;
    private final List<ImageSpan> spans;

    public SpanDeletionWatcher(EditText editText) {
        this.editText = editText;
        this.spans = new ArrayList<>();
    }


    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int lengthAfter) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Pure insertions cannot remove characters, so they are skipped.
        if (lengthBefore > 0) {
            int end = start + lengthBefore;
            Editable editable = this.editText.getEditableText();
            // getSpans also returns spans that only touch the range at its edges. The overlap test
            // below keeps only spans whose characters are actually being removed.
            ImageSpan[] candidateSpans = editable.getSpans(start, end, ImageSpan.class);

            for (ImageSpan candidateSpan : candidateSpans) {
                int spanStart = editable.getSpanStart(candidateSpan);
                int spanEnd = editable.getSpanEnd(candidateSpan);

                if (spanStart < end && spanEnd > start) {
                    this.spans.add(candidateSpan);
                }
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Each span is taken out of the list as it is handled, so the list is empty once every
        // edit is done.
        Iterator<ImageSpan> iterator = this.spans.iterator();
        while (iterator.hasNext()) {
            ImageSpan span = iterator.next();

            iterator.remove();

            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            // -1 means the span has already been detached from the text.
            if (spanStart == -1 || spanEnd == -1) {
                continue;
            }

            editable.removeSpan(span);

            // This deletes whatever characters remain of a span that was only partly removed.
            if (spanStart < spanEnd) {
                editable.delete(spanStart, spanEnd);
            }
        }
    }
}
