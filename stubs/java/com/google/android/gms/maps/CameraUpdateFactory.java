// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps, not served).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(map -> new CameraPosition(target, zoom));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(map -> new CameraPosition(map.getCameraPosition().target, zoom));
    }

    /** Centres the box and takes the largest zoom at which it fits the map view less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            float zoom = map.getCameraPosition().zoom;
            int width = map.getWidth() - 2 * padding, height = map.getHeight() - 2 * padding;
            // When the view has no size after padding, the current zoom is kept, whereas the real
            // map throws IllegalStateException.
            if (width > 0 && height > 0) {
                double dx = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
                double dy = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
                double scale = Math.min(dx > 0 ? width / dx : Double.MAX_VALUE, dy > 0 ? height / dy : Double.MAX_VALUE);
                zoom = (float) Math.min(21, Math.log(scale) / Math.log(2));
            }
            return new CameraPosition(bounds.getCenter(), zoom);
        });
    }
}
