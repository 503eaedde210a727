package st.jibe.sca.util.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts.Data;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import st.jibe.sca.jsc.dataprovider.model.datatype.PhoneContactDetailSubType;
import st.jibe.sca.util.PhoneNumbers;
import st.jibe.sdk.client.contacts.ContactsManager2;

/**
 * Class which executes the query in a background thread. When the full query returns, a callback
 * is performed in the UI thread.
 */
public final class NumberQueryExecutor
{
    /**
     * Created on the main looper, so results are always delivered on the UI thread whichever
     * thread runs the query.
     */
    private Handler resultHandler;
    private ContactsManager2 capabilityStore;
    /**
     * Held weakly so a pending query does not keep the listener alive; if it has been collected
     * the result is dropped.
     */
    private WeakReference<NumberQueryCallback> listenerRef;

    private Thread queryThread;
    /**
     * Held weakly; if the context is gone by the time the query thread runs, the query does
     * nothing and no callback is made.
     */
    private WeakReference<Context> contextRef;

    public interface NumberQueryCallback
    {
        void onNumbersLoaded(List<ContactEntry> numbers);
    }

    /**
     * Class which holds the projection used to query the phone data rows.
     */
    private static final class ContactDataProjection
    {
        static String normalizedNumberColumn;
        static String[] projectionColumns;

        static
        {
            normalizedNumberColumn = null;
        }

        static String[] getProjection()
        {
            // The projection is built once and reused until ContactColumns reports the resolved
            // column as no longer valid, at which point both the column and the projection are
            // rebuilt.
            if(!ContactColumns.isValid(normalizedNumberColumn))
            {
                normalizedNumberColumn = ContactColumns.resolveColumn();
                // The column order here fixes the cursor indexes read in collectNumbers and
                // resolveLabel: 0 contact id, 1 type, 2 number, 3 label, 4 lookup key, 5
                // normalized number.
                projectionColumns = new String[] {Phone.CONTACT_ID, Phone.TYPE, Phone.NUMBER, Phone.LABEL,
                        Phone.LOOKUP_KEY, normalizedNumberColumn};
            }

            return projectionColumns;
        }
    }


    /**
     * Constructs the executor.
     * When the query is complete, the listener is called on the main thread.
     */
    public NumberQueryExecutor(Context context, NumberQueryCallback listener)
    {
        contextRef = new WeakReference<Context>(context);
        listenerRef = new WeakReference<NumberQueryCallback>(listener);

        resultHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public final void handleMessage(Message msg)
            {
                List<ContactEntry> numbers = (List<ContactEntry>) msg.obj;
                NumberQueryCallback runner = listenerRef.get();

                if(null != runner)
                {
                    runner.onNumbersLoaded(numbers);
                }
            }
        };

