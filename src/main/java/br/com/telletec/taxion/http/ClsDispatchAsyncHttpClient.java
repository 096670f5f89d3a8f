/*
 * Sends the app's dispatch requests to the web service and turns each answer into listener
 * callbacks. Every public request method calls post with its method name. post picks the
 * synchronous or asynchronous shared client, parses the reply into a ClsMessageHttpClient and
 * hands it to an IneAnswer. That answer reads the value into rides, routes, messages, businesses
 * or markers and calls the matching IneDispHttp method on every listener. numberCalls and the ids
 * are only echoed back, and failures arrive the same way with code CODE_NO_CONNECTION.
 */
package br.com.telletec.taxion.http;

import android.content.Context;
import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsMessageRide;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.ui.App;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatch calls of the web service. Every request posts the caller's JSON to the web-service
 * base + the method name; the answer {"code","description","value"} reaches the listeners as a
 * ClsMessageHttpClient plus the objects read from its value. Like ClsGMapsAsyncHttpClient, all
 * instances share the two static clients.
 */
public class ClsDispatchAsyncHttpClient extends AsyncHttpClient {
	/**
	 * One callback per request type. Each receives the request's echoed arguments, the objects
	 * read from the value (null or empty when the code is not 1) and the response itself.
	 */
	public interface IneDispHttp {
		void onGetListBusinessNameHttp(int numberCalls, String filter, ArrayList<ClsBusiness> bus, ClsMessageHttpClient resp);
		void onGetBusinessNameHttp(int numberCalls, String code, String name, ClsMessageHttpClient resp);
		void setRemoveDispatchHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);
		void getVtrsPerimeterHttp(int numberCalls, String lat, String lon, ClsMessageHttpClient resp);
		void onSetRatingHttp(int numberCalls, int corridaID, float rating, String obs, ClsMessageHttpClient resp);
		void onSetDispatchMessageHttp(int numberCalls, String corridaId, long messageId, String msg, ClsMessageRide message, ClsMessageHttpClient resp);
		void onDownloadPhotoDispatchHttp(String corridaId, ClsMessageHttpClient resp);
		void setPaymentHttp(int numberCalls, String corridaId, String type, String valor, String authentication, ClsMessageHttpClient resp);
		void onGetLastCorridaHttp(int numberCalls, ArrayList<ClsRide> ride, String listRideSerie, ClsMessageHttpClient resp);
		void onSetDispatchTripuladoHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);
		void onSetDispatchStatusRenewHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp);
		void onGetInfoLastDispatchHttp(int numberCalls, ClsRide ride, ClsRoute route, ClsMessageRide message, ClsMessageHttpClient resp);
		void onGetLastOSHttp(int numberCalls, String corridaID, ClsMessageHttpClient resp);
		void onGetInfoDispatchHttp(int numberCalls, String corridaID, ClsRide ride, ClsRoute route, ClsMessageRide message, ClsMessageHttpClient resp);
		void onSetCancelDispatchHttp(int numberCalls, String corridaID, ClsMessageHttpClient resp);
		void onGetTaxiPostHttp(int numberCalls, ClsDispatch dis, ClsMessageHttpClient resp);
	}

	/** Code given to a request that got no readable answer; the controllers retry it. */
	static final int CODE_NO_CONNECTION = 99;

	/**
	 * Because both clients are static, cancelRequests on any instance also reaches requests
	 * started by other instances.
	 */
	public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
	public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

	/**
	 * The application context, which is also the tag passed with every request.
	 */
	private final Context ctx;
	/**
	 * The base address read from resources; each call appends its method name, e.g. base +
	 * "getLastOS".
	 */
	private final String apiUrl;
	/**
	 * Filled by addListener. Every callback goes to each listener in the order added, and
	 * listeners are never removed.
	 */
	private List<IneDispHttp> dispHttpListeners = new ArrayList<IneDispHttp>();

	private interface IneAnswer {
		void onAnswer(ClsMessageHttpClient resp);
	}

	public ClsDispatchAsyncHttpClient(Context ctx) {
		this.setTimeout(25000);
		// Requests are tagged with the application context, the one CtrDispatch cancels with.
		this.ctx = ctx.getApplicationContext();
		this.apiUrl = ctx.getString(R.string.url_ws);
	}

	private static AsyncHttpClient getWcf() {
		// Threads without a Looper cannot receive async callbacks, so use the synchronous client there
		return Looper.myLooper() == null ? syncHttpClient : asyncHttpClient;
	}

	private void post(String method, JSONObject params, final IneAnswer answer) {
		// The params JSON goes as the UTF-8 request body with content type application/json.
		StringEntity entity = new StringEntity(params.toString(), "UTF-8");
		getWcf().post(ctx, apiUrl + method, entity, "application/json", new TextHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String res) {
				ClsMessageHttpClient resp;
				try {
					JSONObject obj = new JSONObject(res);
					// A JSON null value becomes Java null, so the readers below can test the value
					// with ==.
					Object value = obj.isNull("value") ? null : obj.get("value");
					// A missing or non-integer code throws and ends in the catch below, as does a
					// body that is not JSON; a missing description becomes "".
					resp = new ClsMessageHttpClient(obj.getInt("code"), obj.optString("description"), value);
				} catch (Exception e) {
					// An unreadable body is reported with the same code as a failed connection, so
					// listeners handle both cases alike.
					resp = new ClsMessageHttpClient(CODE_NO_CONNECTION, "Resposta inválida do servidor", null);
				}
				answer.onAnswer(resp);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
				// Any HTTP error status or network failure reaches the answer as
				// CODE_NO_CONNECTION with no value.
				answer.onAnswer(new ClsMessageHttpClient(CODE_NO_CONNECTION, "Falha de conexão com o servidor", null));
			}
		});
	}

	/** Cancels what the shared clients are running for the context. */
	@Override
	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		// Both clients are cancelled because a request may have gone through either one, depending
		// on the calling thread.
		asyncHttpClient.cancelRequests(context, mayInterruptIfRunning);
		syncHttpClient.cancelRequests(context, mayInterruptIfRunning);
	}

	public void getTaxiPost(final int numberCalls, final ClsDispatch dis, JSONObject params) {
		post("getTaxiPost", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				for (IneDispHttp l : dispHttpListeners) l.onGetTaxiPostHttp(numberCalls, dis, resp);
			}
		});
	}

	public void setCancelDispatch(final int numberCalls, final String corridaID, JSONObject params) {
		post("setCancelDispatch", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				for (IneDispHttp l : dispHttpListeners) l.onSetCancelDispatchHttp(numberCalls, corridaID, resp);
			}
		});
	}

	public void getInfoDispatch(final int numberCalls, final String corridaID, JSONObject params) {
		post("getInfoDispatch", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				// Only code 1 carries the info object, which holds optional "ride", "route" and
				// "messages"; for any other code all three reach the listener as null.
				JSONObject v = resp.getCode() == 1 ? (JSONObject) resp.getValue() : null;
				ClsRide ride = v != null ? toRide(v.optJSONObject("ride")) : null;
				ClsRoute route = v != null ? toRoute(v.optJSONObject("route")) : null;
				// A missing "messages" array still gives an empty ClsMessageRide rather than null,
				// because toMessageRide accepts null.
				ClsMessageRide message = v != null ? toMessageRide(v.optJSONArray("messages")) : null;
				for (IneDispHttp l : dispHttpListeners) l.onGetInfoDispatchHttp(numberCalls, corridaID, ride, route, message, resp);
			}
		});
	}

	public void getInfoLastDispatch(final int numberCalls, JSONObject params) {
		post("getInfoLastDispatch", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				// Read the same way as in getInfoDispatch, but with no ride id to echo back.
				JSONObject v = resp.getCode() == 1 ? (JSONObject) resp.getValue() : null;
				ClsRide ride = v != null ? toRide(v.optJSONObject("ride")) : null;
				ClsRoute route = v != null ? toRoute(v.optJSONObject("route")) : null;
				ClsMessageRide message = v != null ? toMessageRide(v.optJSONArray("messages")) : null;
				for (IneDispHttp l : dispHttpListeners) l.onGetInfoLastDispatchHttp(numberCalls, ride, route, message, resp);
			}
		});
	}

	public void getLastOS(final int numberCalls, JSONObject params) {
		post("getLastOS", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				// On code 1 the value is the ride id text; otherwise the listener gets null.
				String corridaID = resp.getCode() == 1 ? (String) resp.getValue() : null;
				for (IneDispHttp l : dispHttpListeners) l.onGetLastOSHttp(numberCalls, corridaID, resp);
			}
		});
	}

	public void setDispatchTripulado(final int numberCalls, final String corridaID, JSONObject params) {
		post("setDispatchTripulado", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				for (IneDispHttp l : dispHttpListeners) l.onSetDispatchTripuladoHttp(numberCalls, corridaID, resp);
			}
		});
	}

	public void setDispatchStatusRenew(final int numberCalls, final String corridaID, JSONObject params) {
		post("setDispatchStatusRenew", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				for (IneDispHttp l : dispHttpListeners) l.onSetDispatchStatusRenewHttp(numberCalls, corridaID, resp);
			}
		});
	}

	/** Hands on the rides the server lists and its series text (",12,15"). */
	public void getLastCorrida(final int numberCalls, JSONObject params) {
		post("getLastCorrida", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				// Answers with other codes still deliver an empty list and an empty serie, never
				// null.
				ArrayList<ClsRide> rides = new ArrayList<ClsRide>();
				String serie = "";
				if (resp.getCode() == 1) {
					JSONObject v = (JSONObject) resp.getValue();
					JSONArray arr = v.optJSONArray("rides");
					// A missing "rides" array gives no rides, and a missing "serie" gives "".
					for (int i = 0; arr != null && i < arr.length(); i++) rides.add(toRide(arr.optJSONObject(i)));
					serie = v.optString("serie");
				}
				for (IneDispHttp l : dispHttpListeners) l.onGetLastCorridaHttp(numberCalls, rides, serie, resp);
			}
		});
	}

	/** An empty result comes as a text value, which stays the response value. */
	public void getListBusinessName(final int numberCalls, final String filter, JSONObject params) {
		post("getListBusinessName", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				ArrayList<ClsBusiness> bus = new ArrayList<ClsBusiness>();
				// The code is not checked here: any array value becomes businesses, and anything
				// else leaves the list empty.
				if (resp.getValue() instanceof JSONArray) {
					JSONArray arr = (JSONArray) resp.getValue();
					for (int i = 0; i < arr.length(); i++) {
						ClsBusiness b = new ClsBusiness();
						// Missing code or name fields read as "".
						b.setCode(arr.optJSONObject(i).optString("code"));
						b.setName(arr.optJSONObject(i).optString("name"));
						bus.add(b);
					}
				}
				for (IneDispHttp l : dispHttpListeners) l.onGetListBusinessNameHttp(numberCalls, filter, bus, resp);
			}
		});
	}

	public void getBusinessName(final int numberCalls, final String code, JSONObject params) {
		post("getBusinessName", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				// The name text on code 1, otherwise null.
				String name = resp.getCode() == 1 ? (String) resp.getValue() : null;
				for (IneDispHttp l : dispHttpListeners) l.onGetBusinessNameHttp(numberCalls, code, name, resp);
			}
		});
	}

	public void setRemoveDispatch(final int numberCalls, final String corridaID, JSONObject params) {
		post("setRemoveDispatch", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				for (IneDispHttp l : dispHttpListeners) l.setRemoveDispatchHttp(numberCalls, corridaID, resp);
			}
		});
	}

	/** The response value becomes the list of taxi markers. */
	public void getVtrsPerimeter(final int numberCalls, final String lat, final String lon, JSONObject params) {
		post("getVtrsPerimeter", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				// Answers with other codes pass on unchanged, value included.
				if (resp.getCode() == 1) {
					List<ClsMarkerTaxi> markers = new ArrayList<ClsMarkerTaxi>();
					JSONArray arr = (JSONArray) resp.getValue();
					for (int i = 0; arr != null && i < arr.length(); i++) {
						ClsMarkerTaxi m = new ClsMarkerTaxi();
						m.setIco(R.drawable.marker_taxi);
						m.setTitulo(arr.optJSONObject(i).optString("vtr"));
						// optDouble gives NaN for a missing coordinate, so such a marker gets a
						// NaN position.
						m.setPosition(new LatLng(arr.optJSONObject(i).optDouble("lat"), arr.optJSONObject(i).optDouble("lng")));
						markers.add(m);
					}
					// A new response with the same code and description carries the marker list as
					// its value in place of the raw array.
					resp = new ClsMessageHttpClient(resp.getCode(), resp.getDescription(), markers);
				}
				for (IneDispHttp l : dispHttpListeners) l.getVtrsPerimeterHttp(numberCalls, lat, lon, resp);
			}
		});
	}

	public void setRating(final int numberCalls, final int corridaID, final float rating, final String obs, JSONObject params) {
		post("setRating", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				for (IneDispHttp l : dispHttpListeners) l.onSetRatingHttp(numberCalls, corridaID, rating, obs, resp);
			}
		});
	}

	/** The answer lists the ride's messages after messageId, the one just sent included. */
	public void setDispatchMessage(final int numberCalls, final String corridaID, final long messageId, final String message, JSONObject params) {
		post("setDispatchMessage", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				// Codes other than 1 give null messages.
				ClsMessageRide messages = resp.getCode() == 1 ? toMessageRide((JSONArray) resp.getValue()) : null;
				for (IneDispHttp l : dispHttpListeners) l.onSetDispatchMessageHttp(numberCalls, corridaID, messageId, message, messages, resp);
			}
		});
	}

	public void setPayment(final int numberCalls, final String corridaID, final String type, final String valor, final String authentication, JSONObject params) {
		post("setPayment", params, new IneAnswer() {
			public void onAnswer(ClsMessageHttpClient resp) {
				for (IneDispHttp l : dispHttpListeners) l.setPaymentHttp(numberCalls, corridaID, type, valor, authentication, resp);
			}
		});
	}

	/** Downloads the client's urlBase + driverProfile into a cache file, the response value. */
	public void downloadPhotoDispatch(final String corridaID, String driverProfile) {
		getWcf().get(ctx, App.getAppStatus().getCli().getUrlBase() + driverProfile, new FileAsyncHttpResponseHandler(ctx) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// Code 1 with the File as value, so listeners read the picture from disk.
				ClsMessageHttpClient resp = new ClsMessageHttpClient(1, "", file);
				for (IneDispHttp l : dispHttpListeners) l.onDownloadPhotoDispatchHttp(corridaID, resp);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				// On failure no file is passed on; the value is null.
				ClsMessageHttpClient resp = new ClsMessageHttpClient(CODE_NO_CONNECTION, "Falha ao baixar a foto", null);
				for (IneDispHttp l : dispHttpListeners) l.onDownloadPhotoDispatchHttp(corridaID, resp);
			}
		});
	}

	public void addListener(IneDispHttp dispHttp) {
		this.dispHttpListeners.add(dispHttp);
	}

	// Readers of the answer's value
	private static Date toDate(String text) {
		try {
			// Server dates use day/month/year, unlike the local table format in ClsRouterAdapter;
			// a missing field arrives as "" and gives null here.
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	private static ClsRide toRide(JSONObject o) {
		// A missing object yields null, so a reply without "ride" or "route" passes null on to the
		// listeners.
		if (o == null) return null;
		ClsRide r = new ClsRide();
		// optString gives "" for absent fields, so the text fields of a ride read here are never
		// null.
		r.setCorridaId(o.optString("corridaId"));
		r.setOs(o.optString("os"));
		r.setBusinessName(o.optString("businessName"));
		r.setCoopName(o.optString("coopName"));
		r.setPassenger(o.optString("passenger"));
		r.setAddress(o.optString("address"));
		r.setAddressNumber(o.optString("addressNumber"));
		r.setAddressComplement(o.optString("addressComplement"));
		r.setNeighborhood(o.optString("neighborhood"));
		r.setCity(o.optString("city"));
		r.setState(o.optString("state"));
		r.setReference(o.optString("reference"));
		r.setPhone_1(o.optString("phone_1"));
		r.setPhone_2(o.optString("phone_2"));
		r.setCellphone(o.optString("cellphone"));
		r.setUserName(o.optString("userName"));
		r.setDestiny(o.optString("destiny"));
		r.setVoucher(o.optString("voucher"));
		r.setPayment(o.optString("payment"));
		r.setCc(o.optString("cc"));
		r.setRegistration(o.optString("registration"));
		r.setFlgStatus(o.optString("flgStatus"));
		r.setPrevisionDate(o.optString("previsionDate"));
		r.setSolicityDate(o.optString("solicityDate"));
		r.setPa(o.optString("pa"));
		r.setTime(o.optString("time"));
		r.setError(o.optString("error"));
		r.setErrorNumber(o.optString("errorNumber"));
		r.setLat(o.optString("lat"));
		r.setLng(o.optString("lng"));
		r.setVtr(o.optString("vtr"));
		r.setDriversName(o.optString("driversName"));
		r.setPlaca(o.optString("placa"));
		r.setCoopPhone(o.optString("coopPhone"));
		r.setFormaPGTO(o.optString("formaPGTO"));
		r.setCode(o.optString("code"));
		r.setCodeName(o.optString("codeName"));
		r.setM_phone_1(o.optString("m_phone_1"));
		r.setProg(o.optString("prog"));
		// An absent rating reads as 0.
		r.setRating(o.optInt("rating"));
		// A JSON null reads as the text "null", the app's mark for a ride without a driver photo.
		r.setDriverProfile(o.optString("driverProfile"));
		r.setPrice(o.optString("price"));
		return r;
	}

	private static ClsRoute toRoute(JSONObject o) {
		if (o == null) return null;
		ClsRoute r = new ClsRoute();
		r.setCorridaId(o.optString("corridaId"));
		r.setDate(toDate(o.optString("date")));
		// Missing coordinates become NaN.
		r.setLat(o.optDouble("lat"));
		r.setLng(o.optDouble("lng"));
		r.setStatus(o.optString("status"));
		return r;
	}

	private static ClsMessageRide toMessageRide(JSONArray arr) {
		ClsMessageRide messageRide = new ClsMessageRide();
		ArrayList<ClsMessage> lst = new ArrayList<ClsMessage>();
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			ClsMessage m = new ClsMessage();
			// The server key is "messageID"; a missing id reads as 0.
			m.setMessageID(o.optLong("messageID"));
			m.setCorridaId(o.optString("corridaId"));
			m.setMessage(o.optString("message"));
			m.setDate(toDate(o.optString("date")));
			m.setOrigin(o.optInt("origin"));
			// The read flag is not set here; saveMessage derives it from the origin when storing.
			lst.add(m);
			// Set from each element in turn, so it ends as the id of the last element, which is
			// the highest only when the server lists messages in ascending order. An empty or null
			// array leaves it unset.
			messageRide.setLastMessageID(m.getMessageID());
		}
		messageRide.setLst(lst);
		return messageRide;
	}
}
