// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps, not served): keeps the switches.
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * The switches are kept but never read, so the view never changes.
     */
    private boolean compassEnabled = true;
    private boolean zoomControlsEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
