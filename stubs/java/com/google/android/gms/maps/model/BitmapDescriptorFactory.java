// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps, not served).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
