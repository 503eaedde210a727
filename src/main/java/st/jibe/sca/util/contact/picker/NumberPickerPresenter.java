package st.jibe.sca.util.contact.picker;

import android.app.Dialog;
import android.content.Context;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.util.ContactCapabilitiesCache;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.contact.ContactEntry;
import st.jibe.sca.util.contact.NumberQueryExecutor;
import st.jibe.sca.util.contact.NumberQueryExecutor.NumberQueryCallback;

/**
 * Presenter which controls showing the number picker dialog. One instance of this class can
 * be reused to show as many number pickers as required.
 */
public final class NumberPickerPresenter implements NumberQueryCallback
{
    /**
     * Never assigned in this class, so FEATURE_SUPPORTED always reaches the factory with a null
     * tag.
     */
    private String featureTag;
    private NumberPickType pickType;
    private Dialog dialog;
    private int titleResId;

    private final Context context;
    private final NumberPickListener listener;
    private final NumberQueryExecutor queryExecutor;
    /**
     * May be null; the ONLINE and FEATURE_SUPPORTED pick types then throw when the dialog is
     * built.
     */
    private ContactCapabilitiesCache capabilities;

    public NumberPickerPresenter(Context context, NumberPickListener listener)
    {
        this(context, listener, null);
    }

    public NumberPickerPresenter(Context context, NumberPickListener listener, ContactCapabilitiesCache capabilities)
    {
        pickType = NumberPickType.DEFAULT;
        titleResId = R.string.number_selection_select;
        this.context = context;
        this.listener = listener;
        this.queryExecutor = new NumberQueryExecutor(context, this);
        this.capabilities = capabilities;
    }

    private Context getContext()
    {
        return context;
    }

    /**
     * Queries the numbers of the given contact.
     * If the contact has several numbers a picker is shown, if it has exactly one then
     * onNumberPicked will be called back, and if it has none then onNoContacts is called.
     */
    public final void queryContact(long contactId)
    {
        // cancel any query or dialog which is still in progress
        cancel();
        // Runs on a background thread; the result comes back through onNumbersLoaded on the main
        // thread.
        queryExecutor.queryContact(contactId);
    }

    /**
     * Cancels the current dialog, if one is currently showing.
     */
    public final void cancel()
    {
        // cancel the query if one was in progress
        queryExecutor.cancel();

        // dismiss any current dialog
        if(null != dialog && dialog.isShowing())
        {
            // Leaves the dialog reference in place; the next showPicker replaces it.
            DialogHelper.dismissSafely(dialog);
        }
    }

    /**
     * Sets the title such that it is suitable for inviting the contact picked.
     */
    public final void setInviteTitle()
    {
        titleResId = R.string.invite_via;
    }

    /**
     * When options are presented to the user, the icon resource associated with each number will
     * depend on the flavour of the pick type.
     */
    public final void setPickType(NumberPickType pickType)
    {
        this.pickType = pickType;
    }

    private void showPicker(Context context, List<ContactEntry> numbers)
    {
        dialog = NumberPickerDialogFactory.create(context, pickType, numbers, titleResId, listener, capabilities, featureTag);
        dialog.show();
    }

    @Override
    public final void onNumbersLoaded(List<ContactEntry> numbers)
    {
        // Reached with an empty list when the contact has no phone rows or the query returned no
        // cursor.
        if(null == numbers || numbers.isEmpty())
        {
            listener.onNoContacts();
        }
        else if(numbers.size() > 1)
        {
            // Only called with two or more numbers; a single number is picked without showing a
            // dialog.
            showPicker(getContext(), numbers);
        }
        else
        {
            // it's the last number in the list, there needs to be at least one, if not, we would
            // be in the previous if()
            ContactEntry entry = numbers.get(0);
            listener.onNumberPicked(entry);
        }
    }
}
