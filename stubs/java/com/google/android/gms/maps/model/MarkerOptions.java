/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps API (Google Play
 * services), which no registry serves as a jar: the title, position and image of a marker to add.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    String title;
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
