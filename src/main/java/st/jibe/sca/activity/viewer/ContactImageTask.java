/*
 * Loads a contact and its photo for a viewer fragment, then hands both to a callback. Subclasses
 * supply the contact through loadContact. run() first checks that the fragment is still attached
 * and has an activity, then loads the contact, decodes its photo bytes into a Bitmap and calls
 * ImageCallback.onImageLoaded. The fragment and the callback are held only weakly, so a pending
 * task keeps neither of them alive.
 */
package st.jibe.sca.activity.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.lang.ref.WeakReference;

import st.jibe.sca.jsc.dataprovider.model.Contact;
import st.jibe.sca.util.Analytics;

public abstract class ContactImageTask implements Runnable {
    private static final String TAG = ContactImageTask.class.getCanonicalName();

    /**
     * Weak so that a queued task does not keep the fragment alive; if the fragment has been
     * collected, run() ends without calling back.
     */
    private final WeakReference<ViewerPageFragment> activityRef;
    private final WeakReference<ImageCallback> callbackRef;

    public ContactImageTask(ViewerPageFragment fragment, ImageCallback callback) {
        this.activityRef = new WeakReference<ViewerPageFragment>(fragment);
        this.callbackRef = new WeakReference<ImageCallback>(callback);
    }

    @Override
    public void run() {
        // In each of the three early exits below, the callback is never called.
        ViewerPageFragment fragment = activityRef.get();
        if (fragment == null) {
            return;
        }
        if (fragment.isDetached()) {
            // The fragment is destroyed no need to do anything
            return;
        }
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        Contact contact = null;
        // Any failure in loadContact is logged and leaves contact null; the callback still runs,
        // with a null contact and a null image.
        try {
            contact = loadContact(activity);
        } catch (Exception e) {
            Log.e(TAG, "unable to load contact", e);
            Analytics.logException(e);
        }

        Bitmap contactImage = null;
        if (contact != null) {
            final byte[] imageData = contact.getPhoto(activity);
            // A null or empty photo skips decoding. decodeByteArray returns null for bytes it
            // cannot decode, and an OutOfMemoryError is caught, so a very large photo only loses
            // the image and not the contact.
            if (imageData != null && imageData.length != 0) {
                try {
                    contactImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "Out of memory to create contact image. " + contact.getDisplayName());
                    Analytics.logException(e);
                } catch (Exception e) {
                    Log.w(TAG, "Exception occurred while creating contact image. " + contact.getDisplayName(), e);
                    Analytics.logException(e);
                }
            }
        }

        final Contact finalContact = contact;
        final Bitmap finalContactImage = contactImage;

        // The callback runs on whichever thread ran this task, and is skipped if it has been
        // collected.
        ImageCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onImageLoaded(finalContact, finalContactImage);
        }
    }

    /**
     * Called on the task's thread with the fragment's activity; it may throw, and it may return
     * null.
     */
    public abstract Contact loadContact(final Context c) throws Exception;

    public interface ImageCallback {

        void onImageLoaded(Contact contact, Bitmap image);
    }
}
