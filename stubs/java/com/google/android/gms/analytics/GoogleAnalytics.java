/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Play services, which no
 * registry serves as a jar. A plain stand-in for an analytics service: one instance per process
 * that keeps the app-wide opt-out flag and hands out trackers that send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private volatile boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public Tracker newTracker(String trackingId) {
        // The tracking id is ignored, and the tracker sends nothing, unlike the library's.
        return new Tracker();
    }
}
