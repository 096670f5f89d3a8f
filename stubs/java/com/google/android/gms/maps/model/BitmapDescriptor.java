// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps, not served): names the
// drawable resource a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
