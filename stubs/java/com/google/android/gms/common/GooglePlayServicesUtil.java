/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services, which
 * no registry serves as a jar. A plain stand-in for a device service: the Play services of this
 * host are its own stand-ins (the maps of stubs/java/com/google/android/gms/maps), so the
 * availability check reports them present, ConnectionResult.SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS without looking at the device, unlike the library.
        return ConnectionResult.SUCCESS;
    }
}
