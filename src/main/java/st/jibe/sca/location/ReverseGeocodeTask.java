/*
 * Turns the coordinates of a LocationInformation into a locality name off the main thread while a
 * progress dialog is shown. In label mode, only the label is replaced, and only when a locality is
 * found. Otherwise the location text is set to the locality or to a default marker string. The
 * callback receives the same LocationInformation instance it was given, either after geocoding or
 * at once when the activity is gone or the dialog is cancelled.
 */
package st.jibe.sca.location;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sdk.client.locationsharing.LocationInformation;

public class ReverseGeocodeTask extends AsyncTask<Void, Void, LocationInformation> {

    private static final String TAG = ReverseGeocodeTask.class.getCanonicalName();
    
    private final boolean labelOnly;
    /**
     * Held weakly, so a finishing activity can be collected while the lookup runs; each use checks
     * for null and isFinishing.
     */
    private WeakReference<Activity> activityRef;
    private final LocationInformation locationInfo;
    private ResultCallback resultCallback;
    private Dialog progressDialog;
    
    public ReverseGeocodeTask(Activity activity, LocationInformation locationInfo, ResultCallback callback, boolean labelOnly) {
        this.labelOnly = labelOnly;
        this.activityRef = new WeakReference<Activity>(activity);
        this.locationInfo = locationInfo;
        this.resultCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        Activity activity = this.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            this.cancelAndDeliver();
        } else {
            this.progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.location_updating));
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelAndDeliver();
                }
            });
        }        
    }    
    
    /**
     * Cancelling means AsyncTask will not call onPostExecute, so this path itself delivers the
     * default marker text right away.
     */
    private void cancelAndDeliver() {
        this.cancel(true);
        this.locationInfo.setLocation(defaultLabel());
        this.deliverResult(this.locationInfo);
    }
    
    @Override
    protected LocationInformation doInBackground(Void... params) {
        return this.resolveAddress();
    }

    @Override
    protected void onPostExecute(LocationInformation locationInfo) {
        this.deliverResult(locationInfo);
    }

    private LocationInformation resolveAddress() {
        LocationInformation result;
        Activity activity = this.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            this.locationInfo.setLocation(defaultLabel());
            result = this.locationInfo;
        } else {
            List<Address> addresses = null;
            String label = null;
            try {
                // Geocoder can block on network I/O, which is why this runs in doInBackground. At
                // most one address is requested, and its locality, which can be null, becomes the
                // label.
                addresses = new Geocoder(activity).getFromLocation(this.locationInfo.getLatitude(), this.locationInfo.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    label = addresses.get(0).getLocality();                    
                }
                
            } catch (IOException e) {
                label = null;
            }
            
            // In label mode, a missing locality leaves both the existing label and the location
            // text unchanged.
            if (this.labelOnly) {
                if (!TextUtils.isEmpty(label)) {
                    this.locationInfo.setLabel(label);                    
                }
            } else {
                if (TextUtils.isEmpty(label)) {
                    label = defaultLabel();
                }
                this.locationInfo.setLocation(label);
            }
            result = this.locationInfo;
        }
        
        return result;
    }
    
    /**
     * This reads from the application instance, so the default is available even after the
     * activity is gone.
     */
    private static String defaultLabel() {
        return JibeApplication.getInstance().getString(R.string.location_marker);
    }
    
    private void deliverResult(LocationInformation result) {
        super.onPostExecute(result);
        // Both the normal and the cancel path end here. progressDialog is null when onPreExecute
        // found the activity already gone.
        DialogHelper.dismissSafely(this.progressDialog);
        this.progressDialog = null;
        if (this.resultCallback != null) {
            this.resultCallback.onLocationResolved(result);
        }
    }
    
    public static interface ResultCallback {
        public void onLocationResolved(LocationInformation locationInfo);
    }
}
