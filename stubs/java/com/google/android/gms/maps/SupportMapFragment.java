/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps API (Google Play
 * services), which no registry serves as a jar: the support-library fragment that a layout names
 * to hold the map. Its view is an empty frame, as this host draws no map; getMap returns the
 * fragment's GoogleMap model.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty frame: no map view is made, unlike the library's fragment.
        return new FrameLayout(inflater.getContext());
    }

    public final GoogleMap getMap() {
        return map;
    }
}
