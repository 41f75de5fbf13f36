/*
 * Stand-in for Google Play services (maps and location): the published classes bind to the
 * Google Play services app on the device, which no machine here has. Only what the app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A plain view; the map keeps what the app puts on it. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Draws nothing: an empty frame stands where the published fragment shows its map view.
        return new FrameLayout(inflater.getContext());
    }

    /** This map has nothing to load, so it is handed over at once, on the calling main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
