/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which no
 * registry serves as a jar. Only the status the app compares against is here.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Google Play services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
