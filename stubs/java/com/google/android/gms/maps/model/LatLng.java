// Stand-in for com.google.android.gms.maps.model.LatLng (Google Maps, not served): a point in degrees.
package com.google.android.gms.maps.model;

import java.io.Serializable;

public final class LatLng implements Serializable {

    private static final long serialVersionUID = 1L;

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Values are stored as given with no equals; the real LatLng clamps and wraps them.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
