/*
 * Sends geocode requests to a base URL read from the app's string resources, and reports each
 * outcome to every registered listener. Requests go through two shared static loopj clients,
 * chosen by whether the calling thread has a Looper. The timeout set in the constructor applies to
 * this instance, while the static clients keep their own settings. Each callback passes back the
 * original LatLng and lookup type, so a listener can match results to requests.
 */
package br.com.telletec.taxion.http;

import android.os.Looper;

import br.com.telletec.taxion.model.IneGMaps;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClsGMapsAsyncHttpClient extends AsyncHttpClient {
    public interface IneGMapsHttp {
        public enum TypeFindGeocode {
            GOOGLE,
            MAPLINK
        }
        void onGeocodeHttp(IneGMaps.TypeRespGMaps typeRespGMaps, LatLng latLng,
                           String result, TypeFindGeocode typeFindGeocode);
    }

    /**
     * Both clients are shared by all instances of this class.
     */
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    /**
     * Resolved when the class is initialised, so AppSingleton must already hold a Context at first
     * use.
     */
    static final String API_URL = br.com.telletec.taxion.ui.AppSingleton.getContext().getString(br.com.telletec.taxion.R.string.url_google_maps);
    static final String API_FORMAT = "/json";

    private List<IneGMapsHttp> gMapsHttpListeners = new ArrayList<IneGMapsHttp>();

    public ClsGMapsAsyncHttpClient(){
        this.setTimeout(25000);
    }

    /**
     * Example: "geocode" becomes API_URL + "geocode" + "/json".
     */
    private String getAbsoluteUrl(String method) {
        return API_URL + method + API_FORMAT;
    }

    public void get(String method, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // With null params the overload without params is used, so no query string is added.
        if (params != null)
            getWcf().get(this.getAbsoluteUrl(method), params, responseHandler);
        else
            getWcf().get(this.getAbsoluteUrl(method), responseHandler);
    }

    public void post(String method, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getWcf().post(this.getAbsoluteUrl(method), params, responseHandler);
    }

    private static AsyncHttpClient getWcf(){
        // Threads without a Looper cannot receive async callbacks, so use the synchronous client there
        return Looper.myLooper() == null ? syncHttpClient : asyncHttpClient;
    }


    /**
     * Add listeners before calling this. With the synchronous client the callbacks run on this
     * thread before geocode returns.
     */
    public void geocode(final LatLng latLngOri, final IneGMapsHttp.TypeFindGeocode type, RequestParams geocodeParams){
        this.get("geocode", geocodeParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);
                // The parsed JSON is serialised back to a string for listeners, which receive
                // SUCESS along with the text.
                onGeocodeHttp(IneGMaps.TypeRespGMaps.SUCESS, latLngOri, res.toString(), type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                onGeocodeHttp(IneGMaps.TypeRespGMaps.FAILURE, latLngOri, null, type);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                super.onFailure(statusCode, headers, throwable, errorResponse);
                onGeocodeHttp(IneGMaps.TypeRespGMaps.FAILURE, latLngOri, null, type);
            }
        });
    }

    private void onGeocodeHttp(IneGMaps.TypeRespGMaps typeResp, LatLng latLngOri, String result, IneGMapsHttp.TypeFindGeocode type){
        // Listeners are called in the order they were added. A listener added twice is called
        // twice.
        for (IneGMapsHttp gMapsHttp : this.gMapsHttpListeners) {
            gMapsHttp.onGeocodeHttp(typeResp, latLngOri, result, type);
        }
    }

    public void addListener(IneGMapsHttp gMapsHttp){
        this.gMapsHttpListeners.add(gMapsHttp);
    }

}
