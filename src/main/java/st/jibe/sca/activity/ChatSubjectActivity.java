/*
 * Builds a vertical layout of a text box, prefilled from the incoming EXTRA_SUBJECT, and an OK
 * button. A click on the button trims the text and either shows the notice or finishes with the
 * trimmed subject.
 */
package st.jibe.sca.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import st.jibe.sca.R;

/**
 * Asks the subject of a new group chat and returns it in EXTRA_SUBJECT; an empty subject is
 * refused with a notice.
 */
public class ChatSubjectActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String EXTRA_SUBJECT = "st.jibe.sca.intent.extra.SUBJECT";

    private EditText subject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        subject = new EditText(this);
        subject.setHint(R.string.no_subject);
        // When the extra is absent this gets null, which TextView shows as empty text, so the hint
        // appears.
        subject.setText(getIntent().getStringExtra(EXTRA_SUBJECT));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(this);
        layout.addView(subject);
        layout.addView(done);
        setContentView(layout);
    }

    @Override
    public void onClick(View view) {
        // Trimming first means a subject of only spaces, such as "   ", counts as empty and is
        // refused.
        String text = subject.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.chat_group_subject_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The trimmed text is what comes back, so " Team " is returned as "Team".
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SUBJECT, text));
        finish();
    }
}