        capabilityStore = ContactsManager2.getInstance(context);
    }

    private void startQuery(Uri uri)
    {
        // Interrupts any earlier query thread first, so that only the newest query can post a
        // result.
        cancel();

        queryThread = new Thread(new NumberQueryRunnable(uri), "NumberQueryExecutorRunnable");
        queryThread.start();
    }

    /**
     * Cancels any ongoing query.
     * Calling this method will ensure that the NumberQueryCallback's
     * onNumbersLoaded() callback will not be called.
     */
    public final void cancel()
    {
        if(null != queryThread)
        {
            // Only sets the interrupt flag; the running query checks it between rows and before
            // posting, so a result already posted to the handler can still arrive.
            queryThread.interrupt();
        }
    }

    /**
     * Queries all the phone details for the given contact.
     * @param contactId the id of the contact
     */
    public final void queryContact(long contactId)
    {
        Uri uri = contactDataUri(contactId);
        startQuery(uri);
    }

    /**
     * Creates a Uri to get all contact data rows for the given contact.
     * @param contactId the {@link ContactsContract.Contacts#_ID} of the contact.
     * @return the <code>Uri</code> to get its contact data rows.
     */
    private static Uri contactDataUri(long contactId)
    {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        uri = ContentUris.withAppendedId(uri, contactId);
        // Builds contacts/<id>/data, which returns every data row of that contact; the caller
        // narrows it to phone rows through the selection.
        uri = Uri.withAppendedPath(uri, Data.CONTENT_DIRECTORY);
        return uri;
    }

    private void collectNumbers(Context context, Cursor cursor, List<ContactEntry> entries)
    {
        // Stops early once interrupted; the partial list is then not posted, because run checks
        // the flag again.
        while(cursor.moveToNext() && !Thread.currentThread().isInterrupted())
        {
            String number = cursor.getString(2);

            // Rows whose number matches an earlier entry are skipped, so the first row seen for a
            // number wins.
            if(!isDuplicate(number, entries))
            {
                long contactId = cursor.getLong(0);
                String label = resolveLabel(context, cursor);
                String lookupKey = cursor.getString(4);
                String normalizedNumber = cursor.getString(5);
                ContactEntry entry = createItem(contactId, number, label, lookupKey, normalizedNumber);

                if(null != entry)
                {
                    entries.add(entry);
                }
            }
        }
    }

    /**
     * Capabilities stay 0 when the number gives no MSISDN, so no capability lookup is made for it.
     */
    private ContactEntry createItem(long contactId, String number, String label, String lookupKey, String normalizedNumber)
    {
        int capabilities = 0;
        String msisdnNumber = PhoneNumbers.toMsisdn(number);

        if(!TextUtils.isEmpty(msisdnNumber))
        {
            capabilities = capabilityStore.getCapabilities(msisdnNumber).capabilityFlags;
        }

        return new ContactEntry(msisdnNumber, capabilities, contactId, normalizedNumber, number, label, lookupKey);
    }

    private static boolean isDuplicate(String number, List<ContactEntry> existingEntries)
    {
        // A null number is never treated as a duplicate.
        if(null == number)
        {
            return false;
        }

        String msisdn = PhoneNumbers.toMsisdn(number);

        for(ContactEntry entry : existingEntries)
        {
            String lookup = entry.msisdn;

            // entries without an MSISDN are skipped
            if(null == lookup)
            {
                continue;
            }

            // An exact MSISDN match is checked first, before any digit comparison.
            if(lookup.equals(msisdn))
            {
                return true;
            }

            // check to see if this can be identified as the same number using local parsing plus
            // a simple check the tail end of numbers; from here on the digits-only form is also
            // used for the exact comparison
            msisdn = digitsOnly(number);
            String digitsB = digitsOnly(entry.number);

            if(tailsMatch(msisdn, digitsB))
            {
                return true;
            }
        }

        return false;
    }

    private static String digitsOnly(String number)
    {
        int length = number.length();
        StringBuilder builder = new StringBuilder(length);

        for(int i = 0; i < length; ++i)
        {
            char ch = number.charAt(i);

            if(ch >= '0' && ch <= '9')
            {
                builder.append(ch);
            }
        }

        return builder.toString();
    }

    /**
     * True when the shorter number equals the tail of the longer one and their lengths differ by
     * at most 4. For example 07700900123 and 447700900123 differ by 1 in length and share the tail
     * 7700900123... only when the 11 trailing digits match.
     */
    private static boolean tailsMatch(String numberA, String numberB)
    {
        int lengthA = numberA.length();
        int lengthB = numberB.length();

        // if the numbers are too far apart in length, then don't bother
        if(Math.abs(lengthA - lengthB) > 4)
        {
            // Lengths more than 4 apart never match, even when one number ends with the other.
            return false;
        }

        // identify the shortest number in length
        int minLength = Math.min(lengthA, lengthB);
        int startA = lengthA - minLength;
        int startB = lengthB - minLength;
        String tailA = numberA.substring(startA, lengthA);
        String tailB = numberB.substring(startB, lengthB);

        if(tailA.equals(tailB))
        {
            return true;
        }

        return false;
    }

    private static String resolveLabel(Context context, Cursor cursor)
    {
        int typeId = cursor.getInt(1);
        PhoneContactDetailSubType type = PhoneContactDetailSubType.fromId(typeId);
        String label = null;

        // An unknown type id falls back to the OTHER label.
        if(null == type)
        {
            label = context.getString(PhoneContactDetailSubType.OTHER.getLabelResId());
        }
        else
        {
            if(type == PhoneContactDetailSubType.CUSTOM)
            {
                // Custom types use the label column the user entered, which may be null.
                label = cursor.getString(3);
            }
            else
            {
                int labelId = type.getLabelResId();
                label = context.getString(labelId);
            }
        }

        return label;
    }


    /**
     * Helper class which runs the query on the full contact and collects the phone numbers
     * found in its data rows.
     */
    private final class NumberQueryRunnable implements Runnable
    {
        Uri uri;

        NumberQueryRunnable(Uri uri)
        {
            this.uri = uri;
        }

        @Override
        public final void run()
        {
            Context context = contextRef.get();

            if(null == context)
            {
                return;
            }

            ContentResolver resolver = context.getContentResolver();
            // The selection keeps only phone rows from the contact's data.
            Cursor cursor = resolver.query(uri, ContactDataProjection.getProjection(),
                    Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'", null, null);
            List<ContactEntry> entries = new ArrayList<ContactEntry>();

            try
            {
                if(null != cursor)
                {
                    collectNumbers(context, cursor, entries);
                }
            }
            finally
            {
                if(null != cursor)
                {
                    cursor.close();
                }
            }

            // Nothing is posted if the query was cancelled while it ran.
            if(!Thread.currentThread().isInterrupted())
            {
                resultHandler.obtainMessage(0, entries).sendToTarget();
            }
        }
    }
}
