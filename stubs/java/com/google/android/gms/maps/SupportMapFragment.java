// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps, not served): its view is a plain
// pale-green area on which the map's visible markers are drawn with their icons at their projected points.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    private static class MapView extends View {

        GoogleMap map;

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xFFDDEEDD);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Projection projection = map.getProjection();
            for (Marker marker : map.getMarkers()) {
                // A marker without a drawable icon is not drawn, where the real map shows a
                // default marker.
                Bitmap icon = BitmapFactory.decodeResource(getResources(), marker.getIcon());
                if (!marker.isVisible() || icon == null) continue;
                Point p = projection.toScreenLocation(marker.getPosition());
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext());
        map = new GoogleMap(view);
        view.map = map;
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
