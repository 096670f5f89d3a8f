/*
 * Same shape as IneGMaps but with its own enum, so TypeRespMapLink and TypeRespGMaps values are
 * not interchangeable.
 */
package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Result of a MapLink geocoding lookup.
 */
public interface IneMapLink {

    enum TypeRespMapLink {SUCESS, FAILURE}

    void onGeocode(TypeRespMapLink typeRespMapLink, LatLng latLngOri, String result);

}
