/*
 * Drives ride-dispatch commands: public methods send JSON requests to a remote API through
 * ClsDispatchAsyncHttpClient. The IneDispHttp callbacks registered in dispHttpListener store the
 * returned rides, routes and messages through three local adapters, then report a
 * TypeRespInfoDispatch status to the registered IneDispatch listener. A public call with
 * numberCalls 0 starts a fresh command, clearing cancelCommand and optionally showing the progress
 * dialog. Failure codes 80 and 96–99 re-send the same command after timeSleepFailure milliseconds
 * with a higher count until cancelCommand is set. A showing dialog passes results to
 * dismissTimeCustom with a TypeRespDispatch tag, which the dialog listener's onDismiss switches on
 * to reach the listener; otherwise the listener is called at once.
 */
package br.com.telletec.taxion.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ClsDispatchAdapter;
import br.com.telletec.taxion.dao.ClsMessageAdapter;
import br.com.telletec.taxion.dao.ClsRouterAdapter;
import br.com.telletec.taxion.http.ClsDispatchAsyncHttpClient;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsMessageRide;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.ui.ActDialog;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppSingleton;
import br.com.telletec.taxion.util.ClsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CtrDispatch implements Serializable, Parcelable {

	private static final long serialVersionUID = 456221L;

	private final String TAG = "CtrDispatch";
	private Activity act;
	private Context ctx;
	private ActDialog boxDialog;
	/**
	 * Milliseconds to wait before re-sending a command after failure code 80 or 96–99. Most
	 * handlers wait with Handler.postDelayed, while the last-OS and dispatch-info handlers block
	 * their own thread with Thread.sleep for the same time.
	 */
	private int timeSleepFailure = 1500;
	/**
	 * Stops further retries. It is set by setCancelCommand or by any dialog cancel button with
	 * code 1 to 10, and cleared only when a public request method starts with numberCalls 0.
	 * Handlers read it after a failure response, and several read it before looking at the
	 * response code at all.
	 */
	private boolean cancelCommand = false;
	private String token;
	/**
	 * Holds the result listener; addListener clears the list first, so it never has more than one
	 * entry and a new registration replaces the old one.
	 */
	private List<IneDispatch> dispListeners = new ArrayList ();
	private ClsDispatchAdapter daoDisp; 
	private ClsRouterAdapter daoRoute; 
	private ClsMessageAdapter daoMessage;
	/**
	 * The only field a Parcel carries: writeToParcel writes it and the Parcel constructor reads it
	 * back, leaving every other field to restoreClass.
	 */
	private int mData;
	/**
	 * Every request goes through this client, and every response comes back through the
	 * IneDispHttp listener attached in dispHttpListener.
	 */
	ClsDispatchAsyncHttpClient dispApi;
	
	//Constructors
	public CtrDispatch (Activity act){
		// Only this constructor sets act and creates boxDialog, which the request wrappers and
		// most response handlers call, so it is the one to use for commands that can show
		// progress. Both listeners are attached at the end, once the adapters and the client
		// exist.
		this.act = act;
		ctx = act.getApplicationContext();
		// The session token comes from the app's crypto helper and goes out as sToken in most
		// request bodies; setToken can replace it later.
		token = App.getAppStatus().getCrypto().getTokenSalt();
		dispApi = new ClsDispatchAsyncHttpClient(act);
		boxDialog = new ActDialog (this.act,this.act);
		daoDisp = new ClsDispatchAdapter(this.act);
		daoRoute = new ClsRouterAdapter(this.act);
		daoMessage = new ClsMessageAdapter (ctx);
		boxDialogListener();
        dispHttpListener();
	}

	/**
	 * This constructor leaves act and boxDialog null. Paths that reach boxDialog or act.getString
	 * need them, so callers using it either stay on methods that never touch the dialog or supply
	 * an Activity through restoreClass first. Methods that never touch the dialog are
	 * getBusinessName, getVtrsPerimeter and downloadPhotoDispatch.
	 */
	public CtrDispatch (Context ctx){
		this.ctx = ctx;
		token = App.getAppStatus().getCrypto().getTokenSalt();
		dispApi = new ClsDispatchAsyncHttpClient(ctx);
		daoDisp = new ClsDispatchAdapter(ctx);
		daoRoute = new ClsRouterAdapter(ctx);
		daoMessage = new ClsMessageAdapter (ctx);
		dispHttpListener();
	}

    /**
     * Used only by CREATOR. It restores mData and the field initializer still creates an empty
     * listener list, but act, ctx, token, the adapters, dispApi and boxDialog stay null until
     * restoreClass fills them.
     */
    private CtrDispatch(Parcel in){
        mData = in.readInt();
    }

	public boolean isCancelCommand() { return cancelCommand; }
	/**
	 * Besides setting the flag, asks the HTTP client to cancel the requests tied to ctx; the flag
	 * itself only takes effect the next time a handler checks it.
	 */
	public void setCancelCommand(boolean cancelCommand) {
		this.cancelCommand = cancelCommand;
        dispApi.cancelRequests(ctx, true);
	}
	public void setToken(String token) {this.token = token;}
	
	/**
	 * Reads the ride list with the ride adapter opened just for this call and closed afterward.
	 */
	public ArrayList <ClsRide> getRideLimit(){
		daoDisp.open();
		ArrayList <ClsRide> result = daoDisp.getRideLimit();
		daoDisp.close();
		return result;		
	}
	
	
	
	
	/**
	 * Builds a ride from three stores: the ride row, then the latest route wrapped in a
	 * one-element list, then its messages. Any exception is swallowed and whatever result held at
	 * that moment is returned. A caller can therefore get null, or a ride without route or
	 * messages if a later step threw.
	 */
	public ClsRide getRide (String corridaId){
		ClsRide result = null;
		try {
			daoDisp.open();
			result = daoDisp.getRide (corridaId);
			daoDisp.close();
			if (result != null){
				daoRoute.open();
				ArrayList <ClsRoute> lstRoute = new ArrayList <ClsRoute>();
				// Only the most recent route is attached; the null second argument is handed to
				// getLastRoute as is.
				ClsRoute route =daoRoute.getLastRoute (result.getCorridaId(), null);  
				if (route != null){
					lstRoute.add(route); 
					// With no stored route the ride keeps the route list the ride adapter gave it.
					result.setRoute (lstRoute);
				}
				daoRoute.close();
			}
			if (result != null){
				daoMessage.open();
				result.setMessage(daoMessage.getMessage(result.getCorridaId()));
				daoMessage.close();
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Copies the stored messages into a new ClsMessageRide and records the ID of the last list
	 * element as lastMessageID. Returns null if anything throws, for example when getMessage
	 * yields null.
	 */
	public ClsMessageRide getChat (String corridaId){
		try {
            ClsMessageRide chat = new ClsMessageRide();
            daoMessage.open();
            chat.setLst(daoMessage.getMessage(corridaId).getLst());
			// For a null or empty list lastMessageID keeps the ClsMessageRide default. Example:
			// messages with IDs 4, 7 and 9 in that order give lastMessageID 9.
			if (chat.getLst() != null && chat.getLst().size() > 0) {
				chat.setLastMessageID(chat.getLst().get(chat.getLst().size() - 1).getMessageID());
			}
            daoMessage.close();
			return chat;
		} catch (Exception ex) {
			return null;
		}
	}

    public long getLastMessageIDChat (String corridaId){
        return daoMessage.getLastMessageIDChat(corridaId);
    }

	/**
	 * Deletes the same serie from rides, routes and messages in turn, opening and closing each
	 * adapter around its own call so the three stores stay in step.
	 */
	public void deleteRideSerie (String serie) {
        daoDisp.open();
		daoDisp.deleteRideSerie (serie);
		daoDisp.close();
		
		daoRoute.open();
		daoRoute.deleteRouteSerie (serie);
		daoRoute.close();

		daoMessage.open ();
		daoMessage.deleteMessageSerie (serie);
		daoMessage.close();
	}

    public int getCountMessageNotRead (String corridaId){
        return daoMessage.getCountMessageNotRead(corridaId);
    }

    public boolean setReadMessage (String corridaId){
        return daoMessage.setReadMessage(corridaId);
    }

	// Private Methods
	private void boxDialogListener (){
		// Registers the dialog callbacks that close the loop for dialog-driven results: the second
		// button cancels a retrying command, and onDismiss forwards a finished result to the
		// listener.
		boxDialog.addListener(new IneDialog() {
			@Override
			public void onActionCode(int code) {
			}
			@Override
			public void onButton2(int code, Object value) {
				// Codes 1 to 10 are the ids the retry branches give setPositiveButton2: 1 taxi
				// post, 2 cancel, 3 dispatch info, 4 last OS, 5 last dispatch info, 7 tripulado, 8
				// last ride, 9 business list, 10 remove, message and payment. Each sets
				// cancelCommand and closes the dialog, so the next failure response reports
				// CANCELED instead of retrying.
				switch (code) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        cancelCommand = true;
                        setGoneBoxDialog ();
                    default:
                        break;
				}
			}
			@Override
			public void onButton1(int code, Object value) {
			}
			@Override
			public void onDismiss(int code, Object value) {				
			}
			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction, String message) {
				// Makes the listener call for results that went through dismissTimeCustom. Only a
				// TypeRespDispatch tag is acted on, and typeResp is cast to TypeRespInfoDispatch.
				// For dispatch info, taxi post and last OS, result is also cast to String, so the
				// handlers must pass values of those types.
				if (typeAction instanceof IneDispatch.TypeRespDispatch){					
					switch ((IneDispatch.TypeRespDispatch) typeAction){
						case SET_CANCEL_DISPATCH: 
							onSetCancelDispatch ((IneDispatch.TypeRespInfoDispatch)typeResp);
							break;
						case GET_INFO_DISPATCH: 
							onGetInfoDispatch ((IneDispatch.TypeRespInfoDispatch)typeResp, (String)result);
							break;
						// The taxi post handlers pass null as typeResp, so this case forwards only
						// the result: the response value on success, null for code 30 and other
						// failures.
						case GET_TAXI_POST: 
							onGetTaxiPost ((String)result);
							break;
						case GET_LAST_OS: 
							onGetLastOS ((IneDispatch.TypeRespInfoDispatch)typeResp, (String)result, message);
							break;
						case SET_DISPATCH_STATUS_RENEW: 
							onSetDispatchStatusRenew ((IneDispatch.TypeRespInfoDispatch)typeResp);
							break;
						case SET_DISPATCH_TRIPULADO: 
							onSetDispatchTripulado ((IneDispatch.TypeRespInfoDispatch)typeResp);
							break;
						case GET_LAST_CORRIDA: 
							onGetLastCorrida ((IneDispatch.TypeRespInfoDispatch)typeResp);
							break;
						case GET_INFO_LAST_DISPATCH: 
							onGetInfoLastDispatch ((IneDispatch.TypeRespInfoDispatch)typeResp);
							break;
						case GET_LIST_BUSINESS: 
							onGetListBusinessName((IneDispatch.TypeRespInfoDispatch)typeResp, result);
							break;
						case SET_REMOVE_DISPATCH: 
							onSetRemoveDispatch ((IneDispatch.TypeRespInfoDispatch)typeResp);
							break;
						case SET_RATING: 
							onSetRating ((IneDispatch.TypeRespInfoDispatch)typeResp, result);
							break;
						// Message results reach the listener with alert false here; only the two
						// info handlers compute an alert from message origin.
						case SET_DISPATCH_MESSAGE: 
							onGetLstMessage ((IneDispatch.TypeRespInfoDispatch)typeResp, false);
							break;
						case SET_PAYMENT: 
							onSetPayment ((IneDispatch.TypeRespInfoDispatch)typeResp, result);
							break;

						default: break;
					}	
				}	
			}

			@Override
			public void onCancel(int code) {
			}
			@Override
			public void onScan(int code, Object value) {
			}
		});
	}
	/**
	 * Attaches the single IneDispHttp callback set. Each callback gets back the numberCalls it was
	 * sent with, so it can raise the count, decide when to show a cancel button and re-send the
	 * same command.
	 */
	private void dispHttpListener (){
		dispApi.addListener(new ClsDispatchAsyncHttpClient.IneDispHttp() {
			@Override
			public void onGetListBusinessNameHttp(int numberCalls, String filter, ArrayList <ClsBusiness> bus, ClsMessageHttpClient resp) {
				Log.i(TAG, "onGetListBusinessNameHttp: " + resp.getCode() + "|" + filter + "|" + ((bus != null) ? bus.size() : null) + "|" + resp.getTypeReponde() + "|" +resp.getTypeMessage());

				// Code 1 closes the dialog directly and reports SUCCESS with the server's text
				// value when the list is empty, and with the list itself otherwise. The listener's
				// value may therefore be a String or an ArrayList of ClsBusiness.
				switch (resp.getCode()) {
					case 1:
						if (boxDialog.isShowing ()) boxDialog.dismiss();
						if (bus.size() == 0)
							onGetListBusinessName (IneDispatch.TypeRespInfoDispatch.SUCCESS, (String) resp.getValue());
						else
							onGetListBusinessName (IneDispatch.TypeRespInfoDispatch.SUCCESS, bus);
						break;

					//Exceptions
					case 80:
						case 96:
						case 97:
						case 98:
						case 99: {
						// Retry rule shared by the handlers below: the count rises by one per
						// failure, and from the second failure in a row (count above 1) a cancel
						// button with this command's id is added once. Example: a first call of 0
						// fails, count 1, no button; the retry fails, count 2, button 9 appears.
						// The count is never 0 on a retry, so the public method does not clear
						// cancelCommand again.
						numberCalls = numberCalls + 1;
						if (boxDialog.isShowing() && numberCalls > 1 && boxDialog.getVisibleButton2()!=View.VISIBLE)
							boxDialog.setPositiveButton2(9, act.getString(R.string.lbl_cancel));

						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							final String filterObj = filter;
							// new Handler() binds to the looper of the thread running this
							// callback, and the retry is posted there after timeSleepFailure ms.
							// This command has no retry limit; only cancelCommand ends the loop.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									getListBusinessName(numberCallsObj, filterObj, false);
								}
							}, timeSleepFailure);
						} else
							onGetListBusinessName(IneDispatch.TypeRespInfoDispatch.CANCELED, null);
					}
					break;
					default:
						// Other codes show the server description for 3000 ms tagged FAILURE for
						// onDismiss; without a visible dialog the listener gets FAILURE with null.
						if (boxDialog.isShowing ()) boxDialog.dismissTimeCustom (resp.getDescription(),3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.GET_LIST_BUSINESS, null);
						else onGetListBusinessName(IneDispatch.TypeRespInfoDispatch.FAILURE, null);
						break;
				}
			}
			@Override
			public void onGetBusinessNameHttp(int numberCalls, String code, String name, ClsMessageHttpClient resp) {
				Log.i(TAG, "onGetBusinessNameHttp: " + resp.getCode() + "|" + code + "|" + name + "|" +resp.getTypeReponde() + "|" +resp.getTypeMessage());

				// Unlike the other handlers this one never touches the dialog, and it caps its
				// retries.
				switch (resp.getCode()) {
					case 1:
						onGetBusinessName (IneDispatch.TypeRespInfoDispatch.SUCCESS, name);
						break;
					//Exceptions
					case 80:
					case 96:
					case 97:
					case 98:
					case 99: {
						numberCalls = numberCalls + 1;
						// Starting from 0, the count reaches 6 on the sixth failure in a row, so
						// at most five retries are sent before CANCELED is reported.
						if (numberCalls > 5 ) // não repete
							onGetBusinessName(IneDispatch.TypeRespInfoDispatch.CANCELED, null);
						else {
							if (!cancelCommand) {
								final int numberCallsObj = numberCalls;
								final String codeObj = code;
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										getBusinessName(numberCallsObj, codeObj, false);
									}
								}, timeSleepFailure);
							} else
								onGetBusinessName(IneDispatch.TypeRespInfoDispatch.CANCELED, null);
						}
					}
					break;
					default:
						onGetBusinessName(IneDispatch.TypeRespInfoDispatch.FAILURE, null);
						break;
				}
			}
			@Override
			public void setRemoveDispatchHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
				Log.i(TAG, "setRemoveDispatchHttp: " + resp.getCode() + "|" + corridaId + "|" +resp.getTypeReponde() + "|" +resp.getTypeMessage());

				switch (resp.getCode()) {
					case 1:
						// Success and failure both go through dismissTimeCustom while the dialog
						// shows, so the listener is reached through onDismiss rather than
						// directly.
						if (boxDialog.isShowing ()) boxDialog.dismissTimeCustom (resp.getDescription(),3000, null, IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.SET_REMOVE_DISPATCH, null);
						else onSetRemoveDispatch(IneDispatch.TypeRespInfoDispatch.SUCCESS);
						break;

					//Exceptions
					case 80:
					case 96:
					case 97:
					case 98:
					case 99: {
						numberCalls = numberCalls + 1;
						if (boxDialog.isShowing () && numberCalls > 1 && boxDialog.getVisibleButton2()!=View.VISIBLE)
							boxDialog.setPositiveButton2(10, act.getString(R.string.lbl_cancel));

						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							final String corridaIdObj = corridaId;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									setRemoveDispatch(numberCallsObj, corridaIdObj, false);
								}
							}, timeSleepFailure);
						} else
							onSetRemoveDispatch(IneDispatch.TypeRespInfoDispatch.CANCELED);
					}
					break;
					default:
						if (boxDialog.isShowing ()) boxDialog.dismissTimeCustom (resp.getDescription(),3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.SET_REMOVE_DISPATCH, null);
						else onSetRemoveDispatch(IneDispatch.TypeRespInfoDispatch.FAILURE);
						break;
				}
			}
			@Override
			public void getVtrsPerimeterHttp(int numberCalls, String lat, String lon, ClsMessageHttpClient resp) {
				Log.i(TAG, "getVtrsPerimeterHttp: " + resp.getCode() + "|" + lat + "|" + lon + "|" +resp.getTypeReponde() + "|" +resp.getTypeMessage());

				// No retry branch: any code other than 1, including 80 and 96–99, reports FAILURE
				// with a null list. On success the response value is cast unchecked to a list of
				// ClsMarkerTaxi.
				switch (resp.getCode()) {
					case 1:
						onGetVtrsPerimeter (IneDispatch.TypeRespInfoDispatch.SUCCESS, (List<ClsMarkerTaxi>)resp.getValue());
						break;
					default:
						onGetVtrsPerimeter (IneDispatch.TypeRespInfoDispatch.FAILURE, null);
						break;
				}
			}

			@Override
			public void onSetRatingHttp(int numberCalls, int corridaID, float rating, String obs, ClsMessageHttpClient resp) {
				Log.i(TAG, "onSetRatingHttp: " + resp.getCode() + "|" + corridaID + "|" + rating + "|" + obs + "|" +resp.getTypeReponde() + "|" +resp.getTypeMessage());

				// No retry branch here either. On success the server text is compared
				// case-insensitively with SUCESSO, and a match is replaced by the localized
				// thank-you string. The rating itself travels as the result, so the listener
				// receives the float boxed as Object.
				switch (resp.getCode()) {
					case 1:
						if (boxDialog.isShowing ()) {
							if (resp.getDescription().toUpperCase().equals("SUCESSO")) 
								boxDialog.dismissTimeCustom (AppSingleton.getContext().getString(R.string.lbl_tank_you_rating),3000, rating, IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.SET_RATING, null);
							else boxDialog.dismissTimeCustom (resp.getDescription(),3000, rating, IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.SET_RATING, null);
						}
						else onSetRating (IneDispatch.TypeRespInfoDispatch.SUCCESS, rating);
						break;
					default:
						if (boxDialog.isShowing ()) boxDialog.dismissTimeCustom (resp.getDescription(),3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.SET_RATING, null);
						else onSetRating (IneDispatch.TypeRespInfoDispatch.FAILURE, null);
						break;
				}
			}

			@Override
			public void onSetDispatchMessageHttp(int numberCalls, String corridaId, long messageId, String msg, ClsMessageRide message, ClsMessageHttpClient resp) {
				Log.i(TAG,"onSetDispatchMessageHttp: " + resp.getCode() + "|" +corridaId+ "|" +messageId+ "|" +msg + "|" +resp.getTypeReponde() + "|" +resp.getTypeMessage());
				
				switch (resp.getCode()) {
					case 1:
						// A saved message list triggers a refresh first. When the dialog is hidden
						// the else branch calls onGetLstMessage again, so after a successful save
						// the listener can receive SUCCESS twice for one response.
						if (daoMessage.saveMessage(message))
							onGetLstMessage (IneDispatch.TypeRespInfoDispatch.SUCCESS, false);
						if (boxDialog.isShowing ()){ 
							// A blank description closes the dialog with plain dismiss(), which
							// carries no SET_DISPATCH_MESSAGE tag.
							if (!resp.getDescription().equals(""))
								boxDialog.dismissTimeCustom (resp.getDescription(),3500, null, IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.SET_DISPATCH_MESSAGE, null);
							else boxDialog.dismiss();
						}
						else onGetLstMessage (IneDispatch.TypeRespInfoDispatch.SUCCESS, false);  
						break;
						case 80:
						case 96:
						case 97:
						case 98:
						case 99: {
						numberCalls = numberCalls + 1;
						if (boxDialog.isShowing () && numberCalls > 1 && boxDialog.getVisibleButton2()!=View.VISIBLE)
							boxDialog.setPositiveButton2(10, act.getString(R.string.lbl_cancel));

						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									// The retry calls the private builder directly with the
									// captured corridaId, messageId and msg, so the dialog text
									// and cancelCommand are left as they are.
									setDispatchMessage(numberCallsObj, corridaId, messageId, msg);
								}
							}, timeSleepFailure);
						} else
							onGetLstMessage(IneDispatch.TypeRespInfoDispatch.CANCELED, false);
					}
					break;
					default:
						if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.SET_DISPATCH_MESSAGE, null);
						else onGetLstMessage(IneDispatch.TypeRespInfoDispatch.FAILURE, false);
						break;
				}
			}

			@Override
			public void onDownloadPhotoDispatchHttp(String corridaId, ClsMessageHttpClient resp) {
				Log.i(TAG,"onDownloadPhotoDispatchHttp: " + resp.getCode() + "|" +resp.getTypeReponde() + "|" +resp.getTypeMessage());

				switch (resp.getCode()) {
					case 1:
						// Only code 1 is handled; any other code is ignored and the listener is
						// not called. The downloaded file is decoded to a Bitmap, re-encoded as
						// JPEG at quality 100 and stored on the ride row as bytes through
						// updatePhoto.
						File myFile = (File)resp.getValue();
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(myFile);
						} catch (FileNotFoundException e) {
						}
						Bitmap bitmap = BitmapFactory.decodeStream(fis);
						// The close sits in its own catch so a failed close is ignored and the
						// photo is still processed.
						try { fis.close(); } catch (Exception e) { }
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] photoBytes = baos.toByteArray();

						daoDisp.updatePhoto (corridaId, photoBytes);
						onDownloadPhotoDispatch (IneDispatch.TypeRespInfoDispatch.SUCCESS);
						break;
					default:
						break;
				}
			}

			@Override
			public void setPaymentHttp(int numberCalls, String corridaId, String type, String valor, String authentication, ClsMessageHttpClient resp) {
				Log.i(TAG,"setPaymentHttp: " + resp.getCode() + "|" +corridaId+ "|" +type+ "|" +valor + "|" +resp.getTypeReponde() + "|" +resp.getTypeMessage());
				// Success with a non-blank description is shown for 3500 ms and reaches the
				// listener through onDismiss; a blank one dismisses and calls onSetPayment
				// directly with SUCCESS and null.
				switch (resp.getCode()) {
					case 1: 
						if (boxDialog.isShowing ()){ 
							if (!resp.getDescription().equals(""))
								boxDialog.dismissTimeCustom (resp.getDescription(),3500, null, IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.SET_PAYMENT, null);
							else { boxDialog.dismiss(); onSetPayment (IneDispatch.TypeRespInfoDispatch.SUCCESS, null); }
						}	
						else onSetPayment (IneDispatch.TypeRespInfoDispatch.SUCCESS, null);  
						break;
						case 80:
						case 96:
						case 97:
						case 98:
						case 99: {
						numberCalls = numberCalls + 1;
						if (boxDialog.isShowing () && numberCalls > 1 && boxDialog.getVisibleButton2()!=View.VISIBLE)
							boxDialog.setPositiveButton2(10, act.getString(R.string.lbl_cancel));

						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									// Like the message retry, this calls the private builder with
									// the captured values, bypassing the public wrapper's dialog
									// handling.
									setPayment(numberCallsObj, corridaId, type, valor, authentication);
								}
							}, timeSleepFailure);
						} else
							onSetPayment(IneDispatch.TypeRespInfoDispatch.CANCELED, null);
					}
					break;
					default:
						if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.SET_PAYMENT, null);
						else onSetPayment(IneDispatch.TypeRespInfoDispatch.FAILURE, null);
						break;
				}
			}

			@Override
			public void onGetLastCorridaHttp(int numberCalls, ArrayList <ClsRide> ride, String listRideSerie, ClsMessageHttpClient resp) {
				Log.i(TAG, "onGetLastCorridaHttp: " + resp.getCode() + "|" + ((ride != null) ? ride.size() : null) + "|" + listRideSerie + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

				switch (resp.getCode()) {
					case 1:
						// Every ride returned is registered locally before the serie cleanup. The
						// same serie string then trims rides, routes and messages, so the three
						// stores are cut by one list.
						for (ClsRide obj : ride) {
							daoDisp.registerRide (obj); 
						}
						// The first character of listRideSerie is dropped before use: ",12,15" is
						// passed on as "12,15". An empty string lists no ride, so every local one goes.
						String serie = (listRideSerie.length() > 0) ? listRideSerie.substring(1) : "";
						daoDisp.deleteRideSerie(serie);
						daoRoute.deleteRouteSerie(serie);
						daoMessage.deleteMessageSerie(serie);
						if (boxDialog.isShowing ()) boxDialog.dismiss();
								// SUCCESS is reported directly after a plain dismiss, so this
								// result never goes through onDismiss.
								onGetLastCorrida(IneDispatch.TypeRespInfoDispatch.SUCCESS);
						break;
					//Exceptions
					case 80:
					case 96:
					case 97:
					case 98:
					case 99: {
						numberCalls = numberCalls + 1;
						if (boxDialog.isShowing () && numberCalls > 1 && boxDialog.getVisibleButton2()!=View.VISIBLE)
							boxDialog.setPositiveButton2(8, act.getString(R.string.lbl_cancel));

						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									getLastCorrida(numberCallsObj, false);
								}
							}, timeSleepFailure);
						} else
							onGetLastCorrida(IneDispatch.TypeRespInfoDispatch.CANCELED);
					}
					break;
					default:
						if (boxDialog.isShowing()) boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.GET_LAST_CORRIDA, null);
						else onGetLastCorrida(IneDispatch.TypeRespInfoDispatch.FAILURE);
						break;
				}
			}

			@Override
			public void onSetDispatchTripuladoHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
				Log.i(TAG, "onSetDispatchTripuladoHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

				switch (resp.getCode()) {
					case 1:
						// Success shows a fixed localized message instead of the server
						// description.
						if (boxDialog.isShowing ()) boxDialog.dismissTimeCustom (act.getString(R.string.lbl_you_tripulou),3000, null,IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.SET_DISPATCH_TRIPULADO, null);
						else onSetDispatchTripulado(IneDispatch.TypeRespInfoDispatch.SUCCESS);
						break;

					//Exceptions
					case 80:
					case 96:
					case 97:
					case 98:
					case 99: {
						numberCalls = numberCalls + 1;
						if (boxDialog.isShowing () && numberCalls > 1 && boxDialog.getVisibleButton2()!=View.VISIBLE)
							boxDialog.setPositiveButton2(7, act.getString(R.string.lbl_cancel));

						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							final String corridaIdObj = corridaId;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									setDispatchTripulado(numberCallsObj, corridaIdObj, false);
								}
							}, timeSleepFailure);
						} else
							onSetDispatchTripulado(IneDispatch.TypeRespInfoDispatch.CANCELED);
					}
					break;
					default:
						if (boxDialog.isShowing ()) boxDialog.dismissTimeCustom (resp.getDescription(),3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.SET_DISPATCH_TRIPULADO, null);
						else onSetDispatchTripulado(IneDispatch.TypeRespInfoDispatch.FAILURE);
						break;
				}
			}

			@Override
			public void onSetDispatchStatusRenewHttp(int numberCalls, String corridaId, ClsMessageHttpClient resp) {
				Log.i(TAG, "onSetDispatchStatusRenewHttp: " + resp.getCode() + "|" + corridaId + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

				// This command adds no cancel button during retries, and both success and failure
				// reach the listener directly; the dialog is only closed on success.
				switch (resp.getCode()) {
					case 1:
						if (boxDialog.isShowing ()) boxDialog.dismiss();
						onSetDispatchStatusRenew(IneDispatch.TypeRespInfoDispatch.SUCCESS);
						break;
					//Exceptions
					case 80:
					case 96:
					case 97:
					case 98:
					case 99: {
						numberCalls = numberCalls + 1;
						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							final String corridaIdObj = corridaId;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									setDispatchStatusRenew(numberCallsObj, corridaIdObj, false);
								}
							}, timeSleepFailure);
						} else
							onSetDispatchStatusRenew(IneDispatch.TypeRespInfoDispatch.CANCELED);
					}
					break;
					default:
						onSetDispatchStatusRenew(IneDispatch.TypeRespInfoDispatch.FAILURE);
						break;
				}
			}

			@Override
			public void onGetInfoLastDispatchHttp(int numberCalls, ClsRide ride, ClsRoute route, ClsMessageRide message, ClsMessageHttpClient resp) {
				Log.i(TAG,"onGetInfoLastDispatchHttp: " + resp.getCode() + "|" +resp.getTypeReponde() + "|" +resp.getTypeMessage());

				switch (resp.getCode()) {
					case 1:
						// A ride not yet stored is inserted and deleteRideOld runs, so old rows
						// are pruned only when a new ride arrives; a known ride is updated
						// instead. Route and messages are saved in both cases. A saved message
						// list alerts the listener when it holds a message of origin 2.
						if (!daoDisp.existsRide(ride.getCorridaId())) {
							daoDisp.saveRide(ride);
							daoDisp.deleteRideOld();
						}else daoDisp.updateRide (ride);
						daoRoute.saveRoute(route);
						if (daoMessage.saveMessage (message))
							onGetLstMessage (IneDispatch.TypeRespInfoDispatch.SUCCESS, isNotification(message.getLst()));

						if (boxDialog.isShowing ()) boxDialog.dismissTimeCustom (resp.getDescription(),3000, null,IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.GET_INFO_LAST_DISPATCH, null);
						else onGetInfoLastDispatch(IneDispatch.TypeRespInfoDispatch.SUCCESS);
						break;
					//Exceptions
					case 80:
					case 96:
					case 97:
					case 98:
					case 99: {
						numberCalls = numberCalls + 1;
						if (boxDialog.isShowing () && numberCalls > 1 && boxDialog.getVisibleButton2()!=View.VISIBLE)
							boxDialog.setPositiveButton2(5, act.getString(R.string.lbl_cancel));

						if (!cancelCommand) {
							final int numberCallsObj = numberCalls;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									// The callback carries no message id, so the retry asks again
									// with 0.
									getInfoLastDispatch(numberCallsObj, 0, false);
								}
							}, timeSleepFailure);
						} else
							onGetInfoLastDispatch(IneDispatch.TypeRespInfoDispatch.CANCELED);
					}
					break;
					// Code 2 and code -1 are reported as OS_NOT_FOUND and SESSION_EXPIRED, kept
					// apart from FAILURE so the listener can react to each.
					case 2: //OSNotFound
						if (boxDialog.isShowing ())	boxDialog.dismissTimeCustom (resp.getDescription(),3000, null,IneDispatch.TypeRespInfoDispatch.OS_NOT_FOUND, IneDispatch.TypeRespDispatch.GET_INFO_LAST_DISPATCH, null);
						else onGetInfoLastDispatch(IneDispatch.TypeRespInfoDispatch.OS_NOT_FOUND);
						break;
					case -1: //SessionExpired
						if (boxDialog.isShowing ())	boxDialog.dismissTimeCustom (resp.getDescription(),3000, null,IneDispatch.TypeRespInfoDispatch.SESSION_EXPIRED, IneDispatch.TypeRespDispatch.GET_INFO_LAST_DISPATCH, null);
						else onGetInfoLastDispatch(IneDispatch.TypeRespInfoDispatch.SESSION_EXPIRED);
						break;
					default:
						if (boxDialog.isShowing ()) boxDialog.dismissTimeCustom (resp.getDescription(),3000, null,IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.GET_INFO_LAST_DISPATCH, null);
						else onGetInfoLastDispatch(IneDispatch.TypeRespInfoDispatch.FAILURE);
						break;
				}
			}

			@Override
			public void onGetLastOSHttp(int numberCalls, String corridaID, ClsMessageHttpClient resp) {
				// The cancel flag is checked before the response code, so once it is set every
				// response, even a success, is reported as CANCELED.
				if (cancelCommand) {
					Log.i(TAG, "onGetLastOSHttp: " + resp.getCode() + "|" + corridaID + "|" + resp.getTypeReponde() + "|" + "CANCELED");
					onGetLastOS(IneDispatch.TypeRespInfoDispatch.CANCELED, null, resp.getDescription());
				}else {
					Log.i(TAG,"onGetLastOSHttp: " + resp.getCode() + "|" +corridaID+ "|" +resp.getTypeReponde() + "|" +resp.getTypeMessage());

					switch (resp.getCode()) {
						case 1:
							// A negative numberCalls keeps the dialog out: results go straight to
							// the listener, and a retry does not raise the count. Example: a call
							// with -1 that fails is re-sent with -1 after the wait.
							if (numberCalls >= 0 && boxDialog.isShowing())
								boxDialog.dismissTimeCustom(resp.getDescription(), 3000, corridaID, IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.GET_LAST_OS, null);
							else onGetLastOS (IneDispatch.TypeRespInfoDispatch.SUCCESS, corridaID, resp.getDescription());
							break;
						//Exceptions
						case 80:
						case 96:
						case 97:
						case 98:
						case 99: {
							if (numberCalls >= 0) {
								numberCalls = numberCalls + 1;
								if (boxDialog.isShowing() && numberCalls > 1 && boxDialog.getVisibleButton2() != View.VISIBLE)
									boxDialog.setPositiveButton2(4, act.getString(R.string.lbl_cancel));
							}
							if (!cancelCommand){
								try {
									// This retry sleeps on the callback's own thread for
									// timeSleepFailure ms before re-sending, instead of posting a
									// delayed task. The count is then above 0 or negative, so the
									// public method does not reset cancelCommand.
									Thread.sleep(timeSleepFailure);
									getLastOS (numberCalls, false);
								} catch (Exception ex) {}
							} else onGetLastOS (IneDispatch.TypeRespInfoDispatch.CANCELED, null, resp.getDescription());
						}
						break;
						case 2: //OSNotFound
							if (numberCalls >= 0 && boxDialog.isShowing())
								boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.OS_NOT_FOUND, IneDispatch.TypeRespDispatch.GET_LAST_OS, null);
							else onGetLastOS (IneDispatch.TypeRespInfoDispatch.OS_NOT_FOUND, null, resp.getDescription());
							break;
						case -1: //SessionExpired
							if (numberCalls >= 0 && boxDialog.isShowing())
								boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.SESSION_EXPIRED, IneDispatch.TypeRespDispatch.GET_LAST_OS, null);
							else onGetLastOS (IneDispatch.TypeRespInfoDispatch.SESSION_EXPIRED, null, resp.getDescription());
							break;
						default:
							if (numberCalls >= 0 && boxDialog.isShowing())
								boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.GET_LAST_OS, null);
							else onGetLastOS (IneDispatch.TypeRespInfoDispatch.FAILURE, null, resp.getDescription());
							break;
					}
				}
			}

			@Override
			public void onGetInfoDispatchHttp(int numberCalls, String corridaID, ClsRide ride, ClsRoute route, ClsMessageRide message, ClsMessageHttpClient resp) {
				if (cancelCommand) {
					Log.i(TAG, "onGetInfoDispatchHttp: " + resp.getCode() + "|" + corridaID + "|" + resp.getTypeReponde() + "|" + "CANCELED");
					onGetInfoDispatch (IneDispatch.TypeRespInfoDispatch.CANCELED, null);
				}else {
					Log.i(TAG, "onGetInfoDispatchHttp: " + resp.getCode() + "|" + corridaID + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

					// Success inserts or updates the ride, saves the route, logs the route's time
					// and position, and saves messages, alerting the listener when any message has
					// origin 2.
					switch (resp.getCode()) {
						case 1:
							if (!daoDisp.existsRide(ride.getCorridaId())) daoDisp.saveRide(ride);
							else daoDisp.updateRide(ride);
							daoRoute.saveRoute(route);
							// The log text is built only when a route came back; otherwise null is
							// logged.
							String s = (route != null) ? ClsUtil.convertDateTimeToString(route.getDate(), "HH:mm:ss") + " " +
									route.getLat() + "," + route.getLng() : null;
							Log.i(TAG, "onGetInfoDispatchHttp: Route Taxi - " + s);
							if (daoMessage.saveMessage(message))
								onGetLstMessage(IneDispatch.TypeRespInfoDispatch.SUCCESS, isNotification(message.getLst()));

							if (numberCalls >= 0 && boxDialog.isShowing())
								boxDialog.dismissTimeCustom(resp.getDescription(), 3000, corridaID, IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.GET_INFO_DISPATCH, null);
							else onGetInfoDispatch(IneDispatch.TypeRespInfoDispatch.SUCCESS, corridaID);
							break;
						//Exceptions
						case 80:
						case 96:
						case 97:
						case 98:
						case 99: {
							if (numberCalls >= 0) {
								numberCalls = numberCalls + 1;
								if (boxDialog.isShowing() && numberCalls > 1 && boxDialog.getVisibleButton2() != View.VISIBLE)
									boxDialog.setPositiveButton2(3, act.getString(R.string.lbl_cancel));
							}
							if (!cancelCommand) {
								try {
									Thread.sleep(timeSleepFailure);
									// Re-sent with message id 0 after a blocking wait, as in the
									// last-OS handler.
									getInfoDispatch(numberCalls, corridaID, 0, false);
								} catch (Exception ex) {
								}
							} else onGetInfoDispatch(IneDispatch.TypeRespInfoDispatch.CANCELED, null);
						}
						break;
						case 2: //OSNotFound
							if (numberCalls >= 0 && boxDialog.isShowing())
								boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.OS_NOT_FOUND, IneDispatch.TypeRespDispatch.GET_INFO_DISPATCH, null);
							else onGetInfoDispatch(IneDispatch.TypeRespInfoDispatch.OS_NOT_FOUND, null);
							break;
						case -1: //SessionExpired
							if (numberCalls >= 0 && boxDialog.isShowing())
								boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.SESSION_EXPIRED, IneDispatch.TypeRespDispatch.GET_INFO_DISPATCH, null);
							else onGetInfoDispatch(IneDispatch.TypeRespInfoDispatch.SESSION_EXPIRED, null);
							break;
						default:
							if (numberCalls >= 0 && boxDialog.isShowing())
								boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.GET_INFO_DISPATCH, null);
							else onGetInfoDispatch(IneDispatch.TypeRespInfoDispatch.FAILURE, null);
							break;
					}
				}
			}

			@Override
			public void onSetCancelDispatchHttp(int numberCalls, String corridaID, ClsMessageHttpClient resp) {
                if (cancelCommand) {
                    Log.i(TAG, "onSetCancelDispatchHttp: " + resp.getCode() + "|" + corridaID + "|" + resp.getTypeReponde() + "|" + "CANCELED");
                    onGetLastOS(IneDispatch.TypeRespInfoDispatch.CANCELED, null, resp.getDescription());
                }else {
                    Log.i(TAG, "onSetCancelDispatchHttp: " + resp.getCode() + "|" + corridaID + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

                    switch (resp.getCode()) {
                        case 1: //Success
                            // The local ride row is deleted as soon as the server confirms, before
                            // any dialog handling.
                            daoDisp.deleteRide(corridaID);
                            if (boxDialog.isShowing())
                                boxDialog.dismissTimeCustom(act.getString(R.string.lbl_ride_canceled), 3000, null, IneDispatch.TypeRespInfoDispatch.SUCCESS, IneDispatch.TypeRespDispatch.SET_CANCEL_DISPATCH, null);
                            else onSetCancelDispatch(IneDispatch.TypeRespInfoDispatch.SUCCESS);
                            break;
                        //Exceptions
                        case 80:
                        case 96:
                        case 97:
                        case 98:
                        case 99: {
                            numberCalls = numberCalls + 1;
                            if (boxDialog.isShowing() && numberCalls > 1 && boxDialog.getVisibleButton2() != View.VISIBLE)
                                boxDialog.setPositiveButton2(2, act.getString(R.string.lbl_cancel));

                            if (!cancelCommand) {
                                final int numberCallsObj = numberCalls;
                                final String corridaIdObj = corridaID;
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        setCancelDispatch(numberCallsObj, corridaIdObj, false);
                                    }
                                }, timeSleepFailure);
                            } else
                                onSetCancelDispatch(IneDispatch.TypeRespInfoDispatch.CANCELED);
                        }
                        break;
                        default:
                            if (boxDialog.isShowing())
                                boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, IneDispatch.TypeRespInfoDispatch.FAILURE, IneDispatch.TypeRespDispatch.SET_CANCEL_DISPATCH, null);
                            else onSetCancelDispatch(IneDispatch.TypeRespInfoDispatch.FAILURE);
                            break;
                    }
                }
			}

			@Override
			public void onGetTaxiPostHttp(int numberCalls, ClsDispatch dis, ClsMessageHttpClient resp) {
				if (cancelCommand) {
					Log.i(TAG, "onGetTaxiPostHttp: " + resp.getCode() + "|" + ((dis != null) ? dis.toString() : null) + "|" + resp.getTypeReponde() + "CANCELED");
					onGetLastOS(IneDispatch.TypeRespInfoDispatch.CANCELED, null, resp.getDescription());
				}else {
					Log.i(TAG, "onGetTaxiPostHttp: " + resp.getCode() + "|" + ((dis != null) ? dis.toString() : null) + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());

					switch (resp.getCode()) {
						case 1: //Success
							if (boxDialog.isShowing()) {
								// The response value is passed as the dialog result, which
								// onDismiss casts to String for onGetTaxiPost. A blank description
								// shows the localized request-sent text for 3000 ms, while server
								// text stays for 5000 ms.
								if (resp.getDescription().equals(""))
									boxDialog.dismissTimeCustom(act.getString(R.string.lbl_request_sent), 3000, resp.getValue(), null, IneDispatch.TypeRespDispatch.GET_TAXI_POST, null);
								else
									boxDialog.dismissTimeCustom(resp.getDescription(), 5000, resp.getValue(), null, IneDispatch.TypeRespDispatch.GET_TAXI_POST, null);
							} else
								onGetTaxiPost((String) resp.getValue());
							break;
						//Exceptions
						case 80:
						case 96:
						case 97:
						case 98:
						case 99: {
							numberCalls = numberCalls + 1;
							if (boxDialog.isShowing() && numberCalls > 1 && boxDialog.getVisibleButton2() != View.VISIBLE)
								boxDialog.setPositiveButton2(1, act.getString(R.string.lbl_cancel));

							if (!cancelCommand) {
								final int numberCallsObj = numberCalls;
								final ClsDispatch disObj = dis;
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									public void run() {
										getTaxiPost(numberCallsObj, disObj, false);
									}
								}, timeSleepFailure);
							} else
								onGetTaxiPost(null);
						}
						break;
						// Code 30 forces the dialog open with the info icon, no progress bar and
						// no cancel option. It then shows the server text for 4000 ms and forwards
						// a null result.
						case 30: {
							boxDialog.show(R.drawable.ic_info, false, false);
							boxDialog.dismissTimeCustom(resp.getDescription(), 4000, null, null, IneDispatch.TypeRespDispatch.GET_TAXI_POST, null);
						}
						break;
						default:
							// Failures pass a null result, so onDismiss gives the listener a null
							// corrida id.
							if (boxDialog.isShowing())
								boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, null, IneDispatch.TypeRespDispatch.GET_TAXI_POST, null);
							else onGetTaxiPost(null);
							break;
					}
				}
			}
		});
	}

	/**
	 * The private builders below put their parameters into a JSON body and hand it to the client.
	 * A JSONException is swallowed, so no request is sent and no callback follows.
	 */
	private void setCancelDispatch (int numberCalls, String corridaID) {
        try {
            Log.i(TAG, "setCancelDispatch: " + numberCalls + "|" + corridaID);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID",corridaID);
            jsonParams.put("sToken",token);
            dispApi.setCancelDispatch(numberCalls, corridaID, jsonParams);
        } catch (JSONException e) {}
    }
	/**
	 * Other exceptions, such as a null dis, propagate to the public wrapper, which logs them.
	 */
	private void getTaxiPost (int numberCalls, ClsDispatch dis) {
        try {
            Log.i(TAG, "getTaxiPost: " + numberCalls + "|" + ((dis != null) ? dis.toString() : null));

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sPassenger", dis.getPassenger()); //nome do passageiro
            jsonParams.put("sAddress", dis.getAddress()); //endereço
            jsonParams.put("sAddress_Number", dis.getAddressNumber()); //numero
            jsonParams.put("sAddress_Complement", dis.getComplement()); //Complemento
            jsonParams.put("sNeighborhood", dis.getNeighborhood()); //bairro
            jsonParams.put("sCity", dis.getCity());//cidade
            jsonParams.put("sState", dis.getState()); //estado
            jsonParams.put("sAddress_Reference", dis.getReference()); //referencia do endereço
            jsonParams.put("sPhone_1", dis.getPhone1()); //Telefone
            jsonParams.put("sPhone_2", dis.getPhone2()); //Telefone 2
            jsonParams.put("sCellphone", dis.getCellphone()); //Celular
            jsonParams.put("sDestiny", dis.getDestination()); //Destino
            jsonParams.put("sVoucher", dis.getVoucher()); //Voucher
            jsonParams.put("sCodClienteVoucher", dis.getCodClienteVoucher()); //Código cliente voucher
            jsonParams.put("sPayment", dis.getPayment()); //Forma pagamento
            jsonParams.put("sCC", dis.getcC()); //CC
            jsonParams.put("sRegistration", dis.getRegistration()); //Matricula
            jsonParams.put("sDatePrev", dis.getDatePrev()); //Data previsão
            jsonParams.put("sQTRsolic", dis.getqTRSolic());
            jsonParams.put("sLat", dis.getLat()); //lat do cliente que está solicitando
            jsonParams.put("sLng", dis.getLng()); //Long do cliente que está solicitando
            jsonParams.put("sCodCoop", dis.getCodCoop());
            jsonParams.put("sCompanyID", dis.getCompanyID());

            // The business code resource is added as sCodCoopSS only when it is not empty; several
            // builders below follow the same rule.
            if (!ctx.getString(R.string.code_business).equals(""))
                jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));

            // The password is added only for payment types E and R.
            if (dis.getPayment().equals("E")|| dis.getPayment().equals("R")){
                jsonParams.put("sPwsETicket", dis.getPassword());
            }
            jsonParams.put("sPromoCode", dis.getPromotionalCode()); //Codigo Promocional

            jsonParams.put("sToken",token);
            dispApi.getTaxiPost(numberCalls, dis, jsonParams);
        } catch (JSONException e) {}
	}
    /**
     * The message id goes out as sMensagemId, together with the app version from the client
     * status.
     */
    private void getInfoDispatch (int numberCalls, String corridaID, final long messageID) {
        try {
            Log.i(TAG, "getInfoDispatch: " + numberCalls + "|" + corridaID);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID", corridaID);
            jsonParams.put("sToken", token);
            jsonParams.put("sVersionAndroid",App.getAppStatus().getCli().getVersionApp());

            jsonParams.put("sMensagemId", messageID);
            dispApi.getInfoDispatch(numberCalls, corridaID, jsonParams);
        } catch (JSONException e) {}
	}
    /**
     * Same body as getInfoDispatch without the corrida id, plus the optional business code.
     */
    private void getInfoLastDispatch (int numberCalls, int messageID) {
        try {
            Log.i(TAG, "getInfoLastDispatch: " + numberCalls);
            JSONObject jsonParams;

            jsonParams = new JSONObject();
            jsonParams.put("sToken",token);
            jsonParams.put("sVersionAndroid", App.getAppStatus().getCli().getVersionApp()); 

            if(!ctx.getString(R.string.code_business).equals(""))
                jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));

            jsonParams.put("sMensagemId", messageID);

            dispApi.getInfoLastDispatch(numberCalls, jsonParams);
        } catch (JSONException e) {}
	}
	private void getLastOS (int numberCalls) {
        try {
            Log.i(TAG, "getLastOS: " + numberCalls);
            JSONObject jsonParams;

            jsonParams = new JSONObject();
            jsonParams.put("sToken", token);
            if (!ctx.getString(R.string.code_business).equals(""))
                jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            dispApi.getLastOS(numberCalls, jsonParams);
        } catch (JSONException e) {}
	}
	private void setDispatchTripulado (int numberCalls, String corridaID) {
        try {
            Log.i(TAG, "setDispatchTripulado: " + numberCalls + "|" + corridaID);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID",corridaID);
            jsonParams.put("sToken",token);
            dispApi.setDispatchTripulado(numberCalls, corridaID, jsonParams);
        } catch (JSONException e) {}
	}
	private void setDispatchStatusRenew (int numberCalls, String corridaID) {
        try {
            Log.i(TAG, "setDispatchStatusRenew: " + numberCalls + "|" + corridaID);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID",corridaID);
            jsonParams.put("sToken",token);
            dispApi.setDispatchStatusRenew(numberCalls, corridaID, jsonParams);
        } catch (JSONException e) {}
	}
	private void getLastCorrida (int numberCalls) {
        try {
            Log.i(TAG, "getLastCorrida: " + numberCalls);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sToken",token);
            if(!ctx.getString(R.string.code_business).equals(""))
                jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            dispApi.getLastCorrida(numberCalls, jsonParams);
        } catch (JSONException e) {}
	}
    /**
     * Sends the filter and the optional business code; unlike most builders it adds no token.
     */
    private void getListBusinessName (int numberCalls, String filter) {
        try {
            Log.i(TAG, "getListBusinessName: " + numberCalls + "|" + filter);

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sFilter",filter);
            if(!ctx.getString(R.string.code_business).equals(""))
                jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));

            dispApi.getListBusinessName(numberCalls, filter, jsonParams);
        } catch (JSONException e) {}
    }
    /**
     * The same values are passed to the client beside the body, so the response callback can
     * re-send them on failure.
     */
    private void setDispatchMessage (int numberCalls, String corridaID, long messageId, String message) {
        try {
            Log.i(TAG, "setDispatchMessage: " + numberCalls + "|" + corridaID + "|" +messageId + "|" +message);

            JSONObject jsonParams = new JSONObject();;
            jsonParams.put("sToken",token);
            jsonParams.put("sCorridaID",corridaID); //Corrida ID Solicitada
            jsonParams.put("sMensagemId",messageId); //Id Mensagem
            jsonParams.put("sMessage", message);

            dispApi.setDispatchMessage(numberCalls, corridaID, messageId, message, jsonParams);
        } catch (JSONException e) {}
    }

    /**
     * Sends only the code and the optional business code, with no token and no log line.
     */
    private void getBusinessName (int numberCalls, String code) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCode", code);
            if(!ctx.getString(R.string.code_business).equals(""))
                jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));

            dispApi.getBusinessName(numberCalls, code, jsonParams);
        } catch (JSONException e) {}
    }

	/**
	 * Sends only the corrida id, with no token.
	 */
	private void setRemoveDispatch (int numberCalls, String corridaID) {
        try {

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCorridaID",corridaID);
            dispApi.setRemoveDispatch(numberCalls, corridaID, jsonParams);
        } catch (JSONException e) {}
    }

	/**
	 * Here sCodCoopSS is added even when the resource is empty.
	 */
	private void getVtrsPerimeter (int numberCalls, String lat, String lon) {
        try {

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sLat", lat);
            jsonParams.put("sLng", lon);
            jsonParams.put("sCodCoopSS", ctx.getString(R.string.code_business));
            dispApi.getVtrsPerimeter(numberCalls, lat, lon, jsonParams);
        } catch (JSONException e) {}
    }
	/**
	 * These keys carry no s prefix, and the ride id is an int rather than a String.
	 */
	private void setRating (int numberCalls, int corridaID, float rating, String obs)  {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sToken",token); 
            jsonParams.put("CorridaID",corridaID);
            jsonParams.put("Pontuacao",rating);
            jsonParams.put("Observacao",obs);
            dispApi.setRating(numberCalls, corridaID, rating, obs, jsonParams);
        } catch (JSONException e) {}
    }
	
	/**
	 * Type, value and authentication are handed to the client beside the body so the payment
	 * callback can re-send them.
	 */
	private void setPayment (int numberCalls, String corridaID, String type, String valor, String authentication) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sToken", token);
            jsonParams.put("sCorridaID", corridaID);
            jsonParams.put("sType", type);
            jsonParams.put("sValue", valor);
            jsonParams.put("sAuthentication", authentication);
            dispApi.setPayment(numberCalls, corridaID, type, valor, authentication, jsonParams);
        } catch (JSONException e) {}
    }
	

	// Public Methods
	public void getTaxiPost (int numberCalls, ClsDispatch dis, boolean viewBoxDialog){
		// Pattern shared by the public request methods. viewBoxDialog toggles the dialog through
		// setVisibleBoxDialog, numberCalls 0 marks a new command that clears cancelCommand and
		// resets the dialog text, and the private builder sends the request. Retries that come
		// back through these methods pass a nonzero count and false, so neither step repeats. Any
		// exception is logged and no listener call follows.
		try {
			if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending)); 
			}
			getTaxiPost (numberCalls, dis);
		} catch (Exception e) {
			Log.e(TAG, "getTaxiPost: " + numberCalls + "|" + ((dis != null) ? dis.toString() : null) + "|" + viewBoxDialog + "|Message: " + e.getMessage());
		}
	}	
	public void setCancelDispatch (int numberCalls, String corridaID, boolean viewBoxDialog){
		try {
			if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending)); 
			}
			setCancelDispatch (numberCalls, corridaID);
		} catch (Exception e) {
			Log.e(TAG, "setCancelDispatch: " + numberCalls + "|" + corridaID + "|" + viewBoxDialog + "|Message: " + e.getMessage());
		}
	}
	public void getInfoDispatch (int numberCalls, String corridaID, long messageID, boolean viewBoxDialog){
		try {
			if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending)); 
			}
			getInfoDispatch (numberCalls, corridaID, messageID);
		} catch (Exception e) {
			Log.e(TAG, "getInfoDispatch: " + numberCalls + "|" + corridaID + "|" + viewBoxDialog + "|Message: " + e.getMessage());
		}
	}
    /**
     * Called with a negative count, this skips the reset, and the count reaches the handler
     * unchanged, which keeps the dialog out of the result.
     */
    public void getLastOS (int numberCalls, boolean viewBoxDialog){
        try {
            if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            getLastOS (numberCalls);
        } catch (Exception e) {
            Log.e(TAG, "getLastOS: " + numberCalls +  "|" + viewBoxDialog + "|Message: " + e.getMessage());
        }
    }

    public void getInfoLastDispatch (int numberCalls, int messageID, boolean viewBoxDialog){
        try {
            if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            getInfoLastDispatch (numberCalls, messageID);
        } catch (Exception e) {
            Log.e(TAG, "getInfoLastDispatch: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage());
        }
    }
    public void setDispatchStatusRenew (int numberCalls, String corridaID, boolean viewBoxDialog){
        try {
            if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending)); 
            }
            setDispatchStatusRenew (numberCalls, corridaID);
        } catch (Exception e) {
            Log.e(TAG, "setDispatchStatusRenew: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage());
        }
    }
	public void setDispatchTripulado (int numberCalls, String corridaID, boolean viewBoxDialog){
		try {
			if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending)); 
			}
			setDispatchTripulado (numberCalls, corridaID);
		} catch (Exception e) {
			Log.e(TAG, "setDispatchTripulado: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage());
		}
	}
	public void getLastCorrida (int numberCalls, boolean viewBoxDialog){
		try {
			if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending)); 
			}
			getLastCorrida (numberCalls);
		} catch (Exception e) {
			Log.e(TAG, "getLastCorrida: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage());
		}
	}
    public void getListBusinessName (int numberCalls, String filter, boolean viewBoxDialog){
        try {
            if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_locating));
            }
            getListBusinessName (numberCalls, filter);
        } catch (Exception e) {
            Log.e(TAG, "getListBusinessName: " + numberCalls + "|" + filter + "|" + viewBoxDialog + "|Message: " + e.getMessage());
        }
    }

    /**
     * viewBoxDialog appears only in the error log; this command never shows the dialog.
     */
    public void getBusinessName (int numberCalls, String code, boolean viewBoxDialog){
        try {
            if (numberCalls == 0) {
                cancelCommand = false;
            }
            getBusinessName (numberCalls, code);
        } catch (Exception e) {
            Log.e(TAG, "getBusinessName: " + numberCalls + "|" + code + "|" + viewBoxDialog + "|Message: " + e.getMessage());
        }
    }

	public void setRemoveDispatch (int numberCalls, String corridaId, boolean viewBoxDialog){
		try {
			if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending)); 
			}
			setRemoveDispatch (numberCalls, corridaId);
		} catch (Exception e) {
			Log.e(TAG, "setRemoveDispatch: " + numberCalls + "|" + viewBoxDialog + "|Message: " + e.getMessage());
		}
	}	
	/**
	 * Always sends numberCalls 1 and neither shows the dialog nor clears cancelCommand, since its
	 * handler never retries.
	 */
	public void getVtrsPerimeter (String lat, String lon){
		try {
			getVtrsPerimeter (1, lat, lon);
		} catch (Exception e) {
			Log.e (TAG, "getVtrsPerimeter: " + lat + "|" + lon + "|" + "Message: " + e.getMessage());
		}
	}
	
	
	public void setRating (int numberCalls, final int corridaID, final float rating, final String obs, boolean viewBoxDialog){
		try {
			if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			setRating (numberCalls, corridaID, rating, obs);
		} catch (Exception e) {
			Log.e (TAG, "setRating: " + corridaID + "|" + rating + "|" + obs + "|" + "Message: " + e.getMessage());
		}
	}
	
	public void setDispatchMessage (int numberCalls, String corridaID,  final long messageId, String message, boolean viewBoxDialog) {
    	try {
			if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending)); 
			}
			setDispatchMessage (numberCalls, corridaID, messageId, message);
		} catch (Exception ex){
			Log.e (TAG, "setDispatchMessage: " + numberCalls + "|" + corridaID + "|" + messageId+ "|"+ message + "|" + viewBoxDialog +"|Message: " +ex.getMessage());
		}	
    }
	
	public void setPayment (int numberCalls, final String corridaID, final String type, final String valor, final String authentication, boolean viewBoxDialog) {
		try {
			if (viewBoxDialog) setVisibleBoxDialog (R.drawable.ic_info, true, false);
			if (numberCalls == 0) {
				cancelCommand = false;
				boxDialog.setText(act.getString(R.string.lbl_sending)); 
			}
			setPayment (numberCalls, corridaID, type, valor, authentication);
		} catch (Exception ex){
			Log.e (TAG, "setPayment: " + numberCalls + "|" + corridaID + "|" + type+ "|"+ valor + "|" + viewBoxDialog +"|Message: " +ex.getMessage());	
		}
	}
	 
	/**
	 * No dialog or count handling; the result arrives in onDownloadPhotoDispatchHttp, which stores
	 * the photo and reports SUCCESS.
	 */
	public void downloadPhotoDispatch (String corridaID, String driverProfile) {
		dispApi.downloadPhotoDispatch(corridaID, driverProfile);
	}
	
	//Restores the missing fields and the dialog state
	public void restoreClass (Activity act, Context ctx, ClsDialog stateDialog) {
		// Fills only fields that are null, so calling it on a live object keeps its adapters,
		// client and token. A newly created dispApi or boxDialog gets its listener attached at
		// once.
		if (this.act==null) this.act = act;
		if (this.ctx==null) this.ctx = ctx;
		if (token==null) token = App.getAppStatus().getCrypto().getTokenSalt();
		if (daoDisp==null) daoDisp = new ClsDispatchAdapter (this.ctx);
		if (daoRoute==null) daoRoute = new ClsRouterAdapter (this.ctx);
		if (daoMessage==null) daoMessage = new ClsMessageAdapter (this.ctx);
		if (dispApi==null) {
			dispApi = new ClsDispatchAsyncHttpClient(this.ctx);
			dispHttpListener();
		}
		// A dialog created here starts hidden with no saved state. For an existing dialog, a saved
		// CLOSING state dismisses it. Any other saved state replaces it with a new dialog shown
		// with the saved icon, progress and cancel settings, then loaded with setDlg. A null state
		// leaves the existing dialog as it is.
		if (boxDialog == null) { 
			boxDialog = new ActDialog (this.act, this.ctx);
			boxDialogListener();
		}else {
			if (stateDialog != null) {
				if (stateDialog.getStatusDialog() ==  ClsDialog.TypeStatusDialog.CLOSING)
					boxDialog.dismiss ();
			    else {
				    boxDialog = new ActDialog(this.act, ctx);
				    boxDialogListener();
				    boxDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
					boxDialog.setDlg(stateDialog);
				}
			}
		}
		if (dispListeners==null) dispListeners = new ArrayList <IneDispatch> ();
	}

	//Returns the dialog state while it is showing
	public ClsDialog getStateBoxDialog() {
		// Pairs with restoreClass: a hidden dialog or none yields null, which makes restoreClass
		// leave the dialog untouched.
		return (boxDialog != null && boxDialog.isShowing()) ?  boxDialog.getDlg() : null;
	}

	//Support private
	private void setVisibleBoxDialog (int ico, boolean progressBarVisible, boolean ativeCancel) {
		// Acts as a toggle: a hidden dialog is shown and a showing one is hidden. Example: two
		// requests started back to back with viewBoxDialog true leave the dialog hidden.
		if (boxDialog!=null) {
			if (!boxDialog.isShowing())
				boxDialog.show (ico, progressBarVisible, ativeCancel);
			else boxDialog.hide();
		}
	}
	private void setGoneBoxDialog () {
		boxDialog.dismiss();
	}

	//Return methods to controller
	private void onGetTaxiPost (String corridaID){
		// Each forwarder below loops over the listener list, which holds at most one entry; with
		// none registered the result is dropped.
		for (IneDispatch listener : dispListeners) listener.onGetTaxiPost(corridaID);
	}
	private void onSetCancelDispatch (IneDispatch.TypeRespInfoDispatch info){
		for (IneDispatch listener : dispListeners) listener.onSetCancelDispatch (info);
	}
	private void onGetInfoDispatch (IneDispatch.TypeRespInfoDispatch info, String corridaID){
		for (IneDispatch listener : dispListeners) listener.onGetInfoDispatch(info, corridaID);
	}
	private void onGetLastOS (IneDispatch.TypeRespInfoDispatch info, String corridaID, String msg){
		for (IneDispatch listener : dispListeners) listener.onGetLastOS(info, corridaID, msg);
	}
	private void onGetInfoLastDispatch (IneDispatch.TypeRespInfoDispatch info){
		for (IneDispatch listener : dispListeners) listener.onGetInfoLastDispatch(info);
	}
	private void onSetDispatchStatusRenew (IneDispatch.TypeRespInfoDispatch info){
		for (IneDispatch listener : dispListeners) listener.onSetDispatchStatusRenew(info);
	}
	private void onSetDispatchTripulado (IneDispatch.TypeRespInfoDispatch info){
		for (IneDispatch listener : dispListeners) listener.onSetDispatchTripulado (info);
	}
	private void onGetLastCorrida (IneDispatch.TypeRespInfoDispatch info){
		for (IneDispatch listener : dispListeners) listener.onGetLastCorrida(info);
	}
	private void onGetListBusinessName (IneDispatch.TypeRespInfoDispatch info, Object value){
		for (IneDispatch listener : dispListeners) listener.onGetListBusinessName(info, value);
	}

	private void onGetBusinessName (IneDispatch.TypeRespInfoDispatch info, String name){
		for (IneDispatch listener : dispListeners) listener.onGetBusinessName(info, name);
	}

	private void onSetRemoveDispatch (IneDispatch.TypeRespInfoDispatch info){
		for (IneDispatch listener : dispListeners) listener.onSetRemoveDispatch(info);
	}
	private void onGetVtrsPerimeter (IneDispatch.TypeRespInfoDispatch info, List<ClsMarkerTaxi> makers){
		for (IneDispatch listener : dispListeners) listener.onGetVtrsPerimeter(info, makers);
	}	
	private void onSetRating (IneDispatch.TypeRespInfoDispatch info, Object value){
		for (IneDispatch listener : dispListeners) listener.onSetRating(info, value);
	}	
	private void onGetLstMessage (IneDispatch.TypeRespInfoDispatch info, boolean alert) {
		for (IneDispatch listener : dispListeners) listener.onGetLstMessage(info, alert);
	}
	private void onDownloadPhotoDispatch (IneDispatch.TypeRespInfoDispatch info) {
		for (IneDispatch listener : dispListeners) listener.onDownloadPhotoDispatch(info);
	}
	private void onSetPayment (IneDispatch.TypeRespInfoDispatch info, Object value){
		for (IneDispatch listener : dispListeners) listener.onSetPayment(info, value);
	}
	
	public void addListener(IneDispatch listener) {
		// Registration replaces any previous listener rather than adding to it.
		if (dispListeners.size() > 0)	dispListeners.clear();
		dispListeners.add(listener);	  
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Hides a showing dialog before writing, then writes mData only; CREATOR rebuilds through
		// the private constructor, after which restoreClass is needed.
		if (boxDialog != null && boxDialog.isShowing()){
			boxDialog.hide();
		}
		out.writeInt(mData);
	}

	public static final Parcelable.Creator<CtrDispatch> CREATOR
			= new Parcelable.Creator<CtrDispatch>() {
		public CtrDispatch createFromParcel(Parcel in) {
			return new CtrDispatch(in);
		}

		public CtrDispatch[] newArray(int size) {
			return new CtrDispatch[size];
		}
	};

	/**
	 * Returns true as soon as one message has origin 2, and false for a null or empty list.
	 * Example: origins 1, 1, 2 give true; origins 1, 1 give false.
	 */
	private boolean isNotification (ArrayList<ClsMessage> message){
		if (message != null) {
			for (ClsMessage value : message) {
				if (value.getOrigin() == 2)
					return true;
			}
		}
		return false;
	}

}
