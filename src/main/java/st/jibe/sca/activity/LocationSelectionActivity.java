/*
 * Lets the user pick a location on a map and returns it as a LocationInformation under the
 * "location_info" result extra, after ReverseGeocodeTask has resolved it. The location is either
 * the device's current fix or a long-pressed point; a marked point takes precedence over the
 * current fix for both the marker and what is sent. In preview mode, the send button first renders
 * a map snapshot with MapSnapshotTask and attaches it. In in-call mode, the result is also
 * forwarded to InCallService. Location updates come from a shared resolver that is wired in
 * onResume and unhooked in onPause; a configChanged flag stops that pair from stopping and
 * restarting updates around a configuration change. The marked location and preview flag are kept
 * across recreation through the saved-instance bundle.
 */
package st.jibe.sca.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import st.jibe.sca.R;
import st.jibe.sca.app.JibeApplication;
import st.jibe.sca.location.LocationResolver;
import st.jibe.sca.location.ReverseGeocodeTask;
import st.jibe.sca.location.SharedLocationResolver;
import st.jibe.sca.service.InCallService;
import st.jibe.sca.util.DialogHelper;
import st.jibe.sca.util.helpers.AppUtils;
import st.jibe.sca.util.image.snapshot.MapSnapshotTask;
import st.jibe.sdk.client.locationsharing.LocationInformation;
import st.jibe.sdk.client.utils.Content;

public class LocationSelectionActivity extends BaseActivity {

    private static final String TAG = LocationSelectionActivity.class.getCanonicalName();

    private static final String STATE_MARKED_LOCATION = "marked_location";

    /**
     * Same key string as the intent extra that first sets previewOnly.
     */
    private static final String STATE_LOCATION_SHARING_PREVIEW = "get_location_preview";

    // true, if the user has manually moved the map
    private boolean cameraMoved;

    // true , if the config changed occurred
    private boolean configChanged;

    private Button centerButton;

    private Marker marker;

    private ProgressDialog progressDialog;

    // Current zoom level
    private float zoomLevel;

    private GoogleMap map;

    private Button sendButton;

    /**
     * Configured in initLocation on every resume. onPause relies on it already existing.
     */
    private LocationResolver locationResolver;

    private TextView updatingLabel;

    // Marked (long-pressed) location
    private Location markedLocation;

    private Location currentLocation;

    /**
     * Held so that onPause can cancel a reverse-geocode still in flight.
     */
    private ReverseGeocodeTask shareTask;

    // Send a location preview image (i.e. a map snapshot)
    private boolean previewOnly = false;
    
