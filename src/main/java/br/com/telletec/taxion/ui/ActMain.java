/*
 * Drives the start screen from the shared App status. onCreate sets up the views and starts
 * authenticating the stored user, and the IneUser callbacks then switch between the login fields
 * and the logged-in buttons. Those callbacks also start locate() once; it picks a position and
 * asks CtrGMaps for an address, which is kept and saved as the last address. The request button
 * passes that address to ActSolicitation, and the rides screen can return an address that opens a
 * new request.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrGMaps;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneGMaps;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.util.ClsUtil;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start screen: loads the configuration, logs in the stored user (or the one typed here), shows
 * the address of where the user is and opens a taxi request or the user's rides.
 */
public class ActMain extends Activity {

	private TextView txtAddress;
	private TextView txtUser;
	private EditText txtEmail;
	private EditText txtPassword;
	private View lytLogin;
	private View lytButtons;
	private CtrConfig ctrConf;
	private CtrUser ctrUser;
	private CtrGMaps ctrGMaps;
	/**
	 * Used here only for update notices; its listener finishes the activity on code 2.
	 */
	private ActDialog loadingDialog;
	/**
	 * Last geocoded address; it stays null until a geocode succeeds.
	 */
	private ClsAddress address;
	/**
	 * Device or saved position used for the geocode and handed to the rides screen.
	 */
	private LatLng position;
	/**
	 * Name taken from the login answer, used when the stored user has none.
	 */
	private String userName;
	/**
	 * Set on the first locate() call and never cleared, so each screen instance looks up its
	 * address once, even when geocoding fails.
	 */
	private boolean located = false;
	/**
	 * Set by a mandatory update. From then on the login callbacks do nothing, so the login fields
	 * do not come back before the screen closes.
	 */
	private boolean updateRequired = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Carregar configuração e idioma */
		ctrConf = new CtrConfig(this);
		// Runs after the configuration is loaded and before the layout is inflated.
		ClsUtil.setLanguage();

		setContentView(R.layout.lyt_act_main);
		initializeObjects();

