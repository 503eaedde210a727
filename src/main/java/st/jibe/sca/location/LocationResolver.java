/*
 * Gets the device position from the GPS and network providers and hands each accepted fix to a
 * registered callback. The constructor ranks the known providers into a primary and a secondary
 * slot. start subscribes one shared listener to whichever of them is enabled and arms a 30 second
 * timer, and stop removes both the listener and the timer. Primary fixes are delivered as
 * preferred. Another provider's fix is delivered only while no fix is stored. When the timer
 * fires, the newest last known fix is delivered as preferred. Nothing stops the resolver except a
 * call to stop.
 */
package st.jibe.sca.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationResolver {
    
    private static final String TAG = LocationResolver.class.getCanonicalName();
    
    /**
     * This is 30 seconds in milliseconds, after which onTimeout falls back to the last known fix.
     */
    private static final long ENABLED_LOCATION_REQUEST_TIMEOUT = 30 * 1000;
    
    private final Context appContext;
    
    /**
     * Makes repeated start or stop calls do nothing; it becomes STARTED only when updates are
     * actually requested.
     */
    private State state;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Holds the most recently delivered fix. requestUpdates clears it, which is what lets the
     * first non-preferred fix through.
     */
    private Location lastLocation;
    private String primaryProvider;
    
    private String secondaryProvider;
    /**
     * Sorts providers that need satellites first, then those that need a network, then those that
     * need cell. For example, compare(gps, network) returns -1 when only GPS needs satellites, so
     * GPS ends up primary. Two providers that both need satellites compare as 0.
     */
    private Comparator<LocationProvider> providerComparator = new Comparator<LocationProvider>() {
        @Override
        public int compare(LocationProvider lhs, LocationProvider rhs) {
            int result = -1;
            if (!lhs.requiresSatellite() || rhs.requiresSatellite()) {
                if (!lhs.requiresSatellite() && rhs.requiresSatellite()) {
                    result = 1;
                } else if (lhs.requiresSatellite() && rhs.requiresSatellite()) {
                    result = 0;
                } else if (!lhs.requiresNetwork() || rhs.requiresNetwork()) {
                    if (!lhs.requiresNetwork() && rhs.requiresNetwork()) {
                        result = 1;
                    } else if (lhs.requiresNetwork() && rhs.requiresNetwork()) {
                        result = 0;
                    } else if (!lhs.requiresCell() || rhs.requiresCell()) {
                        if (!lhs.requiresCell() && rhs.requiresCell()) {
                            result = 1;
                        } else if (lhs.requiresCell() && rhs.requiresCell()) {
                            result = 0;
                        } else {
                            result = 0;
                        }
                    }
                }
            }
            return result;
        }
    };
    
    private Handler handler;
    
    private Runnable timeoutRunnable;
    
    private LocationCallback callback;
    
    /**
     * Only the application context is kept, so the resolver never holds on to the caller's
     * activity.
     */
    public LocationResolver(Context context) {
        this.appContext = context.getApplicationContext();
        this.configure(this.appContext);      
        this.initHandler();
        // This runs after configure because listing providers uses the LocationManager set there.
        this.initProviders();
    }
    
    private void configure(Context context) {
        this.state = State.STOPPED;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationListener = this.createLocationListener();
    }
    
    /**
     * new Handler() binds to the calling thread's Looper, so the resolver must be built on a
     * Looper thread, and the timeout runs on that thread.
     */
    private void initHandler() {
        // the handler runs a timeout fallback in case no location update arrives in time
        this.handler = new Handler();
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            } 
        };
    }
    
    private void initProviders() {
        List<LocationProvider> providers = listEnabledProviders();
        Collections.sort(providers, this.providerComparator);
        this.selectProviders(providers);
    }
    
    private void selectProviders(List<LocationProvider> providers) {
        // by default, we know our providers...
        this.primaryProvider = LocationManager.GPS_PROVIDER;
        this.secondaryProvider = LocationManager.NETWORK_PROVIDER;
        
        int size = providers.size();
        // With no candidates, the GPS and network defaults stay. With one candidate, it fills both
        // slots, so primary and secondary are the same provider.
        if (size == 0) {
            Log.e(TAG, "no providers available");            
        } else if (size == 1) {
            this.primaryProvider = providers.get(0).getName();
            this.secondaryProvider = providers.get(0).getName();
        } else {
            this.primaryProvider = providers.get(0).getName();
            this.secondaryProvider = providers.get(1).getName();
        }
    }
    
    private List<LocationProvider> listEnabledProviders() {
        // getProviders(false) returns disabled providers too; whether each one is enabled is
        // checked later, through isProviderEnabled.
        List<String> providers = this.locationManager.getProviders(false);
        List<LocationProvider> result = new ArrayList<LocationProvider>(providers.size());
        for (String provider : providers) {
            // only the GPS and network providers are used
            if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) || LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(provider)) {
                result.add(this.locationManager.getProvider(provider));
            }
        }
        
        return result;
    }
    
    private LocationListener createLocationListener() {
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                LocationResolver.this.handleLocation(location);
            }
            
            @Override
            public void onProviderDisabled(String provider) { }
            
            @Override
            public void onProviderEnabled(String provider) { }
            
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }
        };
        return locationListener;        
    }
    
    public final void setCallback(LocationCallback callback) {
        this.callback = callback;
    }
 
    /**
     * When the primary provider is disabled, every fix counts as preferred.
     */
    private boolean isPreferred(String provider) {
        return this.isPrimaryEnabled() ? this.primaryProvider.equals(provider) : true;
    }
    
    private boolean isPrimaryEnabled() {
        return this.isProviderEnabled(this.primaryProvider);
    }
    
    private boolean isSecondaryEnabled() {
        return this.isProviderEnabled(this.secondaryProvider);
    }
    
    private boolean isProviderEnabled(String provider) {
        // An empty or null provider name counts as disabled and is never passed to
        // LocationManager.
        return TextUtils.isEmpty(provider) ? false : this.locationManager.isProviderEnabled(provider);
    }
    
    public final boolean hasEnabledProvider() {
        return this.isPrimaryEnabled() || this.isSecondaryEnabled();
    }
    
    public final Location getLocation() {
        return this.lastLocation;
    }
    
    /**
     * If no provider is enabled but a cached fix exists, that fix is delivered at once as
     * preferred and the state stays STOPPED. With no enabled provider and no cached fix, the else
     * branch still runs: it subscribes to nothing, and the timeout later delivers whatever last
     * known fix exists then, possibly null.
     */
    public final void start() {
        if (this.state != State.STARTED) {
            
            Location last = this.findLastKnownLocation();
            if (!this.hasEnabledProvider() && last != null) {
                this.deliver(last, true);
            } else {
                this.state = State.STARTED;
                this.requestUpdates();
                this.scheduleTimeout();
            }
        }
    }
    
    private void requestUpdates() {
        this.lastLocation = null;
        try {
            // Both providers share one listener, so handleLocation tells their fixes apart by
            // provider name.
            if (this.isSecondaryEnabled()) {
                // requests location updates from the secondary provider as soon as possible
                this.locationManager.requestLocationUpdates(this.secondaryProvider, 0, 0, this.locationListener);
            }
            if (this.isPrimaryEnabled()) {
                // requests location updates from the primary provider as soon as possible            
                this.locationManager.requestLocationUpdates(this.primaryProvider, 0, 0, this.locationListener);
            }
        } catch (SecurityException se) {
            Log.e(TAG, "Cannot subscribe to location updates");
        }
    }
    
    /**
     * Only stop cancels this timer, so onTimeout still fires 30 seconds after start even when
     * fixes have arrived, unless stop was called first.
     */
    private void scheduleTimeout() {
        // don't wait forever for a location update
        this.handler.postDelayed(this.timeoutRunnable, ENABLED_LOCATION_REQUEST_TIMEOUT);
    }
    
    private void handleLocation(Location location) {
        boolean preferred = this.isPreferred(location.getProvider());
        // a location from the preferred provider is always accepted,
        // a location from any other provider only if it's the first one arrived
        if (preferred || this.lastLocation == null) {
            this.deliver(location, preferred);
        }
    }
    
    /**
     * The fix is stored before the callback runs, so getLocation inside the callback already
     * returns it. Without a callback, the fix is only stored.
     */
    private void deliver(Location location, boolean preferred) {
        this.lastLocation = location;
        if (this.callback != null) {
            this.callback.onLocationResult(this.lastLocation, preferred);
        }        
    }
    
    /**
     * Neither the subscription nor the state changes here, so later fixes from the listener can
     * still be delivered after this.
     */
    private void onTimeout() {
        Location last = this.findLastKnownLocation();
        this.deliver(last, true);
    }
    
    private Location findLastKnownLocation() {
        Location result = null;
        try {
            LocationManager locationManager = (LocationManager) this.appContext.getSystemService(Context.LOCATION_SERVICE);
            Location gpsLocation = locationManager.getLastKnownLocation(this.primaryProvider);
            // getTime is the fix's timestamp in milliseconds since the epoch, so the larger value
            // is newer, and a missing fix counts as 0. For example, primary at 1000 and secondary
            // at 2000 picks the secondary fix. A tie, or two missing fixes, returns the secondary
            // result, which may be null.
            long gpsLocationAge = gpsLocation != null ? gpsLocation.getTime() : 0;
            Location networkLocation = locationManager.getLastKnownLocation(this.secondaryProvider);
            long networkLocationAge = networkLocation != null ? networkLocation.getTime() : 0;
            
            result = gpsLocationAge > networkLocationAge ? gpsLocation : networkLocation;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return result;
    }
    
    public final void stop() {
        if (this.state != State.STOPPED) {
            this.state = State.STOPPED;            
            // The pending timeout is removed along with the listener, so no fallback delivery
            // follows a stop.
            this.handler.removeCallbacks(this.timeoutRunnable);
            try {
                this.locationManager.removeUpdates(this.locationListener);
            } catch (SecurityException se) {
                Log.e(TAG, "Cannot remove location updates listener", se);
            }
        }
    }
    
    private static enum State {
        STARTED, STOPPED;
    }
        
	/**
	 * The location may be null when it comes from the timeout. preferred is true for
	 * primary-provider fixes and for the start and timeout fallbacks.
	 */
	public static interface LocationCallback {
		public void onLocationResult(Location location, boolean preferred);
	}
}
