/*
 * Shows one ride request and keeps it updated. The screen starts and binds SerDispatch, which
 * pushes ClsRide updates through onDispatch. Each update fills the detail fields and places the
 * user and taxi markers, then controlScreen turns the ride's flgStatus into a ClsDispatchLayout
 * that refreshDataLayout and refreshDataView apply. CtrDispatch sends the cancel, tripulado,
 * renew, remove and last-ride requests and answers through IneDispatch callbacks, while a history
 * tab lists rides built from ctrDisp.getRideLimit. The id of the ride to follow is written to the
 * "SerDisp" shared preferences before each startService, and onSaveInstanceState and
 * restoreActivity carry layout, timer, ride and history state across recreation.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpHistory;
import br.com.telletec.taxion.adapter.AdpMenuRide;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsCustomRelativeLayout;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDialog.TypeStatusDialog;
import br.com.telletec.taxion.model.ClsDispatchLayout;
import br.com.telletec.taxion.model.ClsDispatchLayout.TypeDetails;
import br.com.telletec.taxion.model.ClsDispatchLayout.TypeFoot;
import br.com.telletec.taxion.model.ClsDispatchLayout.TypeLayout;
import br.com.telletec.taxion.model.ClsDispatchLayout.TypeMenu;
import br.com.telletec.taxion.model.ClsDispatchLayout.TypeStatusDipatch;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsStatusDispatch;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.model.IneHistory;
import br.com.telletec.taxion.ui.SerDispatch.IneDispatchServer;
import br.com.telletec.taxion.util.ClsUtil;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActDispatch extends FragmentActivity {
	
	private final String TAG = "ActDispatch";
	
	/**
	 * mServ stays null until onServiceConnected runs and is set back to null on disconnect.
	 * mIsBound records that bindService was called, so doUnbindService unbinds at most once.
	 */
	private SerDispatch mServ;
	private boolean mIsBound = false;
	
	/**
	 * Selects which waiting display animationDispatch shows: the loading spinner, the spinner plus
	 * the countdown animation, or the static scheduled icon.
	 */
	private enum TypeAniDispatch {DISPATCH, LOADING, SCHEDULED}
	private ListView lst;
	private ImageButton btnBack, btnDetails;
	private Button btnOngoing, btnHistory, btnTripulado, btnCancel, btnConfirmPayment;
	private AdpHistory adpHistory;
	private SupportMapFragment mapFragment;
	private GoogleMap gMap;
	private EditText txtOs, txtPlaca, txtViatura, txtCooperado, txtCooperadoPhone,
						txtCoop, txtCoopPhone, txtOrigin, txtDestination, txtPrevision;
	private TextView txtTimer, txtInfoDispatch, txtStatus, lblCountMessageNotRead;
	private ImageView ivLoading, ivStatus, ivScheduled, btnMenu, btnMessage;
	private RelativeLayout lytHistory, lytAwaitingDispatch, lytDetails, lytFooter, lytStatus;
	private LinearLayout lytAction;
	private ClsCustomRelativeLayout lytMaps;
	private Marker markerTaxi, markerUser;
	/**
	 * The list shown in the history tab; loadDataHistory passes this same list to adpHistory, so
	 * removing an entry here and notifying the adapter updates the list view.
	 */
	private ArrayList<ClsHistory> hisTemp;
	private CtrDispatch ctrDisp;
	private Thread thrMonitorDispatch;
	private ActDialog loadingDialog;
	private AnimationDrawable frameAniDispatch, frameAniLoading;
	/**
	 * Rebuilt on every fitMapToMarkers run; it only keeps the bounds of the last camera fit.
	 */
	private LatLngBounds.Builder builder;
	
	/**
	 * taxiMarker holds the taxi position taken from the newest ride update, and taxiMarkerOld the
	 * one before it. onDispatch shifts them at every update so viewMarkerMaps can animate from the
	 * old point to the new one.
	 */
	private ClsMarkerTaxi taxiMarker, taxiMarkerOld;  
	
	/**
	 * These four fields record what is on screen. Each view* method writes its own field,
	 * onSaveInstanceState stores them, and restoreActivity passes them back to the same methods.
	 */
	private TypeLayout typeLayout = TypeLayout.LOADING;
	private TypeFoot typeFoot = TypeFoot.GONE;
	private TypeDetails typeDetails = TypeDetails.GONE;
	private TypeMenu typeMenu = TypeMenu.ONGOING;
	
	/**
	 * While true, getLastCorridaControl skips its server request. closeObjectMemory sets it, and
	 * selecting a ride from the history clears it again.
	 */
	private boolean cancelMonitor = false;
	/**
	 * Set back to FIRST_ACCESS by clearActivity and carried through the saved state; the
	 * per-update status logic in controlScreen works on statusDispatchNew instead.
	 */
	private TypeStatusDipatch statusDispatch = TypeStatusDipatch.FIRST_ACCESS;
	
	/**
	 * Remembers the last flgStatus handled by controlScreen and whether that status is new. Before
	 * restarting the service, callers set its status to "-1" with NONE, so the next real status
	 * always differs and controlScreen treats it as a first arrival.
	 */
	private ClsStatusDispatch statusDispatchNew = new ClsStatusDispatch();
	
	private String corridaId = null;
	private String typeScreen = null;
	private Timer tmTimer;
	/**
	 * Seconds shown by the DISPATCH countdown. It starts at the client's getTimeViatura value and
	 * is reset to that value when the countdown wraps or when viewLayout shows the map.
	 * countTimerLoop becomes true after the first full countdown, and from then on the waiting
	 * text switches to msg_dispatch_8.
	 */
	private int countTimer = App.getAppStatus().getCli().getTimeViatura();
	private boolean countTimerLoop = false;
	private ClsRide ride;
	/**
	 * Starts at 0,0 and is replaced by the latitude and longitude extras. A fresh start centres
	 * the map on it, and it is saved as a "lat|lng" string.
	 */
	private LatLng addressConfig = new LatLng(0, 0); 
	/**
	 * The last layout decided by controlScreen. The ongoing tab reapplies it, loadInfoDispatch
	 * refreshes the screen from it, and it is saved with the instance state.
	 */
	private ClsDispatchLayout statusDisp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// These flags let the ride status appear over the lock screen and keep the display on
		// while the user waits.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | // keeps the screen always on
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | // dismisses the keyguard
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); // displays the activity on top of the keyguard
		
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		
		ClsUtil.setLanguage();
		
		setContentView(R.layout.lyt_act_dispatch);

		// The order matters. Views must be found before loadListeners attaches to them, and
		// restoreActivity creates loadingDialog and ctrDisp, which dialogListeners and
		// dispListeners then register on.
		initializeObjects(); 
		loadListeners();
		restoreActivity(savedInstanceState);
		dialogListeners();
		dispListeners();
	}

	private void initializeObjects() {
		
		try {
			btnBack = (ImageButton) findViewById(R.id.imgBack);
			btnDetails = (ImageButton) findViewById(R.id.imgDetails);
			lblCountMessageNotRead = (TextView) findViewById(R.id.lblCountMessageNotRead);
			btnMessage = (ImageView) findViewById(R.id.btnMessage);
			btnOngoing = (Button) findViewById(R.id.btnOngoing);
			btnHistory = (Button) findViewById(R.id.btnHistory);
			lytMaps = (ClsCustomRelativeLayout) findViewById(R.id.lytMaps);
			lytHistory = (RelativeLayout) findViewById(R.id.lytHistory);
			lytAwaitingDispatch = (RelativeLayout) findViewById(R.id.lytAwaitingDispatch);
			lytDetails = (RelativeLayout) findViewById(R.id.lytDetails);
			lytFooter = (RelativeLayout) findViewById(R.id.lytFooter);
			lytAction = (LinearLayout) findViewById(R.id.lytAction);
			lytStatus = (RelativeLayout) findViewById(R.id.lytStatus);
			txtStatus = (TextView) findViewById(R.id.txtStatus);
			txtTimer = (TextView) findViewById(R.id.txtTimer);
			ivLoading = (ImageView) findViewById(R.id.ivLoading);
			// animationDispatch later casts these backgrounds to AnimationDrawable, so both
			// resources must be frame animations.
			ivLoading.setBackgroundResource(R.drawable.list_image_loading);
			ivStatus = (ImageView) findViewById(R.id.ivStatus);
			ivStatus.setBackgroundResource(R.drawable.list_image_awaiting_dispatch);
			ivScheduled = (ImageView) findViewById(R.id.ivScheduled);
			txtInfoDispatch = (TextView) findViewById(R.id.txtInfoDispatch);
			btnTripulado = (Button) findViewById(R.id.btnTripulado);
			btnCancel = (Button) findViewById(R.id.btnCancel);
			btnConfirmPayment = (Button) findViewById(R.id.btnConfirmPayment);
			lst = (ListView) findViewById(R.id.lvHistory);
			txtOs = (EditText) findViewById(R.id.txtOs);
			txtPlaca = (EditText) findViewById(R.id.txtPlaca);
			txtViatura = (EditText) findViewById(R.id.txtViatura);
			txtCooperado = (EditText) findViewById(R.id.txtCooperado);
			txtCooperadoPhone = (EditText) findViewById(R.id.txtCooperadoPhone);
			txtCoop = (EditText) findViewById(R.id.txtCoop);
			txtCoopPhone = (EditText) findViewById(R.id.txtCoopPhone);
			txtOrigin = (EditText) findViewById(R.id.txtOrigin);
			txtDestination = (EditText) findViewById(R.id.txtDestination);
			txtPrevision = (EditText) findViewById(R.id.txtPrevision);
			btnMenu = (ImageView) findViewById(R.id.btnMenu);
		} catch (Exception e) {
			
		}
	}

	private void loadListeners() {
		
		try {
			
			btnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Code 1 finishes with RESULT_CANCELED and also stops the dispatch service.
					closeActivity(1);
				}
			});
			
			// The phone fields cannot be typed into. A tap on a non-empty field opens a yes/no
			// dialog, and onButton1 maps its code (5 here, 2 for the other phone field) to the
			// number to call.
			txtCooperadoPhone.setFocusableInTouchMode(false);
			txtCooperadoPhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!txtCooperadoPhone.getText().toString().equals("")) {
						dialogCall(getString(R.string.msg_dispatch_6), 5);
					}
				}
			});
			
			txtCoopPhone.setFocusableInTouchMode(false);
			txtCoopPhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!txtCoopPhone.getText().toString().equals("")) {
						dialogCall(getString(R.string.msg_dispatch_3), 2);
					}
				}
			});
			
			btnOngoing.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Returning to the ongoing tab reapplies the last computed layout, or shows
					// loading if no ride status has arrived yet. It then redraws the ride without
					// marker animation.
					viewTypeMenu(TypeMenu.ONGOING);
					
					if(statusDisp != null){
						
						refreshDataLayout(statusDisp);
						refreshDataView(statusDisp);
					}else{
						viewLayoutNew(TypeLayout.LOADING);
					}
				
					if(ride != null){
						loadInfoDispatch(ride,false);
					}
						
				}
			});

			btnHistory.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The history tab hides the detail panel and the footer, and records both as
					// GONE.
					viewTypeMenu(TypeMenu.HISTORY);
					viewLayoutNew(TypeLayout.HISTORY);
					viewDetails(TypeDetails.GONE,false);
					viewLayoutFoot(TypeFoot.GONE);
				}
			});
			
			btnTripulado.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Only a ride with a non-empty id can be marked; without one, an alert showing
					// lbl_no_os_found closes itself after 3000 ms.
					if(ride != null && !ride.getCorridaId().equals("")){
						setDispatchTripuladoControl(ride.getCorridaId());
					}else{
						loadingDialog.show(R.drawable.ic_alert, false, false);
						loadingDialog.dismissTime(getString(R.string.lbl_no_os_found), 1, 3000, null);
					}
				}
			});
			
			
			taxiMarkerOld = null;
			
			// Cancelling follows the same id check as the tripulado button, but asks for
			// confirmation first; dialog code 3 then calls setCancelDispatchControl.
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(ride != null && !ride.getCorridaId().equals("")){
						dialogCancelDispatch();
					}else{
						loadingDialog.show(R.drawable.ic_alert, false, false);
						loadingDialog.dismissTime(getString(R.string.lbl_no_os_found), 1, 3000, null);
					}
				}
			});

			btnDetails.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					 // The details button toggles: a visible panel is minimized, and a hidden one
					 // is maximised. The choice is recorded in typeDetails.
					 viewDetails(lytDetails.getVisibility() == View.VISIBLE ? TypeDetails.MINIMIZED : TypeDetails.MAXIMISED,true);
				}
			});

			// Ativa o filtro de texto.
			lst.setTextFilterEnabled(true);

			// Ativa a transparencia do cache quando clicar em um item da lista
			lst.setCacheColorHint(0);

			lst.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					clearActivity();
					cancelMonitor = false;
					// Tapping a history entry clears the current ride from the map and fields,
					// lets the monitor request run again, and tells the service to follow the
					// chosen ride.
					callDispatchSelect(adpHistory.getItemOs(position));
				}
			});
			
			lst.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					// A long press on an entry without a latitude opens it like a tap. Other
					// entries open the mode 0 menu.
					if(adpHistory.getItemOs(position).getLat() == null){
						clearActivity();
						cancelMonitor = false;
						callDispatchSelect(adpHistory.getItemOs(position));
					}else{
						menuHistory(adpHistory.getItemOs(position),0);
					}
					return true;
				}
			});
			
			lytMaps.setEventChangedListener(new ClsCustomRelativeLayout.EventChangeListener() {

				@Override
				public void onSizeChanged() { 
					 // After the map container changes size, the refit waits 500 ms so the map has
					 // its new dimensions before the camera is framed.
					 Handler h = new Handler();
					 h.postDelayed(new Runnable() {
					  
					 @Override
					   public void run() {
						 fitMapToMarkers(null,0);
					   }
					   }, 500);
				}

				@Override
				public void onActionUp() {
				
					
				}

				@Override
				public void onActionDown() {
					
				}

				@Override
				public void onActionMove() {
				
					
				}
			});
			
			
			// Rides in status "P" or "ZR" get menu mode 1 (history and messages). Any other status
			// gets mode 2, which adds rating and removal.
			btnMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(ride.getFlgStatus().equals("P") || ride.getFlgStatus().equals("ZR")){
						menuHistory(getRideHistory(corridaId),1);
					}else{
						menuHistory(getRideHistory(corridaId),2);
					}
				}
			});
			
			btnMessage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Without a ride id yet, a waiting dialog with code 7 opens instead. onScan
					// with code 7 opens the messages once an id is known.
					if(corridaId != null){
						callActMessage(corridaId, (ride != null ? ride.getFlgStatus() : ""), (ride != null ? ride.getPhoto() : null));
					}else{
						dialogNotCorridaID();
					}
				}
			});
			
			btnConfirmPayment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					callActPayment(ride);
				}
			});
			

		} catch (Exception e) {
			
		}
	}
	
	private void dispListeners() {
		
		// Registers the CtrDispatch result handlers. Several callbacks are empty because this
		// screen does not use those results.
		ctrDisp.addListener(new IneDispatch() {

			@Override
			public void onSetCancelDispatch(TypeRespInfoDispatch msg) {
				// A successful cancellation closes the screen with RESULT_OK and stops the
				// service.
				if(msg == TypeRespInfoDispatch.SUCCESS){
					closeActivity(0);
				}
			}

			@Override
			public void onGetTaxiPost(String msg) {
				
			}

			@Override
			public void onGetInfoDispatch(TypeRespInfoDispatch msg, String num) {
				
			}

			@Override
			public void onGetLastOS(TypeRespInfoDispatch msg, String num, String corridaId) {
				
				// When the server reports no order, there is nothing to follow, so the screen
				// closes with RESULT_OK.
				if(msg == TypeRespInfoDispatch.OS_NOT_FOUND){
					closeActivity(0);
				}
			}

			@Override
			public void onGetInfoLastDispatch(TypeRespInfoDispatch msg) {
				
			}

			@Override
			public void onSetDispatchStatusRenew(TypeRespInfoDispatch msg) {
				
				// After a successful renewal, the stored corridaId is cleared so the service does
				// not keep following the old id. statusDispatchNew is then reset so the next
				// status counts as new, and the service is started again.
				if(msg == TypeRespInfoDispatch.SUCCESS){
					viewDetails(TypeDetails.GONE, true);
					animationDispatch(TypeAniDispatch.LOADING);
					
					SharedPreferences prefs = getSharedPreferences("SerDisp", Context.MODE_PRIVATE);
					Editor editor = prefs.edit();
					editor.putString("corridaId",null);
					editor.commit();
					
					Intent start = new Intent(ActDispatch.this, SerDispatch.class);
					statusDispatchNew.setStatus("-1");
					statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
					
					startService(start);
				}
			}

			@Override
			public void onSetDispatchTripulado(TypeRespInfoDispatch msg) {
				
				// Unlike a renewal, this keeps the stored corridaId: the same ride is followed
				// again, with its status reset so the next update is handled as a first arrival.
				if(msg == TypeRespInfoDispatch.SUCCESS){
					viewDetails(TypeDetails.GONE, true);
					animationDispatch(TypeAniDispatch.LOADING);
					
					Intent start = new Intent(ActDispatch.this, SerDispatch.class);
					statusDispatchNew.setStatus("-1");
					statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
					
					startService(start);
				}
			}

			@Override
			public void onGetLastCorrida(TypeRespInfoDispatch msg) {
				
				if(msg == TypeRespInfoDispatch.SUCCESS){
					
					// The history list is rebuilt from the controller's stored rides. If the
					// screen was opened with typeScreen "A", that flag is consumed once and the
					// rating screen opens for the current ride.
					loadDataHistory();
					
					if(typeScreen != null){
						if(typeScreen.equals("A")){
							typeScreen = null;
							ClsHistory his = getRideHistory(corridaId);
							callActRating(his);
						}
					}
					
				}
			}

			@Override
			public void onGetListBusinessName(TypeRespInfoDispatch msg, Object obj) {
				
				
			}

			@Override
			public void onGetBusinessName(TypeRespInfoDispatch msg, String newC) {
				
			}

			@Override
			public void onSetRemoveDispatch(TypeRespInfoDispatch msg) {
				
				if(msg == TypeRespInfoDispatch.SUCCESS){
					// After a removal, the ride list is requested again; getLastCorridaControl
					// sends nothing once cancelMonitor is true.
					getLastCorridaControl();
				}
				
			}

			@Override
			public void onGetVtrsPerimeter(TypeRespInfoDispatch msg,
					List<ClsMarkerTaxi>lstMarkerTaxi) {
				
			}

			@Override
			public void onSetRating(TypeRespInfoDispatch msg, Object obj) {
				
			}

			@Override
			public void onGetLstMessage(TypeRespInfoDispatch msg, boolean isUserApp) {
				
			}

			@Override
			public void onDownloadPhotoDispatch(TypeRespInfoDispatch msg) {
				if(msg == TypeRespInfoDispatch.SUCCESS){
					// The history adapter is rebuilt on the UI thread, so the refreshed list with
					// its photos can be shown from a background callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadDataHistory(); 
							adpHistory.notifyDataSetChanged();
						}
					});
				}
			}

			@Override
			public void onSetPayment(TypeRespInfoDispatch msg, Object obj) {
				
			}
		});
		
	}

	private void restoreActivity(Bundle savedInstanceState) {
		
		// Created before either branch, because restoreDialog may replace it and dialogListeners
		// registers on whichever instance remains.
		loadingDialog = new ActDialog(this,this);
		
		try {
			
			// Fresh start: loadData must run first so corridaId is known before it is written to
			// the preferences. The service is then started and bound, the history is loaded and
			// the latest ride is requested.
			if (savedInstanceState == null) {
				loadData();
				ctrDisp = new CtrDispatch(this);
				
				SharedPreferences prefs = getSharedPreferences("SerDisp", Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				
				// The token is written only when crypto and its salt exist; otherwise whatever
				// token the preferences already hold is left in place.
				if(App.getAppStatus().getCrypto() != null && App.getAppStatus().getCrypto().getTokenSalt() != null){
					editor.putString("token", App.getAppStatus().getCrypto().getTokenSalt());
				}
				editor.putString("corridaId", corridaId);
				editor.commit();
				
				Intent start = new Intent(this, SerDispatch.class);
				
				initializeMaps(savedInstanceState);
				
				animationDispatch(TypeAniDispatch.LOADING);
	 
				
				startService(start);
				doBindService(start);
				loadDataHistory();
				getLastCorridaControl();
				
			} else {
				
				// App status is restored first because later steps read App.getAppStatus(), for
				// example viewLayoutNew checking isViewMessage.
				App.setAppStatus((ClsAppStatus) savedInstanceState.getSerializable("appStatus"));

				restoreDialog((ClsDialog)savedInstanceState.getSerializable("dialogMain")); 
				ctrDisp = (CtrDispatch) savedInstanceState.getSerializable("ctrDisp");
				ctrDisp.restoreClass(this,this,(ClsDialog)savedInstanceState.getSerializable("dialog"));
				
				// The value is saved as "lat|lng". The pipe is escaped because split takes a
				// regular expression; "-23.5|-46.6" gives -23.5 and -46.6.
				String[] value = savedInstanceState.getString("addressConfig").split("\\|");
				addressConfig = new LatLng(Double.parseDouble(value[0]), Double.parseDouble(value[1]));
				ride = (ClsRide) savedInstanceState.getSerializable("ride");
				corridaId = savedInstanceState.getString("corridaId");
				typeScreen = savedInstanceState.getString("typeScreen");
				countTimerLoop = savedInstanceState.getBoolean("countTimerLoop");
				statusDispatch = (TypeStatusDipatch) savedInstanceState.getSerializable("statusDispatch"); 
				cancelMonitor = savedInstanceState.getBoolean("cancelMonitor");
				// The restored countdown is one below the saved value, so a saved 12 resumes at
				// 11.
				countTimer = savedInstanceState.getInt("countTimer") - 1;
				
				//Recovery the list of history
				loadDataHistory((ArrayList<ClsHistory>)savedInstanceState.getSerializable("hisTemp"));
				
				viewDetails((TypeDetails) savedInstanceState.getSerializable("typeDetails"),true);
				viewLayoutNew((TypeLayout) savedInstanceState.getSerializable("typeLayout"));
				viewTypeMenu((TypeMenu) savedInstanceState.getSerializable("typeMenu"));
				
				statusDisp = (ClsDispatchLayout)savedInstanceState.getSerializable("statusDisp");
				if(statusDisp != null){
					refreshDataView(statusDisp);
				}
				
				initializeMaps(savedInstanceState);
				
				// The service is reused only when it is connected and running on the ongoing tab;
				// otherwise, with a known ride and a connected service, the ride is redrawn. If
				// neither holds, the service is started and bound again with details and footer
				// hidden.
				if (mServ != null && mServ.isRunning() && typeMenu == TypeMenu.ONGOING) {
					viewLayoutFoot((TypeFoot) savedInstanceState.getSerializable("typeFoot"));
					animationDispatch(TypeAniDispatch.LOADING);
				} else if (ride != null && mServ != null) {
					loadInfoDispatch(ride,false);
					viewDetails((TypeDetails) savedInstanceState.getSerializable("typeDetails"),true);
					viewLayoutNew((TypeLayout) savedInstanceState.getSerializable("typeLayout"));
					viewLayoutFoot((TypeFoot) savedInstanceState.getSerializable("typeFoot"));
				} else {
					Intent start = new Intent(this, SerDispatch.class);
					
					viewDetails(TypeDetails.GONE, false);
					viewLayoutFoot(TypeFoot.GONE);
					
					if(typeMenu == TypeMenu.ONGOING){
						animationDispatch(TypeAniDispatch.LOADING);
					}
					
					startService(start);
					doBindService(start);
				}
			}
			
			// The message area appears only when the client allows messages and the ongoing tab is
			// active.
			loadDataView();
			
		} catch (Exception e) {
			Log.e("ActMain", "restoreActivity: " + e.getMessage());
		}
	}
	
	private void serListerners(){
		// Called from onServiceConnected, so the service listeners are attached only once the
		// binding has produced mServ.
		mServ.addListener(new IneDispatchServer() {

			@Override
			public void onDispatch(ClsRide ride) {
				
				Log.i(TAG,"onDispatch: "+(ride != null ? ride.toString() : null));
				
				// The previous taxi marker is kept before a new one is built, so viewMarkerMaps
				// can animate from it; the shift happens even when the update carries no ride.
				taxiMarkerOld = taxiMarker;
				
				if(ride != null){
					
					ActDispatch.this.ride = ride;
					
					// The taxi position is the last route point; for a route of 3 points, index 2
					// is used.
					if(ActDispatch.this.ride.getRoute() != null){
						taxiMarker = new ClsMarkerTaxi();
						taxiMarker.setIco(R.drawable.marker_taxi);
						taxiMarker.setTitulo("TAXI");
						taxiMarker.setPosition(new LatLng(
								ActDispatch.this.ride.getRoute().get(ActDispatch.this.ride.getRoute().size()-1).getLat(),
								ActDispatch.this.ride.getRoute().get(ActDispatch.this.ride.getRoute().size()-1).getLng()));	
					}
					
					loadInfoDispatch(ActDispatch.this.ride,true);
				}
			}

			@Override
			public void onGetLastOSMessage(String msg, boolean close) {
				callGetLastOSMessage(msg, close);
			}

			@Override
			public void onDownloadPhotoDispatch() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadDataHistory(); 
						adpHistory.notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * The info dialog opens on the UI thread after a 500 ms delay and closes itself after 3000 ms
	 * with code 10. Its onDismiss closes the activity when close is true.
	 */
	private void callGetLastOSMessage(final String msg, final boolean close) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()  
				{
					@Override
					public  void run()
					{		
						loadingDialog.show(R.drawable.ic_info, false, false);
						loadingDialog.dismissTime(msg, 10, 3000, close);
						
					}
				} ,500);
					
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("appStatus", App.getAppStatus());
		outState.putSerializable("dialogMain", loadingDialog.getDlg());
		outState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
		outState.putSerializable("ctrDisp",ctrDisp);
		outState.putString("addressConfig", addressConfig.latitude+"|"+addressConfig.longitude);
		outState.putSerializable("ride", ride);
		outState.putSerializable("statusDispatch", statusDispatch);
		outState.putSerializable("statusDisp", statusDisp);
		outState.putBoolean("cancelMonitor", cancelMonitor);
		outState.putSerializable("hisTemp", hisTemp);
		outState.putSerializable("typeDetails", typeDetails);
		outState.putSerializable("typeLayout", typeLayout);
		outState.putSerializable("typeFoot", typeFoot);
		outState.putSerializable("typeMenu", typeMenu);
		outState.putInt("countTimer", countTimer);
		outState.putString("corridaId", corridaId);
		outState.putString("typeScreen", typeScreen);
		outState.putBoolean("countTimerLoop", countTimerLoop);
	}
	
	/**
	 * A dialog saved while closing is simply dismissed. A visible one is rebuilt as a new
	 * ActDialog with the same icon, progress and cancel flags, then given its saved state. That
	 * happens before dialogListeners runs, so the listeners attach to the rebuilt dialog.
	 */
	private void restoreDialog(ClsDialog stateDialog) {
		if (stateDialog != null) {
			if (stateDialog.isVisible()) {
				if (stateDialog.getStatusDialog()==TypeStatusDialog.CLOSING) {
					loadingDialog.dismiss();
				} else {
					loadingDialog = new  ActDialog(this,this);
					loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
					loadingDialog.setDlg(stateDialog);
				}
			}	
		}
	}

	/**
	 * Switches the followed ride: the monitor thread is interrupted, loading is shown, and the new
	 * id is written to the preferences for the service. statusDispatchNew is reset so the first
	 * status for this ride is treated as new.
	 */
	private void callDispatchSelect(ClsHistory his) {
	
		if(thrMonitorDispatch != null){
			thrMonitorDispatch.interrupt();
		}
		
		viewDetails(TypeDetails.GONE, true);
		viewLayoutNew(TypeLayout.LOADING);
		animationDispatch(TypeAniDispatch.LOADING);
		
		SharedPreferences prefs = getSharedPreferences("SerDisp", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("corridaId",his.getCorridaId());
		editor.commit();
		
		corridaId = his.getCorridaId();
		
		Intent start = new Intent(this, SerDispatch.class);

		viewTypeMenu(TypeMenu.ONGOING);
		
		statusDispatchNew.setStatus("-1");
		statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		
		startService(start);
	}

	private void callActRating(final ClsHistory his) {
		
		if(thrMonitorDispatch != null){
			thrMonitorDispatch.interrupt();
		}
		
		Intent start = new Intent(this, ActRating.class);
		start.putExtra("his", his);
		
		// Request codes: 10 is rating, 11 is messages and 12 is payment. onActivityResult reacts
		// only to 10 and 12.
		startActivityForResult(start,10);
	}
	
	private void callActMessage(String corridaId, String status, byte[] photo) {		
		
		// Messages are marked read and the unread badge is reset before the message screen opens;
		// onResume recounts them when the user returns.
		ctrDisp.setReadMessage(corridaId);
		lblCountMessageNotRead.setVisibility(View.GONE);
		btnMessage.setImageResource(R.drawable.ic_balloon_blue);
		
		Intent start = new Intent(this, ActMessage.class);
		start.putExtra("corridaId", corridaId);
		start.putExtra("status", status);
		start.putExtra("photo", photo);
		
		startActivityForResult(start,11);
	}
	
	private void callActPayment(ClsRide ride) {
		
		Intent start = new Intent(this, ActPayment.class);
		start.putExtra("ride", ride);
		
		startActivityForResult(start,12);
	}
	
	/**
	 * modo 0 comes from the history list, while 1 and 2 come from btnMenu. The meaning of each
	 * index depends on the mode and must follow the item order of the matching string array.
	 */
	private void menuHistory(final ClsHistory his,final int modo)
	{   
	     AlertDialog.Builder builder=new AlertDialog.Builder(this);
	     
	     AdpMenuRide adapter;
	     
	     if(modo == 0){
	    	 adapter=new AdpMenuRide(this,AppSingleton.getContext().getResources().getStringArray(R.array.menu_History));
	     }else if(modo == 1){
	    	 adapter=new AdpMenuRide(this,AppSingleton.getContext().getResources().getStringArray(R.array.menu_History_1));
	     }else{
	    	 adapter=new AdpMenuRide(this,AppSingleton.getContext().getResources().getStringArray(R.array.menu_History_2));
	     }

	     AlertDialog d=builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
	       public void onClick(DialogInterface dialog,int which){
	        
	        if(modo == 0){
	        	switch (which) {
					case 0:
						callActRating(his);
					break;
					case 1:
						setRemoveDispatchControl(his.getCorridaId());
					break;
					case 2:
						clearActivity();
						cancelMonitor = false;
						callDispatchSelect(his);
					break;
					case 3:
						callHistory(his);
					    break;
					case 4:
						// Messages open only when the client allows them; otherwise a short alert
						// explains that messages are disabled.
						if(App.getAppStatus().getCli().isViewMessage()){
							callActMessage(his.getCorridaId(), his.getFlgStatus(), his.getPhoto());
						}else{
							showDialogDisabledMessage();
						}
					    break;
				}
	        }else if(modo == 1){
	        	
	        	switch (which) {
				case 0:
					callHistory(his);
			    break;
				case 1:
					callActMessage(his.getCorridaId(), his.getFlgStatus(), his.getPhoto());
				break;
	        	}
	        	
	        }else{
	        	
	        	switch (which) {
					case 0:
						callActRating(his);
					break;
					case 1:
						setRemoveDispatchControl(his.getCorridaId());
						
						// In mode 2 the entry is dropped from the list at once, without waiting
						// for the server. If entries remain, the first one is opened (removing one
						// of 3 opens the first of the remaining 2); if none remain, the screen
						// closes with RESULT_CANCELED.
						hisTemp.remove(his);
						adpHistory.notifyDataSetChanged();
						if(hisTemp.size() > 0){
							clearActivity();
							cancelMonitor = false;
							callDispatchSelect(hisTemp.get(0));
						}else{
							closeActivity(1);
						}
						
					break;
					case 2:
						callHistory(his);
					    break;
					case 3:
						if(App.getAppStatus().getCli().isViewMessage()){
							callActMessage(his.getCorridaId(), his.getFlgStatus(), his.getPhoto());
						}else{
							showDialogDisabledMessage(); 
						}
					break;
				}
	        	
	        }
	       
	       }
	     }).create();
	      d.show();

} 
	
	private void dialogListeners() {
		 // Dialog codes used here: 0 returns to ActMain, 10 closes when its result is true, 2 and
		 // 5 place a phone call, 3 cancels the current ride, 4 is the timeout dialog (renew or
		 // cancel), and 7 is the waiting-for-id dialog.
		 loadingDialog.addListener(new IneDialog() {
	         @Override 
	         public void onDismiss(int code, Object result) {
	        	 if (code == 0) {
	                 startActivity(new Intent(ActDispatch.this, ActMain.class));
	                 closeActivity(0);
	        	 }else if (code == 10) { 
	        		// The result for code 10 is the close flag passed by callGetLastOSMessage.
	        		if((Boolean) result){
	        			closeActivity(0);
	        		}
	 			}
	         }
	          
			@Override
			public void onScan(int code, Object result) {
				if (code == 7) {
					if(corridaId != null){
						loadingDialog.dismiss();
						callActMessage(corridaId,(ride != null ? ride.getFlgStatus() : ""), (ride != null ? ride.getPhoto() : null));
					}
 	            }
			}
	            
			@Override
			public void onDismiss(Object result, Object code, Object action,
					String typeResp) {
				
			}

			@Override
			public void onCancel(int code) {
				
			}

			@Override
			public void onButton1(int code, Object result) {

		         switch (code) {
				case 2:
					callPhone(txtCoopPhone.getText().toString());
					loadingDialog.dismiss(); 
				break;
				case 3:
					loadingDialog.dismiss();
					// Code 3 cancels the ride now on screen, while code 4 below uses the id the
					// timeout dialog was opened with.
					setCancelDispatchControl(ride.getCorridaId());
				break;
				case 4:
					loadingDialog.dismiss();
					setDispatchStatusRenewControl((String)result);
				break;
				case 5:
					callPhone(txtCooperadoPhone.getText().toString());
					loadingDialog.dismiss(); 
				break;
				}
		         
			}

			@Override
			public void onButton2(int code, Object result) {
				
		         switch (code) {
				case 4:
					loadingDialog.dismiss();
					setCancelDispatchControl((String)result);
				break;
				case 7: 
					// Cancelling the waiting dialog sets its close result to -1 before dismissing
					// it.
					loadingDialog.setResultClose(-1);
					loadingDialog.dismiss();
				break;
				default:
					loadingDialog.dismiss();
				break;
				}
				
			}

			@Override
			public void onActionCode(int code) { 
				
			}
	     });
	}

	private void loadData() {
		Intent intent = getIntent();
		// Without extras, corridaId and typeScreen stay null and addressConfig stays at 0,0.
		if (intent.getExtras()!=null) {
			corridaId = intent.getExtras().getString("corridaId");
			typeScreen = intent.getExtras().getString("typeScreen");
			
			addressConfig = new LatLng(intent.getExtras().getDouble("latitude"), 
										intent.getExtras().getDouble("longitude"));
		}
		
		// Shows a placeholder until animationDispatch sets the timer text.
		txtTimer.setText("--");
	}
	
	private void loadDataView() {
		
		if(App.getAppStatus().getCli().isViewMessage() &&  typeMenu == TypeMenu.ONGOING){
			findViewById(R.id.lytMessage).setVisibility(View.VISIBLE);
		}
		
	}
	
	private void initializeMaps(Bundle savedInstanceState){
		
		gMapsMainListeners(savedInstanceState);
	}
	
	
	/**
	 * Listeners dos objetos principais da tela.
	 */
	private void gMapsMainListeners(final Bundle savedInstanceState) {
		
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMap returns the map synchronously, so the map fragment must already exist in the
		// layout by this point.
		gMap = mapFragment.getMap();
		gMap.getUiSettings().setCompassEnabled(false);
		gMap.getUiSettings().setZoomControlsEnabled(false);
		
		// On a fresh start, the camera centres on addressConfig at zoom 13. After recreation with
		// a ride, it centres on the ride's pickup at zoom 15, reading a comma decimal such as
		// "-23,55" as -23.55; a latitude of 0 leaves the camera where it is.
		if(savedInstanceState == null){
			gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(addressConfig, 13.0F));
		}else if(ride != null){
			LatLng local = new LatLng(Double.parseDouble(ride.getLat().replaceAll(",", ".")), Double.parseDouble(ride.getLng().replaceAll(",", ".")));
			if(local.latitude != 0){
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(local, 15.0F));
			}
		}
	}
	
	/**
	 * Returns the screen to an empty map before another ride is shown. viewLayout(MAPS) is used
	 * here because it also recolours the tabs and resets the countdown and countTimerLoop.
	 */
	private void clearActivity(){
		
		if(tmTimer != null){
			tmTimer.cancel();
		}
		
		if(markerTaxi != null){
			markerTaxi.remove();
			markerTaxi = null;
		}
		
		if(markerUser != null){
			markerUser.remove();
			markerUser = null;
		}
		
		txtOs.setText("");
		
		txtPlaca.setText("");
		 
		txtViatura.setText("");
		 
		txtCooperado.setText("");
		 
		txtCooperadoPhone.setText("");
	
		txtCoop.setText("");
		 
		txtCoopPhone.setText("");
		 
		txtOrigin.setText("");
		 
		txtDestination.setText("");
		 
		txtPrevision.setText("");
		
		taxiMarkerOld = null;
		taxiMarker = null;
		
		// Only the zoom goes back to 13; the camera centre stays where it was.
		gMap.animateCamera(CameraUpdateFactory.zoomTo(13.0F));
		
		viewDetails(TypeDetails.GONE, true);
		viewLayout(TypeLayout.MAPS);
		viewLayoutFoot(TypeFoot.GONE);
		
		statusDispatch = TypeStatusDipatch.FIRST_ACCESS;

	}
	
	/**
	 * On the ongoing tab, the awaiting layout is shown first. LOADING shows only the spinner with
	 * the countdown stopped, DISPATCH runs both animations and a one-second countdown, and
	 * SCHEDULED shows the static icon with everything stopped.
	 */
	private void animationDispatch(TypeAniDispatch type){
		
		if(typeMenu == TypeMenu.ONGOING) viewLayoutNew(TypeLayout.AWAITING_DISPATCH);
		
		switch (type) {
			case LOADING:
				
				txtInfoDispatch.setText(getString(R.string.lbl_loading));
				txtTimer.setText(getString(R.string.lbl_pause));
				ivLoading.setVisibility(View.VISIBLE);
				txtTimer.setVisibility(View.VISIBLE);
				ivStatus.setVisibility(View.GONE);
				ivScheduled.setVisibility(View.GONE);
				
				if(tmTimer != null){
					tmTimer.cancel();
				}
				
				// Frame animations are started in a post so they run once the view is laid out.
				// Any running animation is stopped first, so two instances never run at once.
				ivLoading.post(new Runnable() {
					@Override 
					public void run() {
						if(frameAniDispatch != null){
							frameAniDispatch.stop();
							frameAniDispatch = null;
						}
						
						if(frameAniLoading != null){
							frameAniLoading.stop();
							frameAniLoading = null;
						}
						
						frameAniLoading = (AnimationDrawable) ivLoading.getBackground();
						frameAniLoading.start();
					}
				});
						
			break;
			case DISPATCH:
				
				if(countTimerLoop){
					txtInfoDispatch.setText(getString(R.string.msg_dispatch_8));
				}else{
					txtInfoDispatch.setText(getString(R.string.msg_dispatch_2));
				}
				
				txtTimer.setText(getString(R.string.lbl_pause));
				ivLoading.setVisibility(View.VISIBLE);
				txtTimer.setVisibility(View.VISIBLE);
				ivStatus.setVisibility(View.VISIBLE);
				ivScheduled.setVisibility(View.GONE);
				
				if(tmTimer != null){
					tmTimer.cancel();
				}
				
				ivStatus.post(new Runnable() { 
					@Override
					public void run() {
						
						if(frameAniLoading != null){
							frameAniLoading.stop();
							frameAniLoading = null;
						}
						
						if(frameAniDispatch != null){
							frameAniDispatch.stop();
							frameAniDispatch = null;
						}
						
						frameAniLoading = (AnimationDrawable) ivLoading.getBackground();
						frameAniLoading.start();
						
						frameAniDispatch = (AnimationDrawable) ivStatus.getBackground();
						frameAniDispatch.start();
					}
				});
				
				// Each tick runs on a timer thread and posts to txtTimer, so the text changes on
				// the UI thread.
				if(tmTimer != null){
					tmTimer.cancel();
				}
				
				tmTimer = new Timer(); 
				tmTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						
						txtTimer.post(new Runnable() {
							
							@Override
							public void run() {
								
								// Trace with getTimeViatura 3: ticks show 3, 2, 1, 0, and
								// countTimer ends at -1. The next tick shows 3 with msg_dispatch_8
								// without decrementing, so 3 appears twice before the count runs
								// down again.
								if(countTimer >= 0){ 
									
									txtTimer.setText(String.valueOf(countTimer));
									countTimer --;
									
								}else if(countTimer == -1){
									
									countTimerLoop = true;
									 
									countTimer = App.getAppStatus().getCli().getTimeViatura();
									txtTimer.setText(String.valueOf(countTimer));
									txtInfoDispatch.setText(getString(R.string.msg_dispatch_8));
								}
							}
						});
	
					}
				}, 0, 1000);
				
			break;
			case SCHEDULED:

				txtInfoDispatch.setText(getString(R.string.msg_dispatch_7));
				ivLoading.setVisibility(View.GONE);
				txtTimer.setVisibility(View.GONE);
				ivStatus.setVisibility(View.GONE);
				ivScheduled.setVisibility(View.VISIBLE);
				
				if(tmTimer != null){
					tmTimer.cancel();
				}
				
				if(frameAniDispatch != null){
					frameAniDispatch.stop();
					frameAniDispatch = null;
				}
				
				if(frameAniLoading != null){
					frameAniLoading.stop();
					frameAniLoading = null;
				}
				
				break;
		}
	}
	
	/**
	 * Each *Control wrapper runs its CtrDispatch request on the UI thread and ignores exceptions;
	 * the outcome comes back through the matching IneDispatch callback.
	 */
	private void setCancelDispatchControl(final String corridaId) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					
					ctrDisp.setCancelDispatch(0,corridaId,true);
					
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void getLastCorridaControl() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Once cancelMonitor is set, for example after closeObjectMemory, no further
					// last-ride request is sent.
					if(!cancelMonitor){
						ctrDisp.getLastCorrida(0,false);
					}
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void setDispatchTripuladoControl(final String corridaId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					
					ctrDisp.setDispatchTripulado(0,corridaId,true);
					
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void setDispatchStatusRenewControl(final String corridaId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					
					ctrDisp.setDispatchStatusRenew(0,corridaId,true);
					
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void setRemoveDispatchControl(final String corridaId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					
					ctrDisp.setRemoveDispatch(0,corridaId,true);
					
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	
	private Marker addMakerMap(LatLng local, String tit, int ico){
		return gMap.addMarker(new MarkerOptions().position(local).title(tit).icon(BitmapDescriptorFactory.fromResource(ico)));
	}

	
	/**
	 * After timerStart milliseconds, on the UI thread: with both markers, the camera frames them
	 * with 75 dp of padding. positionEnd, when given, stands in for the taxi, so a marker still
	 * moving is framed at its destination. With only the user marker, the camera zooms to 15 on
	 * it; with neither, nothing changes.
	 */
	public void fitMapToMarkers(final LatLng positionEnd,long timerStart) {
		
		Timer tm = new Timer();
		tm.schedule(new TimerTask() {
		 @Override
		   public void run() {
			
			 ActDispatch.this.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
     		        try {
     		        	if (markerUser != null && markerTaxi != null) {
     			            
     			            builder = new LatLngBounds.Builder();
     			            
     			            builder.include(markerUser.getPosition());
     						
     			            builder.include(positionEnd == null ? markerTaxi.getPosition() : positionEnd);
     			                   
     			            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), ClsUtil.convertDpToPixel(75.0F, ActDispatch.this)));
     			            
     			        }else if (markerUser != null){
     			            
     			            gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerUser.getPosition(),15));
     			        }
     		        	
     			}catch (Exception e) {
     				 System.out.println(e.getMessage());
     			}
                 }
			 });
		}
		}, timerStart);
		
	        
	   
	}

	/**
	 * Returns the ride's address to the caller as the "address" extra with RESULT_OK. Unlike
	 * closeActivity, it finishes without stopping the dispatch service.
	 */
	private void callHistory(ClsHistory his) {
		Intent i = new Intent();
        Bundle b = new Bundle();
        
        ClsAddress address = new ClsAddress();
        address.setAddress(his.getAddress());
        address.setNumber(his.getAddressNumber());
        address.setComplement(his.getComplement());
        address.setNeighborhood(his.getNeighborhood());
        address.setCity(his.getCity());
        address.setState(his.getState());
        address.setPassenger(his.getPassenger());
        address.setDestination(his.getDestination());
        address.setReference(his.getReference());
        // Coordinates are stored as text with a comma or dot decimal, so "-23,55" becomes -23.55
        // before parsing.
        address.setLat(Double.parseDouble(his.getLat().replaceAll(",", ".")));
        address.setLng(Double.parseDouble(his.getLng().replaceAll(",", ".")));
        
        b.putSerializable("address", address);
        i.putExtras(b);
        
        setResult(Activity.RESULT_OK, i);
        
        closeObjectMemory();

        finish();

        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		
	}

	/**
	 * Both buttons carry the same code. onButton1 performs the action for that code, while
	 * onButton2 reaches its default branch and only dismisses (for codes 2, 3 and 5).
	 */
	private void dialogCall(String msg, int code) {
		loadingDialog.show(R.drawable.ic_notice, false, true);
		loadingDialog.setText(msg);
		loadingDialog.setPositiveButton1(code, getString(R.string.lbl_yes));
		loadingDialog.setPositiveButton2(code, getString(R.string.lbl_no));
	}
	
	/**
	 * This dialog is opened with screen id 10, which lets controlScreen dismiss it as soon as the
	 * status leaves "N". The ride id is attached to both buttons and comes back as the result for
	 * renewal or cancellation.
	 */
	private void dialogTimeOutDispatch(String corridaId) {
		
		loadingDialog.show(false,10);
		loadingDialog.setText(getString(R.string.msg_dispatch_4));
		loadingDialog.setPositiveButton1(4, getString(R.string.lbl_yes),corridaId);
		loadingDialog.setPositiveButton2(4, getString(R.string.lbl_no),corridaId);
	}
	
	private void dialogNotCorridaID() {
		
		// The waiting dialog uses code 7 for both its cancel button and its onScan callback.
		loadingDialog.show(R.drawable.ic_info, false, false,60 * 1000L, 7, null, 2000L);
		loadingDialog.setText(getString(R.string.lbl_waiting));
		loadingDialog.setPositiveButton2(7, getString(R.string.lbl_cancel));
	}

	private void dialogCancelDispatch() {
		
		loadingDialog.show(R.drawable.ic_notice,false,true);
		loadingDialog.setText(getString(R.string.msg_dispatch_5));
		loadingDialog.setPositiveButton1(3, getString(R.string.lbl_yes));
		loadingDialog.setPositiveButton2(3, getString(R.string.lbl_no));
	}
	
	private void callPhone(String phone) {
		 // Formatting characters are stripped before dialling, so "(11) 5555-0000" becomes
		 // "tel:1155550000". ACTION_CALL places the call directly, which requires the call-phone
		 // permission.
		 String uri = "tel:" + phone.replaceAll("\\(","").replaceAll("\\)","").replaceAll("-","").replaceAll(" ", ""); 
		 
		 Intent intent = new Intent(Intent.ACTION_CALL);
		 intent.setData(Uri.parse(uri));
		  
		 startActivity(intent);
	}
	
	/**
	 * Only GONE hides btnDetails; the other footer types leave it as viewDetails set it.
	 */
	private void viewLayoutFoot(TypeFoot typeFoot){
		
		this.typeFoot = typeFoot;
		
		switch (typeFoot) {
			case GONE:
				btnDetails.setVisibility(View.GONE);
				lytAction.setVisibility(View.GONE);
				lytStatus.setVisibility(View.GONE);
				btnConfirmPayment.setVisibility(View.GONE);
			break;
			case STATUS:
				lytAction.setVisibility(View.GONE);
				lytStatus.setVisibility(View.VISIBLE);
				btnConfirmPayment.setVisibility(View.GONE);
			break;
			case ACTION:
				lytAction.setVisibility(View.VISIBLE);
				lytStatus.setVisibility(View.GONE);
				btnConfirmPayment.setVisibility(View.GONE);
			break;
			case PAYPAL:
				lytAction.setVisibility(View.GONE);
				lytStatus.setVisibility(View.GONE);
				btnConfirmPayment.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Besides the layouts, this colours the tabs and, for MAPS, resets the countdown.
	 * clearActivity is its only caller; all other code uses viewLayoutNew.
	 */
	private void viewLayout(TypeLayout type){
		this.typeLayout = type;
		
		if (type == TypeLayout.AWAITING_DISPATCH) {
			btnOngoing.setBackgroundResource(R.color.blue_btn);
			btnHistory.setBackgroundResource(R.color.gray_dark);
			btnDetails.setVisibility(View.GONE);
			lytFooter.setVisibility(View.VISIBLE);
			lytMaps.setVisibility(View.GONE);
			lytHistory.setVisibility(View.GONE);
			lytAwaitingDispatch.setVisibility(View.VISIBLE);
			
		} else if (type == TypeLayout.MAPS) {
			
			countTimerLoop = false;
			countTimer = App.getAppStatus().getCli().getTimeViatura();
			
			btnOngoing.setBackgroundResource(R.color.blue_btn);
			btnHistory.setBackgroundResource(R.color.gray_dark);
			btnDetails.setVisibility(View.VISIBLE);
			lytFooter.setVisibility(View.VISIBLE);
			lytMaps.setVisibility(View.VISIBLE);
			lytHistory.setVisibility(View.GONE);
			lytAwaitingDispatch.setVisibility(View.GONE);

		} else {
			btnOngoing.setBackgroundResource(R.color.gray_dark);
			btnHistory.setBackgroundResource(R.color.blue_btn);
			btnDetails.setVisibility(View.GONE);
			lytFooter.setVisibility(View.GONE);
			lytMaps.setVisibility(View.GONE);
			lytHistory.setVisibility(View.VISIBLE);
			lytAwaitingDispatch.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The message area is shown only on the map and made INVISIBLE elsewhere, so it keeps its
	 * space. This applies only when the client allows messages.
	 */
	private void viewLayoutNew(TypeLayout typeLayout){
		
		this.typeLayout = typeLayout;
		
		switch (this.typeLayout) {
			case LOADING:
			case AWAITING_DISPATCH:
				lytFooter.setVisibility(View.VISIBLE);
				lytMaps.setVisibility(View.GONE);
				lytHistory.setVisibility(View.GONE);
				lytAwaitingDispatch.setVisibility(View.VISIBLE);
				if(App.getAppStatus().getCli().isViewMessage()){
					findViewById(R.id.lytMessage).setVisibility(View.INVISIBLE);
				}
			break;
			case SCHEDULED:
				
				lytFooter.setVisibility(View.VISIBLE);
				lytMaps.setVisibility(View.GONE);
				lytHistory.setVisibility(View.GONE);
				lytAwaitingDispatch.setVisibility(View.VISIBLE);
				if(App.getAppStatus().getCli().isViewMessage()){
					findViewById(R.id.lytMessage).setVisibility(View.INVISIBLE);
				}
				
			break;
			case MAPS:
			
				lytFooter.setVisibility(View.VISIBLE);
				lytMaps.setVisibility(View.VISIBLE);
				lytHistory.setVisibility(View.GONE);
				lytAwaitingDispatch.setVisibility(View.GONE);
				if(App.getAppStatus().getCli().isViewMessage()){
					findViewById(R.id.lytMessage).setVisibility(View.VISIBLE);
				}
				
			break;
			case HISTORY:
				lytFooter.setVisibility(View.GONE);
				lytMaps.setVisibility(View.GONE);
				lytHistory.setVisibility(View.VISIBLE);
				lytAwaitingDispatch.setVisibility(View.GONE);
				if(App.getAppStatus().getCli().isViewMessage()){
					findViewById(R.id.lytMessage).setVisibility(View.INVISIBLE);
				}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * With saveTypeDetails false the views change but typeDetails is not recorded, so the saved
	 * state and controlScreen keep the previous choice.
	 */
	private void viewDetails(TypeDetails typeDetails,boolean saveTypeDetails){
		
		if(saveTypeDetails){
			this.typeDetails = typeDetails;
		}
		
		switch (typeDetails) {
			case GONE:
				btnDetails.setVisibility(View.GONE);
				lytDetails.setVisibility(View.GONE);
			break;
			case MINIMIZED:
				btnDetails.setImageResource(R.drawable.ic_up);
				btnDetails.setVisibility(View.VISIBLE);
				lytDetails.setVisibility(View.GONE);
			break;
			case MAXIMISED:
				btnDetails.setImageResource(R.drawable.ic_down);
				btnDetails.setVisibility(View.VISIBLE);
				lytDetails.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Copies each stored ride into a ClsHistory entry with status 0. A null ride list yields an
	 * empty history rather than null, so the adapter always receives a list.
	 */
	private void loadDataHistory(){
		
		ArrayList<ClsRide> lstObj = ctrDisp.getRideLimit();
		ArrayList<ClsHistory> obj = new ArrayList<ClsHistory>();
		if (lstObj != null) {
			for (int i = 0; i < lstObj.size(); i++) {
				ClsHistory his = new ClsHistory();

				his.setCorridaId(lstObj.get(i).getCorridaId());
				his.setOs(lstObj.get(i).getOs());
				his.setDate(lstObj.get(i).getSolicityDate());
				his.setAddress(lstObj.get(i).getAddress());
				his.setAddressNumber(lstObj.get(i).getAddressNumber()); 
				his.setNeighborhood(lstObj.get(i).getNeighborhood());
				his.setCity(lstObj.get(i).getCity());
				his.setState(lstObj.get(i).getState());
				his.setPassenger(lstObj.get(i).getPassenger());
				his.setComplement(lstObj.get(i).getAddressComplement());
				his.setReference(lstObj.get(i).getReference());
				his.setDestination(lstObj.get(i).getDestiny());
				his.setProg(lstObj.get(i).getProg());
				his.setPrevisionDate(lstObj.get(i).getPrevisionDate());
				his.setLat(lstObj.get(i).getLat());
				his.setLng(lstObj.get(i).getLng());
				his.setRating(lstObj.get(i).getRating());
				his.setDriverProfile(lstObj.get(i).getDriverProfile());
				his.setFlgStatus(lstObj.get(i).getFlgStatus());
				his.setPhoto(lstObj.get(i).getPhoto());
				his.setStatus(0);

				obj.add(his);
			}
		}
		
		loadDataHistory(obj);
		
	}
	
	/**
	 * A new adapter is made on every call and shares the list with hisTemp; callers that notify
	 * after this work on the new adapter.
	 */
	private void loadDataHistory(ArrayList<ClsHistory> his) {
		hisTemp = his;
		adpHistory = new AdpHistory(getApplicationContext(), hisTemp);
		adpHistory.addHisListener(new IneHistory() { 
			@Override
			public void onSetRating(ClsHistory his) {
				callActRating(his);
			}
			
			@Override
			public void onGetHistory(ClsHistory his) {
				menuHistory(his,0);
			}
		});
		lst.setAdapter(adpHistory);
	}
	
	/**
	 * Returns the first entry whose corridaId equals corr, or null when there is none; a null corr
	 * matches nothing.
	 */
	private ClsHistory getRideHistory(String corr){
		
		ClsHistory ride = null;
		
		for(ClsHistory history : hisTemp) { 
			if(history.getCorridaId().equals(corr)){
				ride = history;
				break;
			}
		}
		
		return ride;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
         
        // Back first collapses an open detail panel; only when the panel is already hidden does it
        // close the screen. For the back key the method returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	
        	if(lytDetails.getVisibility() == View.VISIBLE){
        		viewDetails(TypeDetails.MINIMIZED, true);
        	}else{
        		closeActivity(1);	
        	}
        	
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }

	/**
	 * Code 0 gives RESULT_OK and any other code gives RESULT_CANCELED. The service is stopped
	 * here, so the ride is no longer followed after the screen closes.
	 */
	private void closeActivity(int code) {
		
		if(code == 0){
			setResult(Activity.RESULT_OK);
		}else{
			setResult(Activity.RESULT_CANCELED);
		}
		
		closeObjectMemory();
		
		Intent intent = new Intent(this, SerDispatch.class);
		stopService(intent);
		
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	/**
	 * Sets cancelMonitor, stops the animations and the timer, and tells the controller to cancel
	 * its commands before dropping it; ctrDisp is null afterwards.
	 */
	private void closeObjectMemory(){
		cancelMonitor = true;
		
		if(frameAniLoading != null){
			frameAniLoading.stop();
		}
		
		if(frameAniDispatch != null){
			frameAniDispatch.stop();
		}
		
		if(tmTimer != null){
			tmTimer.cancel();
		}
		
		if(ctrDisp != null){
			ctrDisp.setCancelCommand(true);
		}
		ctrDisp = null;
		
		if(thrMonitorDispatch != null){
			thrMonitorDispatch.interrupt();
		}
	}
	
	/**
	 * The service listeners are registered only after binding completes, since mServ is null until
	 * then.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			mServ = ((SerDispatch.ServiceBinder) binder).getService();
			
			serListerners();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mServ = null;
		}
	};
	
	void doBindService(Intent intent) { 
		bindService(intent,
				mConnection, 
				Context.BIND_AUTO_CREATE);
		// mIsBound is set as soon as bindService is called, without checking its return value.
		mIsBound = true;	 
	} 

	void doUnbindService() { 
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding does not stop a service that was also started with startService; only
		// closeActivity stops it.
		doUnbindService();
		
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismissForce();
		}
	}

	/**
	 * Fills the detail fields, draws the markers, refreshes the unread badge and lets
	 * controlScreen compute statusDisp. The layout is applied only on the ongoing tab, and only
	 * after controlScreen has replaced statusDisp.
	 */
	private void loadInfoDispatch(final ClsRide ride,final boolean animation) {
	
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				corridaId = ride.getCorridaId();
				txtViatura.setText(ride.getVtr());
				txtPlaca.setText(ride.getPlaca());
				txtPrevision.setText(ride.getTime());
				txtOs.setText(ride.getOs());
				txtCooperado.setText(ride.getDriversName());
				txtCooperadoPhone.setText(ClsUtil.formatPhone(ride.getM_phone_1()));
				txtCoop.setText(ride.getCoopName());
				txtCoopPhone.setText(ClsUtil.formatPhone(ride.getCoopPhone()));
				txtOrigin.setText(ride.getAddress()+", "+ride.getAddressNumber()+" - "+ride.getNeighborhood());
				txtDestination.setText(ride.getDestiny());
				
				if(ride.getRoute() != null){
					
					// Only status "T" draws the taxi, and it uses the last route point; every
					// other status passes 0, which removes the taxi marker.
					if (ride.getFlgStatus().equals("T")){
						
						viewMarkerMaps(Double.parseDouble(ride.getLat().replaceAll(",", ".")),
								Double.parseDouble(ride.getLng().replaceAll(",", ".")), 
								ride.getRoute().get(ride.getRoute().size()-1).getLat(), 
								ride.getRoute().get(ride.getRoute().size()-1).getLng(),
								animation);
						
					}else{
						viewMarkerMaps(Double.parseDouble(ride.getLat().replaceAll(",", ".")), 
								Double.parseDouble(ride.getLng().replaceAll(",", ".")),
								0,
								0,
								animation);
					}
				}else{
					viewMarkerMaps(Double.parseDouble(ride.getLat().replaceAll(",", ".")), 
							Double.parseDouble(ride.getLng().replaceAll(",", ".")),
							0,
							0,
							animation);
				}
				
				controlMessage();
				controlScreen(ride.getFlgStatus());
				
				if(statusDisp != null && typeMenu == TypeMenu.ONGOING){
					refreshDataLayout(statusDisp);
					refreshDataView(statusDisp);
				}
			}
		});
	}

	/**
	 * The user marker is created only once; later positions are ignored until clearActivity
	 * removes it. A taxi latitude of 0 means no taxi, and any taxi marker is removed.
	 */
	private void viewMarkerMaps(double latGMaps,double lngGMaps, double latTaxi,double lngTaxi,boolean animation){
		
		if (markerUser == null) {
			LatLng localUser = new LatLng(latGMaps, lngGMaps);
			markerUser = addMakerMap(localUser, getString(R.string.lbl_you), R.drawable.marker_user);
		}
		
		if(latTaxi != 0){
			
			// The animated path needs animation on and a previous taxi position whose latitude
			// differs from the new one; only latitude is compared.
			if(animation && taxiMarkerOld != null && taxiMarkerOld.getPosition().latitude != latTaxi){
					
					if (markerTaxi != null) {	
						markerTaxi.remove();
					}
					
					LatLng localTaxi = new LatLng(latTaxi, lngTaxi);
					
					// The taxi marker starts at its previous position and is animated to the new one
					markerTaxi = addMakerMap(taxiMarkerOld.getPosition(), getString(R.string.lbl_cabe), R.drawable.marker_taxi);
					taxiMarker.setMarker(markerTaxi);
					
					boolean animationBefore = false;
					
					Location base = new Location("");
					base.setLatitude(latGMaps);
					base.setLongitude(lngGMaps);
					
					if(taxiMarkerOld != null){
						Location loc1 = new Location("");
						loc1.setLatitude(taxiMarkerOld.getPosition().latitude);
						loc1.setLongitude(taxiMarkerOld.getPosition().longitude);
						
						Location loc2 = new Location("");
						loc2.setLatitude(localTaxi.latitude);
						loc2.setLongitude(localTaxi.longitude);
						
						// If the old taxi point is nearer the user than the new one, for example
						// 500 m against 800 m, the camera is framed on the new point before the
						// move. animateMarker then gets fit true and skips its own refit;
						// otherwise it refits after the 5-second move.
						if(base.distanceTo(loc1) < base.distanceTo(loc2)){
							animationBefore = true;
						}else{	
							animationBefore = false;
						}
					}else{
						animationBefore = false;
					}
					
					if(animationBefore){
						this.fitMapToMarkers(localTaxi,0);					
					}

					animateMarker(markerTaxi, localTaxi, false, 5000L, animationBefore);
					
			}else if(animation || taxiMarkerOld == null || taxiMarkerOld.getPosition().latitude == latTaxi){
				
				if(taxiMarkerOld != null && taxiMarkerOld.getPosition().latitude == latTaxi){
					
					if (markerTaxi == null) {	
						LatLng localTaxi = new LatLng(latTaxi, lngTaxi);
						markerTaxi = addMakerMap(localTaxi, getString(R.string.lbl_cabe), R.drawable.marker_taxi);
					}
					
				}else{
					
					if (markerTaxi != null) {	
						markerTaxi.remove();
					}
					LatLng localTaxi = new LatLng(latTaxi, lngTaxi);
					markerTaxi = addMakerMap(localTaxi, getString(R.string.lbl_cabe), R.drawable.marker_taxi);
				}
			}
			
		}else if(markerTaxi != null){
			markerTaxi.remove();
			markerTaxi = null;
		}
	}
	
	private void viewTypeMenu(TypeMenu typeMenu) {
		
		this.typeMenu = typeMenu;
		
		switch (this.typeMenu) {
			case ONGOING:
				btnOngoing.setBackgroundResource(R.color.blue_btn);
				btnHistory.setBackgroundResource(R.color.gray_dark);
			break;
			case HISTORY: 
				btnOngoing.setBackgroundResource(R.color.gray_dark);
				btnHistory.setBackgroundResource(R.color.blue_btn); 
			break;
			case NONE:
				btnOngoing.setBackgroundResource(R.color.gray_dark);
				btnHistory.setBackgroundResource(R.color.gray_dark);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Counts the unread messages for the current ride. Zero hides the badge and shows the blue
	 * balloon; otherwise the count is shown with the gray balloon.
	 */
	private void controlMessage(){
		
		runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				int countMessageNotRead = ctrDisp.getCountMessageNotRead(corridaId); 
				if(countMessageNotRead == 0){
					lblCountMessageNotRead.setVisibility(View.GONE);
					btnMessage.setImageResource(R.drawable.ic_balloon_blue);
				}else{
					lblCountMessageNotRead.setText(String.valueOf(countMessageNotRead));
					lblCountMessageNotRead.setVisibility(View.VISIBLE);
					btnMessage.setImageResource(R.drawable.ic_balloon_gray);
				}
				
			}
		});
	}
	
	private void controlScreen(String flgStatus) {
		
		ClsDispatchLayout obj = new ClsDispatchLayout();
		
		// A status that differs from the last handled one is a first arrival. Every branch below
		// ends by storing the status and setting NONE, so repeats of the same status keep the
		// user's detail choice and skip one-time actions.
		if(!flgStatus.equals(statusDispatchNew.getStatus())){
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.FIRST_ACCESS);
		}
		
		// The timeout dialog (screen id 10) is closed once the status is anything but "N".
		if(loadingDialog != null && loadingDialog.getScreenID() == 10 && loadingDialog.isShowing() && !flgStatus.equals("N")){
			loadingDialog.dismiss();
		}
		
		// For "", "A" and "B", the waiting animation starts only on first arrival, so the
		// countdown is not restarted by each update. Rides whose prog is "S" use the scheduled
		// animation and layout.
		if(flgStatus.equals("") || flgStatus.equals("A") || flgStatus.equals("B")){
			
			if(statusDispatchNew.getTypeStatusDipatch() == TypeStatusDipatch.FIRST_ACCESS){
				
				if(ride.getProg() != null && ride.getProg().equals("S")){
					animationDispatch(TypeAniDispatch.SCHEDULED);
				}else{
					animationDispatch(TypeAniDispatch.DISPATCH);
				}
			}
			
			if(ride.getProg() != null && ride.getProg().equals("S")){
				obj.setTypeLayout(TypeLayout.SCHEDULED);
			}else{
				obj.setTypeLayout(TypeLayout.AWAITING_DISPATCH);
			}
			
			obj.setTypeDetails(TypeDetails.GONE);
			obj.setTypeFoot(TypeFoot.ACTION);
			obj.setTripuladoEnable(false);
			obj.setCancelEnable(true);
			obj.setStatusEnable(false);
			obj.setMenuEnable(false);
			obj.setConfirmPaymentEnable(false);
			obj.setStatusText("");
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		}else if (flgStatus.equals("S")) {

			// "S" starts the DISPATCH animation on every update and sets no layout type.
			animationDispatch(TypeAniDispatch.DISPATCH);
			
			obj.setTypeDetails(TypeDetails.GONE);
			obj.setTypeFoot(TypeFoot.ACTION);
			obj.setTripuladoEnable(false);
			obj.setCancelEnable(true);
			obj.setStatusEnable(false);
			obj.setMenuEnable(false);
			obj.setConfirmPaymentEnable(false);
			obj.setStatusText("");
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("T")) {
			
			// "T" shows the map with tripulado and cancel available. The details open maximised on
			// first arrival and then keep whatever the user last chose.
			obj.setTypeLayout(TypeLayout.MAPS);
			
			if(statusDispatchNew.getTypeStatusDipatch() == TypeStatusDipatch.FIRST_ACCESS){
				obj.setTypeDetails(TypeDetails.MAXIMISED);
			}else{
				obj.setTypeDetails(typeDetails);
			}
			
			obj.setTypeFoot(TypeFoot.ACTION);
			obj.setTripuladoEnable(true);
			obj.setCancelEnable(true);
			obj.setStatusEnable(false);
			obj.setMenuEnable(false);
			obj.setConfirmPaymentEnable(false);
			obj.setStatusText("");
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("P")) {

			// "P" shows the map with the lbl_tripulado status text and no action buttons. Details
			// start minimized and then follow the user's choice.
			obj.setTypeLayout(TypeLayout.MAPS);
			
			if(statusDispatchNew.getTypeStatusDipatch() == TypeStatusDipatch.FIRST_ACCESS){
				obj.setTypeDetails(TypeDetails.MINIMIZED);
			}else{
				obj.setTypeDetails(typeDetails);
			}
		
			obj.setTypeFoot(TypeFoot.STATUS);
			obj.setTripuladoEnable(false);
			obj.setCancelEnable(false);
			obj.setStatusEnable(true);
			obj.setMenuEnable(false);
			obj.setConfirmPaymentEnable(false);
			obj.setStatusText(getString(R.string.lbl_tripulado));
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("Q") || flgStatus.equals("C")) {
			
			// "Q" and "C" show lbl_cancelled with the ride menu available.
			obj.setTypeLayout(TypeLayout.MAPS);
			obj.setTypeDetails(TypeDetails.MINIMIZED);
			obj.setTypeFoot(TypeFoot.STATUS);
			obj.setTripuladoEnable(false);
			obj.setCancelEnable(false);
			obj.setStatusEnable(true);
			obj.setMenuEnable(true);
			obj.setConfirmPaymentEnable(false);
			obj.setStatusText(getString(R.string.lbl_cancelled));
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("N")) {
			
			// "N" keeps the current layout, details and footer. The timeout dialog opens only on
			// first arrival, so repeated "N" updates do not stack dialogs.
			obj.setTypeLayout(typeLayout);
			obj.setTypeDetails(typeDetails);
			obj.setTypeFoot(typeFoot);
			
			if(statusDispatchNew.getTypeStatusDipatch() == TypeStatusDipatch.FIRST_ACCESS){
				
				dialogTimeOutDispatch(corridaId);
			} 
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("Z")) {
			
			// "Z" shows lbl_terminate with the ride menu available, while "ZP" below swaps the
			// status footer for the payment button.
			obj.setTypeLayout(TypeLayout.MAPS);
			obj.setTypeDetails(TypeDetails.MINIMIZED);
			obj.setTypeFoot(TypeFoot.STATUS);
			obj.setTripuladoEnable(false);
			obj.setCancelEnable(false);
			obj.setStatusEnable(true);
			obj.setMenuEnable(true);
			obj.setConfirmPaymentEnable(false);
			obj.setStatusText(getString(R.string.lbl_terminate));
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("ZP"))  {
			
			obj.setTypeLayout(TypeLayout.MAPS);
			obj.setTypeDetails(TypeDetails.MINIMIZED);
			obj.setTypeFoot(TypeFoot.PAYPAL);
			obj.setTripuladoEnable(false);
			obj.setCancelEnable(false);
			obj.setStatusEnable(false);
			obj.setMenuEnable(false);
			obj.setConfirmPaymentEnable(true);
			obj.setStatusText(getString(R.string.lbl_terminate));
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		} else if (flgStatus.equals("ZR")) {
			
			// "ZR" shows lbl_awaiting_review without the menu.
			obj.setTypeLayout(TypeLayout.MAPS);
			obj.setTypeDetails(TypeDetails.MINIMIZED);
			obj.setTypeFoot(TypeFoot.STATUS);
			obj.setTripuladoEnable(false);
			obj.setCancelEnable(false);
			obj.setStatusEnable(true);
			obj.setMenuEnable(false);
			obj.setConfirmPaymentEnable(false);
			obj.setStatusText(getString(R.string.lbl_awaiting_review));
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		} else {
			
			// Any other status falls back to the awaiting layout with only cancel available.
			obj.setTypeLayout(TypeLayout.AWAITING_DISPATCH);
			obj.setTypeDetails(TypeDetails.GONE);
			obj.setTypeFoot(TypeFoot.ACTION);
			obj.setTripuladoEnable(false);
			obj.setCancelEnable(true);
			obj.setStatusEnable(false);
			obj.setMenuEnable(false);
			obj.setConfirmPaymentEnable(false);
			obj.setStatusText("");
			
			statusDispatchNew.setStatus(flgStatus);
			statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE);
		}

		// Only the computed layout is stored here; callers decide whether to apply it with
		// refreshDataLayout and refreshDataView.
		statusDisp = obj;
	}
	
	/**
	 * typeDetails is recorded here as well, so a computed detail state becomes the one saved and
	 * reused for later updates.
	 */
	private void refreshDataLayout(ClsDispatchLayout obj){
		viewLayoutNew(obj.getTypeLayout());
		viewDetails(obj.getTypeDetails(),true);
		viewLayoutFoot(obj.getTypeFoot());
	}
	
	/**
	 * Tripulado, cancel and the status text turn INVISIBLE and keep their space, while the menu
	 * and payment buttons are removed from the layout with GONE.
	 */
	private void refreshDataView(ClsDispatchLayout obj){
		
		if(obj.isTripuladoEnable()){
			btnTripulado.setVisibility(View.VISIBLE);
		}else{
			btnTripulado.setVisibility(View.INVISIBLE);
		}
		
		if(obj.isCancelEnable()){
			btnCancel.setVisibility(View.VISIBLE);
		}else{
			btnCancel.setVisibility(View.INVISIBLE);
		}
		
		if(obj.isStatusEnable()){
			txtStatus.setVisibility(View.VISIBLE);
		}else{
			txtStatus.setVisibility(View.INVISIBLE);
		}
		
		if(obj.isMenuEnable()){
			findViewById(R.id.lytBtnMenu).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.lytBtnMenu).setVisibility(View.GONE);
		}
		
		if(obj.isConfirmPaymentEnable()){
			btnConfirmPayment.setVisibility(View.VISIBLE);
		}else{
			btnConfirmPayment.setVisibility(View.GONE);
		}
		
		txtStatus.setText(obj.getStatusText());
		
	}
	
	/**
	 * The alert closes itself after 3000 ms with code -1, which onDismiss does not act on.
	 */
	private void showDialogDisabledMessage(){
		loadingDialog.show(R.drawable.ic_alert, false, false);
		loadingDialog.dismissTime(getString(R.string.lbl_msg_not_message), -1, 3000, null);
	}
	
	 /**
     * Moving marker to a new position.
     * 
     */
    public void animateMarker(final Marker marker, final LatLng toPosition,
            final boolean hideMarker, final long duration, final boolean fit) {
    	
    	try {
    		
    		// The handler is created on the calling thread, and every frame runs there.
    		final Handler handler = new Handler();
        	
        	final long start = SystemClock.uptimeMillis();
            final Projection proj = gMap.getProjection();
            
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            // The start point makes a round trip through the screen projection, so the animation
            // begins from the marker's on-screen position.
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            
            final Interpolator interpolator = new LinearInterpolator();
            
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // Linear progress over the duration: with duration 5000 and 2500 ms elapsed, t
                    // is 0.5 and the marker sits halfway between start and target.
                    float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed
                            / duration));
                    double lng = t * toPosition.longitude + (1 - t)
                            * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t)
                            * startLatLng.latitude;
                    marker.setPosition(new LatLng(lat, lng));
                    // Frames repeat every 16 ms until t reaches 1. The final frame sets visibility
                    // from hideMarker and refits the camera unless the fit was already done before
                    // the move.
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16);
                    } else {
                        if (hideMarker) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }
                        
                        if(!fit){
                        	ActDispatch.this.fitMapToMarkers(toPosition,0);
                        }
                    }
                }
            });
		} catch (Exception e) {}
    }
    
    
    @Override
	protected void onResume() {
		super.onResume();
		// The unread count is recomputed on every resume, for example when returning from the
		// message screen.
		controlMessage();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful rating requests the latest ride again. A confirmed payment resets the
		// screen and status tracking and restarts the service, as selecting a ride does; code 11
		// needs no handling.
		switch (requestCode) {
			case 10:
				
				if (resultCode == Activity.RESULT_OK) {
					getLastCorridaControl();
				}
				
			break;
			case 12:
				
				if (resultCode == Activity.RESULT_OK) {
					
					if(thrMonitorDispatch != null){
						thrMonitorDispatch.interrupt();
					}
					
					viewDetails(TypeDetails.GONE, true);
					viewLayoutNew(TypeLayout.LOADING);
					animationDispatch(TypeAniDispatch.LOADING);
					
					Intent start = new Intent(this, SerDispatch.class);
					viewTypeMenu(TypeMenu.ONGOING);
					statusDispatchNew.setStatus("-1");
					statusDispatchNew.setTypeStatusDipatch(TypeStatusDipatch.NONE); 
					
					startService(start);
				}
				
			break;
		}
	}
	
}
