/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps API (Google Play
 * services), which no registry serves as a jar: a marker placed on the map, which can be moved.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;
    private LatLng position;

    public Marker(MarkerOptions options) {
        this.title = options.title;
        this.position = options.position;
    }

    public void setPosition(LatLng position) {
        // Only the field changes; the real marker moves on screen.
        this.position = position;
    }

    @Override
    public String toString() {
        return "Marker " + title + " at " + position;
    }
}
