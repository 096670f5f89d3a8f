/*
 * Pairs a taxi's display data with the map Marker drawn for it. setPosition only updates the
 * stored LatLng. It does not move the marker on the map.
 */
package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A taxi shown on the map: its icon, title, position and the map marker drawn for it.
 */
public class ClsMarkerTaxi {

    private int ico;
    private String titulo;
    private LatLng position;
    /**
     * Held by reference, and stays null until setMarker is called.
     */
    private Marker marker;

    public int getIco() {
        return ico;
    }

    public void setIco(int ico) {
        this.ico = ico;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
