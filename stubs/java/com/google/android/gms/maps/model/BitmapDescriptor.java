/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps API (Google
 * Play services), which no registry serves as a jar: an opaque marker image. This host draws no
 * map, so it carries nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
