/*
 * Sends a map point to the web service's geocodeMapLink method and hands the answer to every
 * registered listener, together with the point that was asked about. geocode posts the request on
 * one of two shared static clients, chosen by whether the calling thread has a Looper. Its
 * response handler decides between SUCESS and FAILURE, toGoogle rewrites a good answer, and
 * onGeocodeHttp passes it to the listeners. On a thread without a Looper the answer arrives before
 * geocode returns, so listeners have to be added before the call.
 */
package br.com.telletec.taxion.http;

import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.IneMapLink;
import br.com.telletec.taxion.ui.AppSingleton;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MapLink geocoding through the web service. The address it answers is handed to the listeners in
 * Google's geocoding JSON shape, so they read one form whichever service answered.
 */
public class ClsMapLinkAsyncHttpClient extends AsyncHttpClient {
    /**
     * result is the Google-shaped JSON string on SUCESS and null on FAILURE. latLngOri is the
     * point given to geocode, so a listener can match an answer to its request.
     */
    public interface IneMapLinkHttp {
        void onGeocodeHttp(IneMapLink.TypeRespMapLink typeRespMapLink, LatLng latLngOri, String result);
    }

    /**
     * Both clients are static, so every instance sends through the same pair.
     */
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    /**
     * Read once, when the class loads. Method names are appended directly to it, so the resource
     * has to end with whatever separator comes before a method name.
     */
    static final String API_URL = AppSingleton.getContext().getString(R.string.url_ws);

    /**
     * Read when the answer is delivered, so a listener added after that misses it. There is no way
     * to remove a listener.
     */
    private List<IneMapLinkHttp> mapLinkHttpListeners = new ArrayList<IneMapLinkHttp>();

    public ClsMapLinkAsyncHttpClient(){
        this.setTimeout(25000);
    }

    private static AsyncHttpClient getWcf(){
        // Threads without a Looper cannot receive async callbacks, so use the synchronous client there
        return Looper.myLooper() == null ? syncHttpClient : asyncHttpClient;
    }

    /**
     * Posts Lat, Lng, AppID and CodCli. Code 1 carries the address found; any other answer, an HTTP
     * error or a connection failure is reported as FAILURE with a null result.
     */
    public void geocode(final LatLng latLngOri, JSONObject jsonParams){
        // No Context is passed, so this request is not grouped under any Context. The parameters
        // go out as a UTF-8 JSON body.
        getWcf().post(null, API_URL + "geocodeMapLink", new StringEntity(jsonParams.toString(), "UTF-8"), "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                try {
                    // optInt gives 0 when "code" is missing or not a number, so that case counts
                    // as failure too. The thrown description never reaches the listeners.
                    if (res.optInt("code") != 1)
                        throw new Exception(res.optString("description"));
                    // getJSONObject throws when "value" is missing, and toGoogle throws on any
                    // missing field. Both cases end in the catch below.
                    onGeocodeHttp(IneMapLink.TypeRespMapLink.SUCESS, latLngOri, toGoogle(res.getJSONObject("value")));
                } catch (Exception e) {
                    // The try also wraps the SUCESS dispatch. A listener that throws there causes
                    // every listener to be called again, this time with FAILURE.
                    onGeocodeHttp(IneMapLink.TypeRespMapLink.FAILURE, latLngOri, null);
                }
            }

            // The three onFailure overloads cover a text error body, a JSON object body and a JSON
            // array body. All three drop the status and the cause.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onGeocodeHttp(IneMapLink.TypeRespMapLink.FAILURE, latLngOri, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onGeocodeHttp(IneMapLink.TypeRespMapLink.FAILURE, latLngOri, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onGeocodeHttp(IneMapLink.TypeRespMapLink.FAILURE, latLngOri, null);
            }
        });
    }

    /**
     * MapLink's {endereco: {logradouro, numero, bairro, cidade, uf, cep}, ponto: {latitude, longitude}}
     * as a Google answer with one result.
     */
    private static String toGoogle(JSONObject value) throws Exception {
        // getJSONObject and getString throw when a key is missing, so one absent field fails the
        // whole conversion.
        JSONObject end = value.getJSONObject("endereco");
        JSONObject ponto = value.getJSONObject("ponto");
        JSONArray components = new JSONArray();
        // Each pair maps a MapLink key to a Google component type. long_name and short_name both
        // get the same value.
        String[][] parts = {{"numero", "street_number"}, {"logradouro", "route"}, {"bairro", "sublocality"},
                {"cidade", "locality"}, {"uf", "administrative_area_level_1"}, {"cep", "postal_code"}};
        for (String[] part : parts)
            components.put(new JSONObject().put("long_name", end.getString(part[0])).put("short_name", end.getString(part[0]))
                    .put("types", new JSONArray().put(part[1])));
        // For example, logradouro "Rua A", numero "10", bairro "Centro", cidade "X", uf "SP" and
        // cep "00000-000" give "Rua A, 10 - Centro, X - SP, 00000-000, Brasil".
        String formatted = end.getString("logradouro") + ", " + end.getString("numero") + " - " + end.getString("bairro")
                + ", " + end.getString("cidade") + " - " + end.getString("uf") + ", " + end.getString("cep") + ", Brasil";
        JSONObject location = new JSONObject().put("lat", ponto.getDouble("latitude")).put("lng", ponto.getDouble("longitude"));
        JSONObject result = new JSONObject().put("address_components", components).put("formatted_address", formatted)
                .put("geometry", new JSONObject().put("location", location));
        // The output always has exactly one result and status "OK", serialized to a string.
        return new JSONObject().put("results", new JSONArray().put(result)).put("status", "OK").toString();
    }

    /**
     * Listeners are called in the order they were added.
     */
    private void onGeocodeHttp(IneMapLink.TypeRespMapLink typeResp, LatLng latLngOri, String result){
        for (IneMapLinkHttp mapLinkHttp : this.mapLinkHttpListeners) {
            mapLinkHttp.onGeocodeHttp(typeResp, latLngOri, result);
        }
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice for each answer.
     */
    public void addListener(IneMapLinkHttp mapLinkHttp){
        this.mapLinkHttpListeners.add(mapLinkHttp);
    }

}
