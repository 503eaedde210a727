/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Play services, which no registry
 * serves as a jar. A plain stand-in for an analytics service: it takes the settings the app makes
 * and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }

    /**
     * Empty bodies: these settings change nothing here.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
