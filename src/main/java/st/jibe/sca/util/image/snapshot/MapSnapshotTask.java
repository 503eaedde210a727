package st.jibe.sca.util.image.snapshot;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import st.jibe.sca.location.LocationHelper;
import st.jibe.sca.util.AsyncTask;

/**
 * Fetches the map image of a place in the background, to send as the preview of a shared
 * location. The result is the image as Content, or null when it could not be fetched.
 */
public class MapSnapshotTask extends AsyncTask {

    private static final String TAG = MapSnapshotTask.class.getCanonicalName();

    private final Context context;
    private final double latitude;
    private final double longitude;

    public MapSnapshotTask(Context context, double latitude, double longitude) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            return LocationHelper.fetchMapPreview(context, latitude, longitude);
        } catch (IOException e) {
            Log.w(TAG, "Failed to fetch the map of " + latitude + "," + longitude, e);
            return null;
        }
    }
}
