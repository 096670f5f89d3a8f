/*
 * The callback reports SUCESS or FAILURE, together with the LatLng that was looked up and the
 * result as text.
 */
package br.com.telletec.taxion.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Result of a geocoding lookup (Google, or MapLink in Google's JSON shape).
 */
public interface IneGMaps {

    enum TypeRespGMaps {SUCESS, FAILURE}

    void onGeocode(TypeRespGMaps typeRespGMaps, LatLng latLngOri, String result);

}
