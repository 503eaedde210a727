/*
 * Stand-in for com.flurry.android.FlurryAgent of the Flurry analytics agent, which no registry
 * serves. A plain stand-in for an analytics service: it takes the settings, sessions and events
 * the app reports and sends nothing anywhere. Only the members the app calls are here.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Every body is empty: no session starts and no event is sent, unlike Flurry's agent.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setVersionName(String versionName) {
    }

    public static void setUserId(String userId) {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, boolean timed) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static void endTimedEvent(String eventId) {
    }
}