		/* Autenticar a sessão e logar o usuário armazenado */
		ctrUser = new CtrUser(this, this, App.getAppStatus().getCrypto());
		ctrUser.addListener(userListener);
		// The stored user goes into the shared status before authentication, because viewLogin and
		// the other screens read the user from there.
		App.getAppStatus().setUser(ctrUser.getUser());
		ctrUser.authenticationAut(0, IneUser.TypeAction.LOGIN, App.getAppStatus().getUser(), null, true);
	}

	private void initializeObjects() {
		txtAddress = (TextView) findViewById(R.id.txtAddress);
		txtUser = (TextView) findViewById(R.id.txtUser);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		lytLogin = findViewById(R.id.lytLogin);
		lytButtons = findViewById(R.id.lytButtons);

		loadingDialog = new ActDialog(this, this);
		loadingDialog.addListener(dialogListener);

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.btnSolicitation).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no geocoded address yet an empty ClsAddress is sent, so the request screen
				// always receives an object.
				callActSolicitation(address != null ? address : new ClsAddress());
			}
		});
		findViewById(R.id.btnMyRides).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callActDispatch();
			}
		});
	}

	/**
	 * With the session already authorized only the login is sent; otherwise the session is
	 * authenticated first and the typed user logged in after it.
	 */
	private void login() {
		ClsUser user = new ClsUser();
		// The e-mail is trimmed but the password is taken as typed, spaces included.
		user.setEmail(txtEmail.getText().toString().trim());
		user.setPassword(txtPassword.getText().toString());
		// Replacing the shared user lets viewLogin refill the e-mail field if this attempt fails.
		App.getAppStatus().setUser(user);

		if (App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED)
			ctrUser.loginServer(0, IneUser.TypeAction.LOGIN, user, null, true);
		else
			ctrUser.authenticationAut(0, IneUser.TypeAction.LOGIN, user, null, true);
	}

	/** Logged in: the user and the two buttons; otherwise the login fields. */
	private void viewLogin() {
		// Example: a login status of AUTHORIZED hides lytLogin and shows lytButtons with the
		// greeting; any other status does the reverse.
		boolean logged = App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED;
		lytLogin.setVisibility(logged ? View.GONE : View.VISIBLE);
		lytButtons.setVisibility(logged ? View.VISIBLE : View.GONE);
		ClsUser user = App.getAppStatus().getUser();
		if (logged) txtUser.setText(getString(R.string.lbl_hello, userName != null ? userName : user.getEmail()));
		else if (user != null && user.getEmail() != null) txtEmail.setText(user.getEmail());
	}

	private final IneUser userListener = new IneUser() {

		@Override
		public void onAuthentication(boolean fromOffLine) {
			// false: the user cancelled the retries, so the login fields are offered again.
			if (!fromOffLine && !updateRequired) {
				viewLogin();
				locate();
			}
		}

		@Override
		public void onLoginWithName(TypeRespLogin typeRespLogin, TypeAction typeAction, String userOrPhone, String resp) {
			if (updateRequired) return;
			// The name comes first in the login answer ("name|versionFlag|...").
			if (typeRespLogin == TypeRespLogin.SUCESS && userOrPhone != null) userName = userOrPhone.split("\\|")[0];
			viewLogin();
			locate();
		}

		@Override
		public void onLogoutSessionPost(TypeRespLogout typeRespLogout) {
		}

		@Override
		public void onOther(TypeRespOther typeRespOther, Object dataResp) {
			// dataResp carries the update flag as an Integer; newVersion reads it.
			if (typeRespOther == TypeRespOther.NEW_VERSION_APP) newVersion((Integer) dataResp);
		}
	};

	/** 2: mandatory update, the app stops after the message; 1: only informs. */
	private void newVersion(int flag) {
		// Any flag other than 2 takes the informative branch.
		if (flag == 2) {
			updateRequired = true;
			lytLogin.setVisibility(View.GONE);
			lytButtons.setVisibility(View.GONE);
			// Not cancelable (third argument false), so back cannot close the mandatory notice
			// before its 4000 ms run out.
			loadingDialog.show(R.drawable.ic_alert, false, false);
			// Code 2 reaches dialogListener.onDismiss after 4 s, which finishes the activity.
			loadingDialog.dismissTime(getString(R.string.msg_update_required), 2, 4000, null);
		} else {
			loadingDialog.show(R.drawable.ic_info, false, false);
			// onDismiss ignores code 1, so this notice closes after 3 s and the screen carries on.
			loadingDialog.dismissTime(getString(R.string.msg_update_available), 1, 3000, null);
		}
	}

	private final IneDialog dialogListener = new IneDialog() {

		@Override
		public void onDismiss(int code, Object value) {
			// Only code 2 from the mandatory notice acts; the other callbacks are empty because
			// this dialog shows nothing else.
			if (code == 2) finish();
		}

		@Override
		public void onActionCode(int code) {
		}

		@Override
		public void onButton1(int code, Object value) {
		}

		@Override
		public void onButton2(int code, Object value) {
		}

		@Override
		public void onDismiss(Object result, Object typeResp, Object typeAction, String message) {
		}

		@Override
		public void onCancel(int screenID) {
		}

		@Override
		public void onScan(int code, Object value) {
		}
	};

	/**
	 * Geocodes the last known location, else the last saved address, once: MapLink when the
	 * client asks for it, else Google (which falls back to MapLink itself).
	 */
	private void locate() {
		if (located) return;
		// The flag is set before any check, so a missing position also ends the attempts for this
		// instance.
		located = true;

		Location location = lastLocation();
		ClsConfig conf = App.getAppStatus().getConf();
		if (location != null) position = new LatLng(location.getLatitude(), location.getLongitude());
		else if (conf.getLat() != 0 || conf.getLng() != 0) position = new LatLng(conf.getLat(), conf.getLng());

		if (position == null) {
			txtAddress.setText(R.string.lbl_address_not_found);
			return;
		}

		ctrGMaps = new CtrGMaps();
		ctrGMaps.addListener(new IneGMaps() {
			@Override
			public void onGeocode(TypeRespGMaps typeRespGMaps, LatLng latLngOri, String result) {
				// A failed answer and one that readAddress cannot read are handled alike.
				ClsAddress found = typeRespGMaps == TypeRespGMaps.SUCESS ? readAddress(result) : null;
				if (found == null) {
					txtAddress.setText(R.string.lbl_address_not_found);
					return;
				}
				address = found;
				// Saves the coordinates of the geocoded result, which can differ from the device
				// position, as the next fallback position.
				ctrConf.saveLastAddress(found.getLat(), found.getLng());
			}
		});

		if (App.getAppStatus().getCli().isGeocodeMapLink())
			ctrGMaps.getGeocodeMapLinkLatLng(position, String.valueOf(position.latitude), String.valueOf(position.longitude));
		else
			ctrGMaps.getGeocodeGMapsLatLng(position, position.latitude + "," + position.longitude);
	}

	private Location lastLocation() {
		try {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// getProviders(true) lists only enabled providers. The first one with a cached fix
			// wins; no fresh fix is requested.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) return location;
			}
		} catch (SecurityException e) {
		}
		return null;
	}

	/** The first result of a Google-shaped geocoding answer, shown on the screen; null when none. */
	private ClsAddress readAddress(String result) {
		try {
			// An empty results array makes getJSONObject(0) throw, which ends in null below.
			JSONObject first = new JSONObject(result).getJSONArray("results").getJSONObject(0);
			ClsAddress found = new ClsAddress();
			JSONArray parts = first.getJSONArray("address_components");
			for (int i = 0; i < parts.length(); i++) {
				JSONObject part = parts.getJSONObject(i);
				// Only each component's first type is checked; "sublocality_level_1" matches
				// through the prefix test.
				String type = part.getJSONArray("types").getString(0);
				if (type.equals("route")) found.setAddress(part.getString("long_name"));
				else if (type.equals("street_number")) found.setNumber(part.getString("long_name"));
				else if (type.startsWith("sublocality") || type.equals("neighborhood")) found.setNeighborhood(part.getString("long_name"));
				else if (type.equals("locality")) found.setCity(part.getString("long_name"));
				else if (type.equals("administrative_area_level_1")) found.setState(part.getString("short_name"));
			}
			JSONObject location = first.getJSONObject("geometry").getJSONObject("location");
			found.setLat(location.getDouble("lat"));
			found.setLng(location.getDouble("lng"));
			// The full formatted line is shown here, while the returned object holds the separate
			// parts.
			txtAddress.setText(first.getString("formatted_address"));
			return found;
		} catch (Exception e) {
			// A missing key or bad JSON gives null, which the caller shows as address not found.
			return null;
		}
	}

	private void callActSolicitation(ClsAddress obj) {
		ClsUser user = App.getAppStatus().getUser();
		Intent intent = new Intent(this, ActSolicitation.class);
		intent.putExtra("typeScreen", ActSolicitation.TypeScreen.FULL);
		intent.putExtra("obj", obj);
		// The stored user's name wins; the name from the login answer covers users saved without
		// one.
		intent.putExtra("passenger", user.getName() != null ? user.getName() : userName);
		intent.putExtra("cellphone", user.getCellphone());
		// Request code 1; onActivityResult does not act on its result.
		startActivityForResult(intent, 1);
	}

	private void callActDispatch() {
		Intent intent = new Intent(this, ActDispatch.class);
		// 0.0/0.0 is sent when no position was found.
		intent.putExtra("latitude", position != null ? position.latitude : 0.0);
		intent.putExtra("longitude", position != null ? position.longitude : 0.0);
		startActivityForResult(intent, 2);
	}

	/** "Use this address" in the rides opens a new request with it. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 2, the rides screen, is handled, and only when it returns an "address"
		// extra.
		if (requestCode == 2 && resultCode == RESULT_OK && data != null && data.hasExtra("address"))
			callActSolicitation((ClsAddress) data.getSerializableExtra("address"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// App holds this flag as true only between onResume and onPause.
		App.setOpenActMain(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.setOpenActMain(false);
	}

}
