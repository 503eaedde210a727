/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps API (Google
 * Play services), which no registry serves as a jar: where the map camera points and its zoom,
 * built with CameraPosition.Builder.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // A null target is kept here; the library's CameraPosition rejects it.
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {

        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
