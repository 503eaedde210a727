/*
 * Forwards each change under the raw-contacts URI of the contacts provider, including its
 * descendant URIs, to a ChangeListener; register and unregister attach the observer to a context's
 * content resolver.
 */
package st.jibe.sca.jsc.dataprovider.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.ContactsContract;

public final class RawContactsObserver extends ContentObserver {

	private static final Uri rawContactsUri = ContactsContract.RawContacts.CONTENT_URI;
	
	private ChangeListener listener;

	public RawContactsObserver(ChangeListener listener) {
		// With a null handler, onChange runs on a binder thread rather than on a chosen looper, so
		// the listener must handle being called there.
		super(null);
		if (listener == null) {
			throw new IllegalStateException("Listener cannot be null");
		}
		
		this.listener = listener;
	}
	
	public final void register(Context context) {
		context.getContentResolver().registerContentObserver(rawContactsUri, true, this);
	}
	
	public final void unregister(Context context) {
		context.getContentResolver().unregisterContentObserver(this);
	}
	
	/**
	 * We redirect this message to supplied ChangeListener.
	 */
	@Override
	public final void onChange(boolean selfChange) {
		listener.onRawContactsChanged();
	}
}
