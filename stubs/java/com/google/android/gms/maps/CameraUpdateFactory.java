/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps API (Google Play
 * services), which no registry serves as a jar. Only the move to a given camera position, which
 * the app uses, is here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
