// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps, not served): a marker kept in its
// map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> markers;
    private LatLng position;
    private final String title;
    private final int icon;
    private boolean visible = true;

    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon == null ? 0 : options.icon.resourceId;
        markers.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        // Like setPosition and setVisible, remove does not redraw the view; the real marker
        // updates at once.
        markers.remove(this);
    }
}
