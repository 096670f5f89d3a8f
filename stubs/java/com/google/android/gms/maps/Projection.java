// Stand-in for com.google.android.gms.maps.Projection (Google Maps, not served): Web Mercator between points
// and pixels of the map view, the camera target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    /** Pixels from the world's west edge at zoom 0 (a 256-pixel world). */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    private double scale() {
        return Math.pow(2, map.getCameraPosition().zoom);
    }

    public Point toScreenLocation(LatLng point) {
        LatLng target = map.getCameraPosition().target;
        double s = scale();
        // Bearing and tilt are ignored, which the real projection takes into account.
        return new Point((int) Math.round((worldX(point.longitude) - worldX(target.longitude)) * s + map.getWidth() / 2.0),
                (int) Math.round((worldY(point.latitude) - worldY(target.latitude)) * s + map.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        LatLng target = map.getCameraPosition().target;
        double s = scale();
        double x = worldX(target.longitude) + (point.x - map.getWidth() / 2.0) / s;
        double y = worldY(target.latitude) + (point.y - map.getHeight() / 2.0) / s;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256))));
        return new LatLng(latitude, x / 256 * 360 - 180);
    }
}
