/*
 * Builds the number picker dialog in two steps. First it chooses a list adapter for the pick type,
 * then it wraps that adapter in a titled DialogBuilder whose click and dismiss handlers forward
 * the user's action to the NumberPickListener. A shared flag links the two handlers, so a pick
 * reports onNumberPicked and not onDialogDismissed.
 */
package st.jibe.sca.util.contact.picker;

import android.text.TextUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.util.ContactCapabilitiesCache;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.contact.ContactEntry;
import st.jibe.sca.views.DialogBuilder;

/**
 * A factory which builds the dialog which allows the user to pick a number from the list
 * of numbers associated with a contact.
 */
public final class NumberPickerDialogFactory
{
    /**
     * Creates a dialog which will be populated with the given numbers.
     */
    public static Dialog create(Context context, NumberPickType pickType, List<ContactEntry> numbers, int titleResId,
            final NumberPickListener listener, ContactCapabilitiesCache capabilities, String featureTag)
    {
        NumberListAdapter adapter = createAdapter(context, pickType, numbers, capabilities, featureTag);
        return buildDialog(context, adapter, titleResId, listener);
    }

    private static NumberListAdapter createAdapter(Context context, NumberPickType pickType,
            List<ContactEntry> numbers, ContactCapabilitiesCache capabilities, String featureTag)
    {
        NumberListAdapter adapter = null;

        // For example, FEATURE_SUPPORTED with a cache and a tag yields a FeatureNumberListAdapter,
        // which disables rows whose cached capabilities lack the tag. IMS ignores both the cache
        // and the tag.
        switch(pickType)
        {
            case IMS:
                adapter = new ImsNumberAdapter(context, numbers);
                break;

            case ONLINE:
                // The capability adapters read the cache for every row icon, so a null cache is
                // rejected here rather than failing later while the list is drawn.
                if(null == capabilities)
                {
                    throw new IllegalArgumentException(
                            "ContactCapabilitiesRefresher must not be empty when creating adapter " + pickType);
                }

                adapter = new CapabilityNumberListAdapter(context, numbers, capabilities);
                break;

            case FEATURE_SUPPORTED:
                if(null == capabilities)
                {
                    throw new IllegalArgumentException(
                            "ContactCapabilitiesRefresher must not be empty when creating adapter " + pickType);
                }

                // TextUtils.isEmpty rejects both a null and an empty tag.
                if(TextUtils.isEmpty(featureTag))
                {
                    throw new IllegalArgumentException(
                            "feature tag must not be empty when creating adapter" + pickType);
                }

                adapter = new FeatureNumberListAdapter(context, numbers, capabilities, featureTag);
                break;

            // DEFAULT falls here, giving plain joyn or SMS icons and no capability lookups.
            default:
                adapter = new NumberListAdapter(context, numbers);
                break;
        }

        return adapter;
    }

    private static Dialog buildDialog(Context context, final NumberListAdapter adapter, int titleResId,
            final NumberPickListener listener)
    {
        DialogBuilder dialogBuilder = createDialogBuilder(context, titleResId);
        // A one-element array lets both anonymous listeners share and change the same flag, since
        // captured locals must be final.
        final boolean[] picked = {false};
        dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                // The dialog is dismissed before the pick is reported; the flag keeps the dismiss
                // listener from reporting a dismissal on a selection.
                picked[0] = true;
                DialogHelper.dismissSafely(dialog);
                ContactEntry item = adapter.getItem(which);
                listener.onNumberPicked(item);
            }
        });

        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public final void onDismiss(DialogInterface dialog)
            {
                // Runs on every dismissal except one that follows a number being picked.
                if(picked[0])
                {
                    // Clearing the flag lets a later dismissal of the same dialog, if it is shown
                    // again, report onDialogDismissed.
                    picked[0] = false;
                    return;
                }
                listener.onDialogDismissed();
            }
        });

        return dialogBuilder.create();
    }

    private static DialogBuilder createDialogBuilder(Context context, int titleResId)
    {
        // The dialog is built with the same row layout that NumberListAdapter inflates.
        DialogBuilder dialogBuilder = new DialogBuilder(context, R.layout.list_item_number_user);
        dialogBuilder.setTitle(context.getString(titleResId));
        return dialogBuilder;
    }
}
