/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps API (Google Play
 * services), which no registry serves as a jar: a camera move, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
