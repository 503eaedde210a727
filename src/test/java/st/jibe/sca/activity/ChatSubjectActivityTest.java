/*
 * Drives the subject screen through its own views: text of spaces only leaves the screen open,
 * while padded text finishes it with RESULT_OK and the trimmed subject in the result intent. The
 * views are found by position, so the test holds only while the form stays one LinearLayout with
 * the text field first and the button second.
 */
package st.jibe.sca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatSubjectActivityTest {

    /** Opened as ContactsTabFragment opens it; an empty subject is refused, a subject returned. */
    @Test
    public void returnsTheSubjectAndRefusesAnEmptyOne() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatSubjectActivity.class);
        ChatSubjectActivity activity = Robolectric.buildActivity(ChatSubjectActivity.class, open).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The screen's content must be a LinearLayout placed directly under android.R.id.content;
        // reordering its children breaks the casts below.
        LinearLayout form = (LinearLayout) content.getChildAt(0);
        EditText subject = (EditText) form.getChildAt(0);
        Button done = (Button) form.getChildAt(1);

        subject.setText("  ");
        done.performClick();
        assertFalse(activity.isFinishing());

        subject.setText(" Friday lunch ");
        done.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The leading and trailing spaces of " Friday lunch " must be stripped before the text is
        // put under EXTRA_SUBJECT.
        assertEquals("Friday lunch",
                shadowOf(activity).getResultIntent().getStringExtra(ChatSubjectActivity.EXTRA_SUBJECT));
    }
}
