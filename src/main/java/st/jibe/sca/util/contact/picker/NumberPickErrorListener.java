package st.jibe.sca.util.contact.picker;

import android.content.Context;
import android.widget.Toast;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.contact.ContactEntry;

/**
 * Implementation of a NumberPickListener which provides no callback for successful picks, but
 * will provide a user error message when things fail.
 */
public class NumberPickErrorListener implements NumberPickListener
{
    @Override
    public void onNumberPicked(ContactEntry entry)
    {
        // do nothing
    }

    @Override
    public final void onNoContacts()
    {
        showErrorToast();
    }

    @Override
    public void onDialogDismissed()
    {
        // do nothing
    }

    private static void showErrorToast()
    {
        // Uses the application context so the toast does not depend on any activity still being
        // alive.
        Context context = JibeApplication.getInstance().getApplicationContext();
        String text = context.getString(R.string.number_selection_error);
        int duration = Toast.LENGTH_SHORT;
        Toast.makeText(context, text, duration).show();
    }
}