    // true if activity is used by in-call service
    private boolean inCallMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JibeApplication application = JibeApplication.getInstance();
        // When the application is not ready, no views, map or listeners are set up.
        if (application.isReady()) {
            setContentView(R.layout.location);
           
            setupMap();
            setupLongPress();
            setupButtons();

            Intent startIntent = getIntent();
            previewOnly = startIntent.getBooleanExtra("get_location_preview", false);
            inCallMode = startIntent.getBooleanExtra("in_call_service", false);
            // Runs after the intent extras are read, so a saved previewOnly value overrides the
            // one from the intent.
            restoreState(savedInstanceState);           
            ensureLocationServices();
        }
    }

    private void ensureLocationServices() {
        // Without a network connection, an alert is shown whose button cancels the result and
        // closes the screen.
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showAlertDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogHelper.dismissSafely(dialog);
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        DialogHelper.dismissSafely(progressDialog);
        super.onDestroy();
    }

    private void setupMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        map = mapFragment.getMap();
        // Track manual camera moves and the zoom level
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            private LatLng lastTarget;

            @Override
            public void onCameraChange(CameraPosition position) {
                // The first callback only records the target; later ones compare against it. For
                // example, (10,20) then (10,20) leaves cameraMoved false, while a later (10.1,20)
                // sets it to true.
                LatLng target = position.target;
                if (lastTarget == null) {
                    lastTarget = target;
                } else if (!cameraMoved) {
                    cameraMoved = !lastTarget.equals(target);
                }
                // Stored on every camera change so that later camera moves keep the user's zoom.
                zoomLevel = position.zoom;
            }
        });
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            markedLocation = savedInstanceState.getParcelable(STATE_MARKED_LOCATION);
            previewOnly = savedInstanceState.getBoolean(STATE_LOCATION_SHARING_PREVIEW);
        }
    }

    private void initLocation() {
        locationResolver = SharedLocationResolver.configure(this);
        locationResolver.setCallback(new LocationResolver.LocationCallback() {
            @Override
            public void onLocationResult(Location location, boolean finalResult) {
                onLocationUpdate(location, finalResult);
            }
        });

        // Initial placement order: marked location, then the resolver's last known location, then
        // a default read from resources.
        currentLocation = locationResolver.getLocation();
        if (markedLocation != null) {
            setMarkedLocation(markedLocation);
            moveCamera(markedLocation, false);
        } else if (currentLocation != null) {
            setCurrentLocation(currentLocation);
            moveCamera(currentLocation, false);
        } else {
            // Use default location
            currentLocation = new Location("");
            final TypedValue lat = new TypedValue();
            getResources().getValue(R.dimen.default_location_latitude, lat, true);
            final TypedValue lon = new TypedValue();
            getResources().getValue(R.dimen.default_location_longitude, lon, true);
            currentLocation.setLatitude(lat.getFloat());
            currentLocation.setLongitude(lon.getFloat());
            moveCamera(currentLocation, false);
        }
        // Enabled even when only the default location is known.
        centerButton.setEnabled(true);
    }

    private void onLocationUpdate(Location location, boolean finalResult) {
        // A null result is reported only when it is final. A non-final null is ignored and leaves
        // the updating label visible.
        if (location == null) {
            if (finalResult) {
                showLocationNotAcquired();
            }
        } else {
            setCurrentLocation(location);
            if (!cameraMoved) {
                // We update the camera only if it was not previously moved by the user.
                moveCamera(location, true);
            }
            if (finalResult) {
                updatingLabel.setVisibility(View.GONE);
            }
        }
    }

    private void showLocationNotAcquired() {
        // Posted to the UI thread so the toast appears no matter which thread delivered the
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LocationSelectionActivity.this, R.string.location_not_acquired, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setCurrentLocation(Location location) {
        this.currentLocation = location;
        // While a point is marked, current-location updates are recorded without moving the
        // marker.
        if (markedLocation == null) {
            showMarker(location);
        }
    }

    private void setMarkedLocation(Location location) {
        markedLocation = location;
        showMarker(markedLocation);
    }

    private void updateSendButtons() {
        // The centre button depends on having a current location, while the send button is enabled
        // whenever a marker is shown.
        boolean enabled = currentLocation != null;

        centerButton.setEnabled(enabled);
        sendButton.setEnabled(true);
    }

    private void showMarker(Location location) {
        if(location == null) {
            Log.e(TAG, "Cannot show location marker. Location is null");
        } else {
            LatLng latLng = toLatLng(location);
            // A single marker is reused and moved; a new one is added only the first time.
            if (marker != null) {
                marker.setPosition(latLng);
            } else {
                MarkerOptions markerOptions = createMarkerOptions(latLng);
                marker = map.addMarker(markerOptions);
            }
            updateSendButtons();
        }
    }

    private MarkerOptions createMarkerOptions(LatLng location) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title(getString(R.string.location_marker));
        markerOptions.position(location);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
        return markerOptions;
    }

    private void moveCamera(Location location, boolean animate) {
        if (location == null) {
            Log.e(TAG, "Cannot move to location, null location");
        } else {
            LatLng latLng = toLatLng(location);
            // Keeps the zoom at 12 or closer. For example, a zoom of 8 becomes 12, and 15 stays
            // 15.
            float zoom = Math.max(zoomLevel, 12f);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng)
                .zoom(zoom).build());
            // Animates for live updates and user actions, and jumps without animation for the
            // initial placement.
            if (animate) {
                map.animateCamera(cameraUpdate);
            } else {
                map.moveCamera(cameraUpdate);
            }
        }
    }

    private static LatLng toLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private void setupLongPress() {
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                Location location = locationFromLatLng(latLng);
                setMarkedLocation(location);
                moveCamera(location, true);
            }
        });
    }

    private static Location locationFromLatLng(LatLng latLng) {
        Location location = new Location("LongPressLocationProvider");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        // An accuracy of 0 marks the point as exact.
        location.setAccuracy(0f);
        return location;
    }

    private void setupButtons() {
        centerButton = (Button) findViewById(R.id.center_map);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no enabled provider, the settings dialog opens instead. Otherwise the
                // camera and marker go back to the current location.
                if (!locationResolver.hasEnabledProvider()) {
                    showLocationSettingsDialog();
                } else {
                    moveCamera(currentLocation, true);
                    showMarker(currentLocation);
                    // Cleared after showMarker, because showMarker draws the given location
                    // directly whether or not a point is marked.
                    markedLocation = null;
                }
            }
        });

        Intent startIntent = getIntent();
        // Lets the caller choose the send button's label through a string resource id.
        int actionTextId = startIntent.getIntExtra("jibe.intent.extra.actionTextId", 0);

        sendButton = (Button) findViewById(R.id.send);
        sendButton.setText(actionTextId);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // previewOnly is read at click time, so a value restored from saved state applies.
                if(previewOnly) {
                    sendPreview();
                } else {
                    shareLocation(null/*no preview*/);
                }
            }
        });

        updatingLabel = (TextView) findViewById(R.id.map_updating_location);
    }

    private void sendPreview() {
        Location selectedLocation = getSelectedLocation();
        // Snapshots whichever location getSelectedLocation returns; the progress dialog appears
        // before the work starts.
        new MapSnapshotTask(this, selectedLocation.getLatitude(), selectedLocation.getLongitude()) {
            @Override
            protected void onPostExecute(Object object) {
                deliverContent((Content) object);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showPreviewProgress();
            }

            private void deliverContent(Content content) {
                super.onPostExecute(content);
                DialogHelper.dismissSafely(progressDialog);
                // A failed snapshot shows a toast, but sharing still proceeds with a null preview.
                if(content == null) {
                    Toast.makeText(getApplicationContext(), R.string.location_share_preview_loading_error, Toast.LENGTH_SHORT).show();
                }
                shareLocation(content);
            }

        }.execute(new Void[0]);
    }

    private void shareLocation(Content preview) {
        Location selectedLocation = getSelectedLocation();
        // preview is null when sending without a snapshot.
        LocationInformation locationInfo = new LocationInformation(selectedLocation, preview);
        // Finishing happens only in the geocode callback, so cancelling the task in onPause
        // prevents a result from being delivered.
        shareTask = new ReverseGeocodeTask(this, locationInfo, new ReverseGeocodeTask.ResultCallback() {
            @Override
            public void onLocationResolved(LocationInformation locationInfo) {
                finishWithResult(locationInfo);
            }
        }, previewOnly);
        shareTask.execute(new Void[0]);
    }

    private void finishWithResult(LocationInformation locationInfo) {
        Intent intent = new Intent();
        intent.putExtra("location_info", locationInfo);
        // The result is set before finish so the caller receives it.
        setResult(Activity.RESULT_OK, intent);

        if(inCallMode) {
            //we need to notify the inCallService for location share
            Intent inCallIntent = new Intent(intent);
            inCallIntent.setClass(this, InCallService.class);
            inCallIntent.setAction("st.jibe.sca.intent.action.START_LOCATION_SHARE");
            inCallIntent.putExtras(getIntent().getExtras());
            startService(inCallIntent);
        }
        finish();
    }

    /**
     * Returns the marked location if there is one, otherwise the current location.
     */
    private Location getSelectedLocation() {
        return (markedLocation != null)
                ? markedLocation
                : currentLocation;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume: it reattaches the resolver callback and places the camera again.
        initLocation();
        boolean locationProviderEnabled = locationResolver.hasEnabledProvider();
        if (locationProviderEnabled) {
            // After a configuration change, updates were never stopped, so they are not restarted
            // and the flag is reset.
            if (!configChanged) {
                // Start location updates unless resuming after a configuration change
                updatingLabel.setVisibility(View.VISIBLE);
                locationResolver.start();
            } else {
                configChanged = false;
            }
        } else {
            showLocationSettingsDialog();
        }
    }

    private void retryLocation() {
        // Restarts updates after either dialog choice, even if no provider is enabled yet.
        locationResolver.start();
        updatingLabel.setVisibility(View.VISIBLE);
    }

    private void showLocationSettingsDialog() {
        buildLocationSettingsDialog().show();
    }

    private Dialog buildLocationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_location_config_title)
            .setMessage(R.string.dialog_location_config_text)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system location settings. On returning, onResume checks for an
                    // enabled provider again.
                    openLocationSettings(dialog);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cancel button and the back key lead to the same retry.
                    onLocationDialogDismissed(dialog);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onLocationDialogDismissed(dialog);
                }
            });
        return builder.create();
    }

    private void openLocationSettings(DialogInterface dialog) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        DialogHelper.dismissSafely(dialog);
    }

    private void onLocationDialogDismissed(DialogInterface dialog) {
        retryLocation();
        DialogHelper.dismissSafely(dialog);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the marked point and the preview flag are saved; the current location is fetched
        // again on resume.
        outState.putParcelable(STATE_MARKED_LOCATION, markedLocation);
        outState.putBoolean(STATE_LOCATION_SHARING_PREVIEW, previewOnly);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The flag is read by onPause and cleared by the next onResume.
        configChanged = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the callback so a paused activity gets no location updates.
        locationResolver.setCallback(null);
        if (!configChanged) {
            // Keep updates running across configuration changes
            locationResolver.stop();
        }
        if (shareTask != null) {
            // Cancelling the AsyncTask keeps its onPostExecute, and therefore finishWithResult,
            // from running.
            shareTask.cancel(true);
            shareTask = null;
        }
    }

    protected final void showPreviewProgress() {
        String message = getString(R.string.location_share_preview_loading);
        // Reuses an existing dialog, updating its message, instead of stacking a new one.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, message);
        } else {
            progressDialog.setMessage(message);
        }
    }
}
