/*
 * Launches the location picker screen after checking that Google Play services are available: an
 * activity gets it for a result, and any other context gets it as a new task. When the services
 * are missing, an activity caller sees a dialog pointing to the store and is finished with a
 * cancelled result, while a non-activity caller sees a toast. It also builds the Static Maps URL
 * for a 300x300 preview of a coordinate, and can download that image into a Content that holds the
 * response type and its bytes.
 */
package st.jibe.sca.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import st.jibe.sca.R;
import st.jibe.sca.activity.LocationSelectionActivity;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.IntentUtils;
import st.jibe.sca.util.helpers.MapsIntents;
import st.jibe.sdk.client.utils.Content;

public class LocationHelper {

    private static final String TAG = LocationHelper.class.getCanonicalName();

    /**
     * Opens location selection screen, or a dialog if Google Play services are unavailable
     * 
     * @param activity  activity to make call from
     */
    public static void openLocationSelection(Activity activity, Bundle args) {
        checkServicesAndOpen(activity, args);
    }

    private static void checkServicesAndOpen(Activity activity, Bundle args) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            Intent locationActivityIntent = createSelectionIntent(activity, args);
            IntentUtils.startIntentForResult(activity, locationActivityIntent, 5);
        } else {
            showServicesDialog(activity);
        }
    }

    /**
     * This is the variant for callers that may not be an activity or may not be on the main
     * thread. On failure it only shows a toast. Otherwise it writes the send label and the preview
     * flag into the given Bundle, which the caller sees changed, and starts the picker.
     */
    public static void sendLocation(final Context context, final Bundle arguments) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            // Toast needs a Looper thread, so posting to the main looper lets this method be
            // called from a background thread too.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                
                @Override
                public void run() {
                    Toast.makeText(context, R.string.dialog_services_message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            arguments.putInt("jibe.intent.extra.actionTextId", R.string.location_send);
            arguments.putBoolean("get_location_preview", true);
            Intent intent = createSelectionIntent(context, arguments);
            // when calling from outside an activity, a new task is required
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // set flag to identify that call was made from in call service
            intent.putExtra("in_call_service", true);
            context.startActivity(intent);
        }
    }

    private static Intent createSelectionIntent(Context context, Bundle args) {
        Intent intent = new Intent(context, LocationSelectionActivity.class);
        // Every key in the bundle becomes an extra on the intent, so the picker reads the same
        // values the caller set.
        intent.putExtras(args);
        return intent;
    }

    private static void showServicesDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The open button and cancelling the dialog both end in finishAfterDialog, so the calling
        // activity is closed either way.
        builder.setTitle(R.string.dialog_services_title).setMessage(R.string.dialog_services_message)
                .setPositiveButton(R.string.dialog_services_open, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = MapsIntents.getMarketIntent();
                        IntentUtils.startIntentIfResolvable(context, intent);
                        finishAfterDialog(context, dialog);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishAfterDialog(context, dialog);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void finishAfterDialog(Context context, DialogInterface dialog) {
        DialogHelper.dismissSafely(dialog);
        // Only an activity can be finished, so any other context just has the dialog dismissed.
        if (context instanceof Activity) {
            cancelAndFinish((Activity) context);
        }
    }

    private static void cancelAndFinish(Activity context) {
        // The result is set before finish, so the starting activity receives RESULT_CANCELED.
        context.setResult(Activity.RESULT_CANCELED);
        context.finish();
    }

    public static Uri buildMapPreviewUri(Context context, double latitude, double longitude) {
        String key = context.getString(R.string.google_maps_api_key);
        // getColor returns an ARGB int. For opaque 0xFF3366CC, toHexString gives ff3366cc, and
        // dropping the first two characters leaves the RGB part, giving 0x3366cc.
        String color = "0x" + Integer.toHexString(context.getResources().getColor(R.color.google_map_preview_marker)).substring(2);

        // Locale.US keeps a dot as the decimal separator, so 52.5, 13.4 becomes
        // center=52.500000,13.400000. The %%7C yields the encoded pipe between the marker colour
        // and its position.
        return Uri.parse(String.format(Locale.US,
                "https://maps.googleapis.com/maps/api/staticmap?center=%1$f,%2$f&zoom=16&size=300x300&sensor=false&markers=color:%3$s%%7C%1$f,%2$f&key=%4$s",
                latitude, longitude, color, key));
    }

    /**
     * Fetch map preview image from Google
     */
    public static Content fetchMapPreview(Context context, double latitude, double longitude) throws IOException {
        ByteArrayOutputStream buffer = null;
        InputStream input = null;
        byte[] data = new byte[1024];
        Content result;

        try {
            String key = context.getString(R.string.google_maps_api_key);
            String color = "0x" + Integer.toHexString(context.getResources().getColor(R.color.google_map_preview_marker)).substring(2);

            // This is the same URL that buildMapPreviewUri produces, built here as a plain string
            // for java.net.URL.
            String mapUrl = String.format(Locale.US,
                    "https://maps.googleapis.com/maps/api/staticmap?center=%1$f,%2$f&zoom=16&size=300x300&sensor=false&markers=color:%3$s%%7C%1$f,%2$f&key=%4$s",
                    latitude, longitude, color, key);

            URL url = new URL(mapUrl);
            URLConnection connection = url.openConnection();
            connection.connect();

            // This is the response's Content-Type header value, kept with the bytes; URLConnection
            // returns null when it is unknown.
            String contentType = connection.getContentType();
            input = connection.getInputStream();
            buffer = new ByteArrayOutputStream();

            int count = 0;
            // read returns -1 at end of stream and never returns 0 for this non-empty buffer, so
            // the loop stops only at end of stream or on an IOException.
            while ((count = input.read(data)) > 0) {
                buffer.write(data, 0, count);
            }

            result = new Content(contentType, buffer.toByteArray());
        } finally {
            // Both streams are closed whether reading succeeded or threw. Connection and read
            // errors still reach the caller, while failures to close are only logged.
            closeQuietly(input);
            closeQuietly(buffer);
        }
        return result;
    }

    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close the stream", e);
            }
        }
    }
}
