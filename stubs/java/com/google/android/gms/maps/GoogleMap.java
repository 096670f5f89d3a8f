// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps, not served): a plain map that keeps its
// camera and markers and redraws its view when they change; no tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.change.apply(this);
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once; the real map animates the move.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        view.invalidate();
        return marker;
    }

    /**
     * This method is not in the Maps API, and it hands out the live list.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    int getWidth() {
        return view.getWidth();
    }

    int getHeight() {
        return view.getHeight();
    }
}
