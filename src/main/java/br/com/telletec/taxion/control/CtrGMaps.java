/*
 * Resolves coordinates or addresses to geocoding results and hands them to registered listeners.
 * The constructor attaches one callback to each HTTP client: Google replies are forwarded unless
 * the lookup was not a Google one or Google reports OVER_QUERY_LIMIT, in which case the same
 * coordinates are retried through MapLink. MapLink replies are converted to the Google response
 * type and reach the same listeners. A separate method uses the device Geocoder instead, and only
 * the first listener added to each list is kept.
 */
package br.com.telletec.taxion.control;

import android.location.Address;
import android.location.Geocoder;

import br.com.telletec.taxion.http.ClsGMapsAsyncHttpClient;
import br.com.telletec.taxion.http.ClsGMapsAsyncHttpClient.IneGMapsHttp;
import br.com.telletec.taxion.http.ClsGMapsAsyncHttpClient.IneGMapsHttp.TypeFindGeocode;
import br.com.telletec.taxion.http.ClsMapLinkAsyncHttpClient;
import br.com.telletec.taxion.http.ClsMapLinkAsyncHttpClient.IneMapLinkHttp;
import br.com.telletec.taxion.model.IneGMaps;
import br.com.telletec.taxion.model.IneGMaps.TypeRespGMaps;
import br.com.telletec.taxion.model.IneMapLink;
import br.com.telletec.taxion.model.IneMapLink.TypeRespMapLink;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppSingleton;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CtrGMaps implements Serializable {

	private static final long serialVersionUID = 411244L;
	private List<IneGMaps> gMapsListeners = new ArrayList<IneGMaps>();
	private List<IneMapLink> mapLinkListeners = new ArrayList<IneMapLink>();
	private ClsGMapsAsyncHttpClient gMapsApi = new ClsGMapsAsyncHttpClient();
	private ClsMapLinkAsyncHttpClient mapLinkApi = new ClsMapLinkAsyncHttpClient();
	
	
	public CtrGMaps(){
		gMapsHttpListener();
		mapLinkHttpListener();
	}
	
	private void gMapsHttpListener() {
		gMapsApi.addListener(new IneGMapsHttp() {

			@Override
			public void onGeocodeHttp(TypeRespGMaps typeResp,LatLng latLngOri,String result, TypeFindGeocode type) {
				try {
					JSONObject res = new JSONObject(result);

					if(res != null){
						// Falls back to MapLink when not a Google lookup or Google's quota is exceeded
						if(type == TypeFindGeocode.GOOGLE && !res.getString("status").toUpperCase().equals("OVER_QUERY_LIMIT")){
							onGeocode(typeResp,latLngOri,result);
						} else {
							// For an address lookup latLngOri is null, so this fallback throws and
							// the catch below reports a null result.
							getGeocodeMapLinkLatLng(latLngOri, Double.valueOf(latLngOri.latitude).toString(), Double.valueOf(latLngOri.longitude).toString());
						}
					} else {
						onGeocode(typeResp,latLngOri,null);
					}
				} catch (Exception e) {
					// Unparseable JSON, a missing status field or a failed fallback all end here,
					// passing on the original response type with a null result.
					onGeocode(typeResp,latLngOri,null);
				}

			}
		});
	}
	
	private void mapLinkHttpListener() {
		mapLinkApi.addListener(new IneMapLinkHttp() {

			@Override
			public void onGeocodeHttp(TypeRespMapLink typeResp,LatLng latLngOri,String result) {
				// Any MapLink outcome other than SUCESS becomes FAILURE.
				onGeocode((typeResp == TypeRespMapLink.SUCESS)?TypeRespGMaps.SUCESS:TypeRespGMaps.FAILURE ,latLngOri,result);
			}
		});
	}

	/**
	 * latLng is the query text such as "-23.5,-46.6"; latLngOri is handed to the client separately
	 * from the query parameters and is what listeners get back with the result.
	 */
	public void getGeocodeGMapsLatLng(LatLng latLngOri, String latLng){
		RequestParams params;
		params = new RequestParams();
		params.put("latlng", latLng);
		params.put("sensor", "true");
		params.put("region", "br");
		params.put("language", "pt");
		gMapsApi.geocode(latLngOri, TypeFindGeocode.GOOGLE,params);
	}

	public void getGeocodeMapLinkLatLng(LatLng latLngOri, String lat,String lng){
		try {
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("Lat", lat);
			jsonParams.put("Lng", lng);
			jsonParams.put("AppID", "4");
			// Any exception while building or sending the request, including from this customer
			// lookup, is swallowed, so no listener hears about that request.
			jsonParams.put("CodCli", App.getAppStatus().getCli().getCodTelleTec());
			mapLinkApi.geocode(latLngOri, jsonParams);
		}catch (Exception e){}
	}

	/**
	 * Expects "lat,lng". Listeners get the first address line the device geocoder finds. If
	 * parsing or the lookup throws, or nothing is found, they get FAILURE with a null result.
	 */
	public void getGeocodeGMapsLatLngNew(LatLng latLngOri, String latLng){
		Geocoder geocoder = new Geocoder(AppSingleton.getContext(), Locale.getDefault());
		try {
			// Splitting "-23.5,-46.6" on the comma gives latitude -23.5 and longitude -46.6; text
			// without a comma throws on the second index.
			LatLng latLngBase = new LatLng(Double.parseDouble(latLng.split("\\,")[0]),
					Double.parseDouble(latLng.split("\\,")[1]));
			// The Geocoder call blocks the calling thread and asks for at most one address.
			List<Address> found = geocoder.getFromLocation(latLngBase.latitude, latLngBase.longitude, 1);
			onGeocode(TypeRespGMaps.SUCESS,latLngOri,found.get(0).getAddressLine(0));
		}catch (Exception e){
			onGeocode(TypeRespGMaps.FAILURE,latLngOri,null);
		}
	}

	public void getGeocodeGMapsAddress(String address){
		RequestParams params;
		params = new RequestParams();
		params.put("address", address);
		params.put("sensor", "true");
		params.put("region", "br");
		params.put("language", "pt");
		// An address lookup has no origin coordinates, so listeners receive null for latLngOri.
		gMapsApi.geocode(null, TypeFindGeocode.GOOGLE,params);
	}
	
	/**
	 * Both the Google and the MapLink paths deliver their results through this method.
	 */
	private void onGeocode(TypeRespGMaps typeResp, LatLng latLngOri, String result) {
		for (IneGMaps gMapsListener : gMapsListeners) {
			gMapsListener.onGeocode(typeResp,latLngOri, result);
        }
    }
	
	/**
	 * Notifies MapLink-typed listeners with the raw MapLink response type.
	 */
	private void onGeocodeMaplLink(TypeRespMapLink typeResp,LatLng latLngOri, String result) {
		for (IneMapLink mapListener : mapLinkListeners) {
			mapListener.onGeocode(typeResp,latLngOri, result);
        }
    }

	public void addListener(IneGMaps listener) {
		// Registration succeeds only while the list is empty; a second listener is silently
		// ignored, and this class offers no way to replace the first.
		if(gMapsListeners.size() == 0){
			this.gMapsListeners.add(listener);
		}
	}
	
	public void addMapLinkListener(IneMapLink listener) {
		if(mapLinkListeners.size() == 0){
			this.mapLinkListeners.add(listener);
		}
	}
}
