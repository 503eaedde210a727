/*
 * Contact list that returns one contact as share data instead of starting a chat. Tapping a row
 * shows a progress dialog and starts loader 0 with the row's item id. A background loader reads
 * the contact, saves its vCard and gets its photo into a ShareHelperResult. onLoadFinished then
 * dismisses the dialog and finishes with that result, or with a cancel when loading produced
 * nothing.
 */
package st.jibe.sca.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import st.jibe.sca.R;
import st.jibe.sca.activity.share.ShareHelperResult;
import st.jibe.sca.fragments.dialogs.ProgressDialogs;
import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.jsc.dataprovider.contacts.ContactDataSource;

public class ContactToShareSelectorActivity extends ContactSelectorActivity
        implements LoaderManager.LoaderCallbacks<ShareHelperResult>
{
    /**
     * Loads share data for one contact id; onStartLoading always forces a fresh load, and stopping
     * or resetting cancels any load in progress.
     */
    private static final class ShareDataLoader extends android.support.v4.content.AsyncTaskLoader<ShareHelperResult> {

        private long contactId;

        public ShareDataLoader(Context context, long contactId) {
            super(context);
            this.contactId = contactId;
        }

        @Override
        protected final void onStartLoading() {
            forceLoad();
        }

        @Override
        public final ShareHelperResult loadInBackground() {
            return loadShareResult();
        }

        /**
         * Returns null when the contact is not found or its vCard file could not be saved; the
         * thumbnail URI is the contact's own URI.
         */
        private ShareHelperResult loadShareResult() {
            ShareHelperResult result = null;
            ContactDataSource source = ContactDataSource.getInstance(getContext());
            Contact contact = source.getContact(contactId);
            if (contact != null) {
                Uri thumbnailUri = contact.getContactUri(getContext());
                File vcardFile = contact.saveVCard(getContext());
                if (vcardFile != null) {
                    byte[] thumbnail = contact.getPhoto(getContext());
                    result = ShareHelperResult.createContactShareData(thumbnailUri,
                            vcardFile.getAbsolutePath(), thumbnail);
                }
            }
            return result;
        }

        @Override
        protected final void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected final void onReset() {
            super.onReset();
            onStopLoading();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The superclass toggles selection only in multiple mode; the adapter item id is then used
        // as the contact id.
        super.onItemClick(parent, view, position, id);

        long itemId = listView.getAdapter().getItemId(position);
        loadContactShare(itemId);
        ProgressDialogs.showProgressDialog(this, R.string.contact_progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    private void loadContactShare(long id) {
        Bundle args = new Bundle();
        args.putLong("jibe.intent.extra.contactId", id);
        // Reusing loader id 0 with restartLoader replaces any earlier unfinished load, so only the
        // latest tap's result arrives; args carry the id to onCreateLoader.
        getSupportLoaderManager().restartLoader(0, args, this);
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader<ShareHelperResult> loader) {
    }

    @Override
    public final android.support.v4.content.Loader<ShareHelperResult> onCreateLoader(int id, Bundle args) {
        long contactId = args.getLong("jibe.intent.extra.contactId");
        return new ShareDataLoader(this, contactId);
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader<ShareHelperResult>  loader, ShareHelperResult data) {
        finishWithResult(data);
    }

    /**
     * A null result means RESULT_CANCELED; otherwise RESULT_OK with the data under
     * "jibe.intent.extra.share.data". The activity finishes either way.
     */
    private void finishWithResult(ShareHelperResult result) {
        ProgressDialogs.dismissProgressDialog((ActivityCallbacks)this);
        if (result != null) {
            Intent intent = new Intent();
            intent.putExtra("jibe.intent.extra.share.data", result);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
