/*
 * Drives the user account flows of the app against its server: session authentication, login by
 * email and password or through Facebook, logout, account creation and validation, password
 * recovery, profile update and push token registration. Each public entry can show the shared
 * progress dialog, clears cancelCommand on its first call (numberCalls 0) and builds a JSON
 * request that ClsUserAsyncHttpClient sends. Replies arrive in the IneUserHttp listener. It
 * updates the authorization states in App.getAppStatus(), then either schedules the same request
 * again after timeSleepFailure milliseconds with numberCalls raised by one, or closes the dialog
 * with a timed message. The dialog's IneDialog listener turns that closing into IneUser callbacks,
 * so listeners hear an outcome either directly or after its message has been shown.
 */
package br.com.telletec.taxion.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.View;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.http.ClsUserAsyncHttpClient;
import br.com.telletec.taxion.http.ClsUserAsyncHttpClient.IneUserHttp;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDialog.TypeStatusDialog;
import br.com.telletec.taxion.model.ClsFormaPGTO.TypeFormaPgto;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneFacebook;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.model.IneUser.TypeAction;
import br.com.telletec.taxion.model.IneUser.TypeRespLogin;
import br.com.telletec.taxion.model.IneUser.TypeRespLogout;
import br.com.telletec.taxion.model.IneUser.TypeRespOther;
import br.com.telletec.taxion.ui.ActDialog;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppSingleton;
import br.com.telletec.taxion.util.ClsBase64Coder;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsFacebook;
import br.com.telletec.taxion.util.ClsUtil;

import com.facebook.CallbackManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parcel carries only the mData int. An instance rebuilt from one has no Activity, dialog, store
 * or HTTP client, so restoreClass must be called before any flow is started on it.
 */
public class CtrUser implements Serializable, Parcelable {
	
	private final String TAG = CtrUser.class.getSimpleName();
	
	private static final long serialVersionUID = 1256654L;
	/**
	 * Local user store; the public getUser, saveUser, deleteUser and updateUserInfo go straight
	 * through it, and the reply handlers write accepted data into it.
	 */
	private ClsUserAdapter daoUser;
	/**
	 * Sends every server request; its replies come back only through the listener attached in
	 * userHttpListener.
	 */
	private ClsUserAsyncHttpClient userApi;
	/**
	 * Progress and message dialog shared by all flows. It is replaced in restoreClass and
	 * callloginWithNameFacebook, and each new instance needs boxDialogListener called again to get
	 * its handlers.
	 */
	private ActDialog boxDialog;
	private ClsFacebook fb;
	/**
	 * Created on first use inside the background task of setRegisterGCM and kept afterwards.
	 */
	private GoogleCloudMessaging gcm;
	/**
	 * Milliseconds each retry waits before resending. The same delay applies to every attempt and
	 * does not grow with numberCalls.
	 */
	private int timeSleepFailure = 1500;
	/**
	 * Receivers of the outcome callbacks; filled only through addListener, which keeps at most
	 * one.
	 */
	private List<IneUser> userListeners = new ArrayList<IneUser>();
	/**
	 * Set by the dialog's cancel and force-logout buttons and cleared by the first call
	 * (numberCalls 0) of each flow. Reply handlers read it to choose between scheduling another
	 * attempt and reporting failure.
	 */
	private boolean cancelCommand = false;
	/**
	 * Action given to the last authenticationAut call. Reply handlers use it in place of
	 * TypeAction.NONE, so it may be null if authenticationAut was never called.
	 */
	private TypeAction typeActionMaster;
	private Activity act = null;
	private Context ctx = null;
	private ClsCryptoAux crypto = null;
	
	public enum TypeConnectionLogin{EMAIL, FACEBOOK, GOOGLE_PLUS}
	
	/**
	 * Builds the store, HTTP client, dialog and Facebook helper from act and attaches a listener
	 * to each. ctx is set to act's application context, which stays valid after the Activity
	 * itself is gone.
	 */
	public CtrUser(Activity act, Context ctx, ClsCryptoAux crypto){
		
		this.act = act;
		this.ctx = act.getApplicationContext();
		this.crypto = crypto;
		
		daoUser = new ClsUserAdapter(this.act, this.crypto);
		userApi = new ClsUserAsyncHttpClient(this.act);
		boxDialog = new ActDialog(this.act, this.act);		
		fb = new ClsFacebook();
		
		// Each listener method registers on the instance built above it, so these calls must come
		// after the three constructions.
		boxDialogListener();		
		userHttpListener();
		facebookListener();

	}
	
	/**
	 * Refills whatever is null after the object was rebuilt, keeping fields that survived. A new
	 * HTTP client or Facebook helper gets its listener attached at once. A null dialog is replaced
	 * by a blank one. An existing dialog is dismissed or rebuilt from stateDialog, which has the
	 * form getStateBoxDialog returns.
	 */
	public void restoreClass(Activity act, Context ctx, ClsCryptoAux crypto, ClsDialog stateDialog){
		
		if(this.act == null)
			this.act = act;
		if(this.ctx == null)
			this.ctx = ctx;
		if(this.crypto == null)
			this.crypto = crypto;
		
		if(daoUser == null)
		{
			daoUser = new ClsUserAdapter(this.act, this.crypto);			
		}
		if(userApi == null)
		{
			userApi = new ClsUserAsyncHttpClient(act);
			userHttpListener();
		}
		if(boxDialog == null)
		{
			boxDialog = new ActDialog(this.act, ctx);
			boxDialogListener();
		}
		else
		{
			// The else below belongs to the inner if. A null stateDialog leaves the existing
			// dialog untouched, a CLOSING state dismisses it, and any other state replaces it with
			// a new dialog shown again.
			if(stateDialog != null)
				if(stateDialog.getStatusDialog() == TypeStatusDialog.CLOSING)
					boxDialog.dismiss();
				else
				{	
					// The replacement dialog needs its own listener. It is reshown with the saved
					// icon, progress bar and cancel settings before the saved ClsDialog object is
					// handed to it.
					boxDialog = new ActDialog(this.act, ctx);
					boxDialogListener();
					boxDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
					boxDialog.setDlg(stateDialog);
				}
		}
		if(fb == null)
		{
			fb = new ClsFacebook();
			facebookListener();			
		}
		if(userListeners == null)
		{
			userListeners = new ArrayList<IneUser>();
		}
	}
	
	/**
	 * Returns the dialog's state only while it is showing. A hidden or missing dialog yields null,
	 * which restoreClass treats as nothing to redisplay.
	 */
	public ClsDialog getStateBoxDialog(){
		
		return boxDialog != null && boxDialog.isShowing() ? boxDialog.getDlg() : null;
		
	}
	
	/**
	 * Toggles rather than only shows: a hidden dialog is shown with the given icon, progress bar
	 * and cancel option, while one already showing is hidden. Does nothing when the dialog is
	 * null.
	 */
	private void setVisibleBoxDialog(int ico, boolean progressBarVisible, boolean ativeCancel){
		
		if(boxDialog != null){
			if(!boxDialog.isShowing())
			{
				boxDialog.show(ico, progressBarVisible, ativeCancel);
			}
			else
			{
				boxDialog.hide();
			}
		}
	}
	
	/**
	 * Dismisses without a null check, so boxDialog must exist when this runs.
	 */
	private void setGoneBoxDialog(){
		
		boxDialog.dismiss();
	}
	
	/**
	 * Starts the Facebook login. Its outcome comes back through the IneFacebook handlers set in
	 * facebookListener, not as a return value.
	 */
	private void loginFacebook(CallbackManager callbackManager, TypeAction typeAction){
		
		fb.facebookLogin(this.act, callbackManager, typeAction);
		
	}
	
	/**
	 * Attaches the handlers that turn dialog buttons and dialog closings into state changes and
	 * IneUser callbacks. The button codes checked here are the numbers the reply handlers pass to
	 * setPositiveButton1 and setPositiveButton2, so both sides must change together.
	 */
	private void boxDialogListener(){

		boxDialog.addListener(new IneDialog(){

			@Override
			public void onCancel(int screenID){}
			
			// First-button code 3 is the force-logout button added at the fifth failed logout
			// attempt. It stops further attempts and reports FORCE_LOGOUT without waiting for the
			// server.
			@Override
			public void onButton1(int code, Object value) {
				
				switch (code) {
				case 3:
					
					cancelCommand = true;					
					setGoneBoxDialog();
					
					onLogoutSessionPost(TypeRespLogout.FORCE_LOGOUT);
									
					break;

				default:
					break;
				}
				
			}

			// Second-button codes name the flow whose cancel button was pressed: 1 authentication,
			// 2 login, 3 logout, 4 password recovery, 5 account creation or profile update, 6
			// validation or SMS resend. Each sets cancelCommand, so the next failed reply reports
			// failure instead of retrying. An attempt already scheduled is still sent.
			@Override
			public void onButton2(int code, Object value) {

				switch (code) {
				case 1:
					
					cancelCommand = true;					
					setGoneBoxDialog();
					
					//Usuário cancelou o login. Setando status para nenhum.
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
					
					break;
					
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					
					cancelCommand = true;					
					setGoneBoxDialog();
					
					break;
					
				default:
					break;
				}
				
			}

			@Override
			public void onScan(int value, Object result) {
				
				
				
			}

			@Override
			public void onDismiss(int value, Object result) {
				
				
				
			}

			// Routes a closing dialog's outcome by the class of typeResp. For login types, result
			// is a ClsUser with LOGIN_FACEBOOK and a String pendency in the general branch.
			// LOGOUT_FACEBOOK logs out only when a user is loaded, and CANCELED_FACEBOOK ends the
			// flow with no call. Logout and other types go to the matching IneUser fan-out with
			// result unchanged.
			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction, String message) {
			
				if(typeResp instanceof TypeRespLogin)
				{
					if((TypeRespLogin)typeResp == TypeRespLogin.LOGIN_FACEBOOK)
					{
						//2º Depois de autenticado online e ter feito o login facebook ou não, chamo o login para aplicativo.
						callloginWithNameFacebook((ClsUser)result, (TypeAction)typeAction);
						
					}
					else if((TypeRespLogin)typeResp == TypeRespLogin.LOGOUT_FACEBOOK)
					{
						//4º Caso o usuário não queira usar o facebook. Vai desconectar, caso este logado.
						if(App.getAppStatus().getUser() != null)
							logoutPost(0, (TypeAction)typeAction, true, false);
					}
					else if((TypeRespLogin)typeResp == TypeRespLogin.CANCELED_FACEBOOK)
					{
						//Usuário cancelou o login do facebook
					}
					else
					{
						//Envia resposta para a tela de login para finalizar a atividade em caso de sucesso!
						onLoginWithName((TypeRespLogin)typeResp, (TypeAction)typeAction, (String)result, null);							
					}
					
				}
				else if(typeResp instanceof TypeRespLogout)
				{
					//5º
					onLogoutSessionPost((TypeRespLogout)typeResp);
					
				}
				else if(typeResp instanceof TypeRespOther)
				{
					onOther((TypeRespOther)typeResp, result);
					
				}
				
			}

			@Override
			public void onActionCode(int code) {
				
				
				
			}

		});
		
	}

	/**
	 * Continues a Facebook login once the dialog that announced it has closed. The work is posted
	 * to the UI thread so that new Handler() binds to the main looper, then delayed by 500 ms. A
	 * fresh dialog with its own listener replaces the closed one before loginWithName shows it
	 * again with the FACEBOOK connection type.
	 */
	private void callloginWithNameFacebook(final ClsUser user, final TypeAction action) {
		
		//Apenas para manter thread android.
		act.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				//Algo esta ocorrendo na UI para o DialogBox não funcionar, estou teestando um forçar o delay para não dar erro.
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
				     public void run() { 

						boxDialog = new ActDialog(act, act);
						boxDialogListener();
						//Depois de confirmar que o facebook foi criado com sucesso ou não. Chamo o login para aplicativo passando se exibe dialogbox ou não.
		    			loginWithName(0, action, user, true, TypeConnectionLogin.FACEBOOK);
				     } 
				  }, 500); 
				
				
				
			}
		});
		
		
	}
	
	/**
	 * Attaches the handler for every server reply. Each branch either finishes a flow or, for
	 * codes 80 and 96 to 99, schedules the same request again. A flow finishes with a dialog
	 * message if the dialog is showing, else with a direct IneUser callback. Retries pass
	 * numberCalls + 1 and viewBoxDialog false, so the entry methods skip their first-call reset
	 * and a cancel pressed meanwhile is kept.
	 */
	private void userHttpListener(){

		userApi.addListener(new IneUserHttp(){

			// Handles the login reply by resp.getCode(). Code 1 sets the login state to
			// AUTHORIZED, and codes 0, 2, 7 and unknown codes set it to NONE. The retry codes set
			// WAITING_SLEEP, or NONE once cancelled. Code 10 leaves the state unchanged.
			@Override
			public void onLoginWithNameHttp(int numberCalls, TypeAction typeAction, TypeConnectionLogin typeConnection, ClsUser user, ClsMessageHttpClient resp) {
				Log.i(TAG, "onLoginWithNameHttp: "+resp.getCode()+"|"+typeAction+"|"+typeConnection+"|"+(user != null ? user.toString():null)+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
				switch (resp.getCode()) 
				{
				case 0:
					//Inválido
					//Usuário inválido informar?!?!
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
					
					// A reply for a call made with TypeAction.NONE reports the action of the last
					// authenticationAut call instead.
					typeAction = typeAction == TypeAction.NONE ? typeActionMaster : typeAction;
					
					// Listeners get INVALID_USER at once even when the dialog is also showing. The
					// closing message below carries TypeRespOther.INVALID_USER, which the dialog
					// listener forwards to onOther with the user as value.
					onLoginWithName(TypeRespLogin.INVALID_USER, typeAction, null, null);
					
					//Exibindo mensagens no boxdialog
					if(boxDialog.isShowing())
					{	
						//Esta mensagem vem direto do servidor.
						if(resp.getValue() == null)
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, user, TypeRespOther.INVALID_USER, typeAction, null);
						else
							boxDialog.dismissTimeCustom(act.getString(R.string.msg_new_user_facebook), 5000, user, TypeRespOther.INVALID_USER, typeAction, null);
					}
					
					break;

				// The success value is split on a pipe, which must be escaped because split takes
				// a regex. Part 0 is the pendency for listeners, 1 the version flag, 2 the options
				// string, 3 an integer for setTimeViatura. Optional parts 4 (base URL) and 5
				// (integer for setViewUserPayPal) are skipped when they hold the text null. Parts
				// P, 0, options, 30, null, 1 give no version notice, timeViatura 30, an unchanged
				// URL and PayPal view 1. Fewer than four parts throws.
				case 1:
 				    //Server relacionado
                    String[] values = ((String)resp.getValue()).split("\\|");
                    analizeNewVersion(values[1]);
                    analizeHexadecimal(values[2]);
                    App.getAppStatus().getCli().setTimeViatura(Integer.parseInt(values[3]));
                    if (values.length > 4)
                        if (!values[4].equals("null"))
                            App.getAppStatus().getCli().setUrlBase(values[4]);

                    if (values.length > 5)
                        if (!values[5].equals("null"))
                            App.getAppStatus().getCli().setViewUserPayPal(Integer.parseInt(values[5]));

					//Vai salvar o login ARMAZENAR .*
                    daoUser.saveUser(user);
					// The in-memory user is reloaded from the store just written, and only then is
					// GCM registration started. Its completion compares the new id with this
					// loaded user's registration.
					App.getAppStatus().setUser(daoUser.getUser());
					setRegisterGCM();

					if(typeConnection == TypeConnectionLogin.FACEBOOK)
					{
						//Tem IDFacebook.
						//Verifica se no inicio do login foi passado um avatar, se não tiver. Vai ser feito o download
						if(App.getAppStatus() != null && App.getAppStatus().getUser() != null)
						{
							// A stored photo skips the download. Otherwise the avatar arrives
							// later in onAvatar, which saves it and updates the loaded user.
							if(App.getAppStatus().getUser().getPhoto() == null)//Não tem avatar
								fb.downloadAvatar((App.getAppStatus().getUser().getFbID()));
						}
						else
							fb.downloadAvatar((user.getFbID()));
					}
						
					//3º Caso o usuário tenha dados para o facebook
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.AUTHORIZED);
				
					// Unlike the other branches, NONE is replaced only when a master action
					// exists, so here it stays NONE rather than becoming null.
					if(typeAction == TypeAction.NONE && typeActionMaster != null)
						typeAction = typeActionMaster;
					
					// The dialog's closing carries values[0] with SUCESS, which the dialog
					// listener passes to onLoginWithName. Without a dialog the same call is made
					// at once.
					if(boxDialog.isShowing()){
						
						//Iniciou a partir do facebook ou do aplicativo
						boxDialog.dismissTimeCustom(act.getString(R.string.lbl_login_authorized), 2000, values[0], TypeRespLogin.SUCESS, typeAction, null);
					}
					else
						onLoginWithName(TypeRespLogin.SUCESS, typeAction, values[0], null);
					
					break;
					
				case 2://Senha alterada a Chave/Token passada é inconsistente.

					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);

					typeAction = typeAction == TypeAction.NONE ? typeActionMaster : typeAction;
					
					if(boxDialog.isShowing()){
						
						boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespLogin.PASSWORD_CHANGED, typeAction, null);
					}
					else					
						onLoginWithName(TypeRespLogin.PASSWORD_CHANGED, typeAction, null, null);	
					
					break;
					
				case 7:
					//Precisa confirmar o usuário com o SMS. Se conseguiu inserir o login e setar o CELLPHONE
					
					//Usuário cancelou o login. Setando status para nenhum.
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
					
					typeAction = typeAction == TypeAction.NONE ? typeActionMaster : typeAction;
					
					if(boxDialog.isShowing()){
						
						boxDialog.dismissTimeCustom(act.getString(R.string.lbl_sms_confirm), 3000, null, TypeRespLogin.CONFIRM_SMS, typeAction, null);
					}
					else
						onLoginWithName(TypeRespLogin.CONFIRM_SMS, typeAction, null, null);
					
					break;
					
				// Code 10 only inspects the version flag in the first part of the value. No login
				// state or login callback changes, so listeners hear at most a NEW_VERSION_APP
				// notice, when the flag is 1 or 2.
				case 10://Version in use
					
					typeAction = typeAction == TypeAction.NONE ? typeActionMaster : typeAction;
					
					String[] valuesVersion = ((String)resp.getValue()).split("\\|");
					analizeNewVersion(valuesVersion[0]);
					break;
					
				case 80:
				case 96:
				case 97:
				case 98:
				case 99:
					// Retry branch. The first attempt (numberCalls 0) fails: callNumber is 1 and
					// no cancel button appears. The retry, sent 1500 ms later, carries 1; if it
					// also fails, callNumber is 2 and the cancel button with code 2 is added.
					// Attempts have no upper bound. Only cancelCommand, read here before
					// scheduling, ends the loop.
					int callNumber = numberCalls + 1;
					
					if(boxDialog.isShowing()){
						
						//Se voltar mais de 1x vez habilita o botão cancelar
						if(callNumber > 1)
							if(boxDialog.getVisibleButton2() != View.VISIBLE)
								boxDialog.setPositiveButton2(2, act.getString(R.string.lbl_cancel));
					}
					
					//Vai tentar novamente caso o usuário não tenha cancelado. Tentar novamente ou exibir outra mensagem retornado falha. Obs: Não tem a opção do usuario do facebook cadastrar senha, pois o login do mesmo é automatico.
					if(!cancelCommand)
					{
						// WAITING_SLEEP marks the gap between attempts. In it, authenticationAut
						// shows progress instead of starting a second login, and a first call to
						// the five-argument loginWithName sends nothing.
						App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.WAITING_SLEEP);

						//Faz o reenvio do pedido de login no email/senha form caso de erro.
						final int numberCallsObj = callNumber;
						final TypeAction typeActionObj = typeAction;
						final ClsUser userObj = user;
						final TypeConnectionLogin typeConnectionObj = typeConnection;
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
						     public void run() { 
						    	 loginWithName(numberCallsObj, typeActionObj, userObj, false, typeConnectionObj); 
						     } 
						  }, timeSleepFailure); 
					}
					else
					{
						//Usuário cancelou o login. Setando status para nenhum.
						App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);

						onLoginWithName(TypeRespLogin.FAILURE, typeAction, null, null);
					}
					
					break;
					
				// Unknown codes end the login with OTHER. The server description is shown in the
				// dialog or, without one, handed to listeners as the message.
				default:
					//Usuário cancelou o login. Setando status para nenhum.
					App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
					
					if(boxDialog.isShowing()){
						
						//Esta mensagem vem do webservice
						boxDialog.dismissTimeCustom(resp.getDescription(), 4000, null, TypeRespLogin.OTHER, typeAction, null);
					}
					else				
						onLoginWithName(TypeRespLogin.OTHER, typeAction, null, resp.getDescription());
					
					break;
				}
				
			}

			// Handles the logout reply by resp.getTypeMessage(). On OK the device-side logout runs
			// before success is reported. Every other type retries: the cancel button (code 3)
			// appears from the second failure. At exactly the fifth failure a force-logout button
			// is added, first button code 3, which reports FORCE_LOGOUT with no server reply.
			@Override
			public void onLogoutSessionPostHttp(int numberCalls, TypeAction typeAction, ClsMessageHttpClient resp) {
				Log.i(TAG, "onLogoutSessionPostHttp: "+resp.getCode()+"|"+typeAction+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
				switch (resp.getTypeMessage()) 
				{
				case OK:
					
					//Ok!!
					//Internamente será realizado o logout no aplicativo deslogando **facebook** e **usuário aplicativo**.
					//Parte via servidor para deslogar corretamente
					logoutDevice();
					
					if(boxDialog.isShowing())
						boxDialog.dismissTimeCustom(act.getString(R.string.lbl_logout_done), 3000, null, TypeRespLogout.SUCESS, typeAction, null);
					else
						onLogoutSessionPost(TypeRespLogout.SUCESS);
					
					break;
					
				default:
					
					int callNumber = numberCalls + 1;
					
					if(boxDialog.isShowing()){
						
						if(callNumber > 1)
							if(boxDialog.getVisibleButton2() != View.VISIBLE)
								boxDialog.setPositiveButton2(3, act.getString(R.string.lbl_cancel));
						
						if(callNumber == 5)
							if(boxDialog.getVisibleButton1() != View.VISIBLE)
								boxDialog.setPositiveButton1(3, act.getString(R.string.lbl_Force_logout));
					}					

					//Vai tentar novamente caso o usuário não tenha cancelado. Tentar novamente ou exibir outra mensagem retornado falha.
					if(!cancelCommand)
					{
						//Faz o reenvio do pedido de logout caso de erro.
						final int numberCallsObj = callNumber;
						final TypeAction typeActionObj = typeAction;
						Handler handler = new Handler(); 
						// The retry goes through the public logoutPost with callback true and no
						// dialog toggling. A count above zero leaves cancelCommand and the dialog
						// text as they are.
						handler.postDelayed(new Runnable() { 
						     public void run() { 
						    	 logoutPost(numberCallsObj, typeActionObj, true, false); 
						     } 
						  }, timeSleepFailure); 
					}
					else
						onLogoutSessionPost(TypeRespLogout.FAILURE);
					
					break;
				}
				
			}

			// Handles replies of the remaining flows, chosen by typeAction. value is the object
			// the request method gave the HTTP client, reused for retries. It is an email String
			// for FORGOT_PASSWORD and SMSFORWARDING, and a ClsUser for CREATE_ACCOUNT and
			// UPDATE_USER. VALIDATE_ACCOUNT gets a String[] of code and email,
			// VALIDATE_UPDATE_USER a code String. FORGOT_PASSWORD is judged by message type, the
			// others by code.
			@Override
			public void onOtherHttp(int numberCalls, TypeAction typeAction, Object value, ClsMessageHttpClient resp) {

				switch (typeAction) {
				case FORGOT_PASSWORD:
					Log.i(TAG, "onOtherHttp: "+resp.getCode()+"|"+typeAction+"|"+(value == null ? null : (String)value)+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
					switch (resp.getTypeMessage()) 
					{
					case OK:
						
						//Ok!!
						
						//Internamente será realizado o logout no aplicativo deslogando **facebook** e **usuário aplicativo**.
						//Parte via servidor para deslogar corretamente
						logoutDevice();
						
						// A successful recovery request also logs the device out. The dialog text
						// is built as HTML with the email in bold and kept for 6 s.
						if(boxDialog.isShowing())
							boxDialog.dismissTimeCustom(Html.fromHtml(act.getString(R.string.msg_create_new_password_1) + " <b>"+(String)value+"</b> "+ act.getString(R.string.msg_create_new_password_2)), 6000, null, TypeRespOther.RECOVERY_PASSWORD, typeAction, null);
						else
							onOther(TypeRespOther.RECOVERY_PASSWORD, null);
						
						break;
						
					default:
						
						// Same retry scheme as login: cancel button code 4, and the email is kept
						// in value for the next attempt.
						int callNumber = numberCalls + 1;
						
						if(boxDialog.isShowing()){
							
							if(callNumber > 1)
								if(boxDialog.getVisibleButton2() != View.VISIBLE)
								{	
									boxDialog.setPositiveButton2(4, act.getString(R.string.lbl_cancel));
								}	
						}
						
						//Vai tentar novamente caso o usuário não tenha cancelado. Tentar novamente ou exibir outra mensagem retornado falha.
						if(!cancelCommand)
						{
							//Faz o reenvio do pedido caso de erro.
							final int numberCallsObj = callNumber;
							final TypeAction typeActionObj = typeAction;
							final String emailObj = (String)value;
							Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
							     public void run() { 
							    	 recoveryUserPasswordPost(numberCallsObj, typeActionObj, emailObj, false);    
							     } 
							  }, timeSleepFailure); 
						}
						else
							onOther(TypeRespOther.FAILURE, null);
						
						break;
					}
					
					break;

				// Code 1 means the account exists but still needs SMS confirmation, reported as
				// NEW_ACCOUNT. Retry codes resend the ClsUser from value, with cancel code 5. Any
				// other code reports FAILURE with the server description.
				case CREATE_ACCOUNT:
					Log.i(TAG, "onOtherHttp: "+resp.getCode()+"|"+typeAction+"|"+(null)+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
					switch(resp.getCode())
					{
					case 1:
						//Usuário foi criado, falta a confirmação para finalizar a etapa de cadastro.
						
						if(boxDialog.isShowing())
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_sms_confirm), 3000, null, TypeRespOther.NEW_ACCOUNT, typeAction, null);
						else
							onOther(TypeRespOther.NEW_ACCOUNT, null);
						
						break;

					case 80:
					case 96:
					case 97:
					case 98://Servidor Offline
					case 99://Servidor Desnivelado
						
						int callNumber = numberCalls + 1;
						
						if(boxDialog.isShowing()){
							
							if(callNumber > 1)
								if(boxDialog.getVisibleButton2() != View.VISIBLE)
								{
									boxDialog.setPositiveButton2(5, act.getString(R.string.lbl_cancel));
								}	
						}						
						
						//Vai tentar novamente caso o usuário não tenha cancelado. Tentar novamente ou exibir outra mensagem retornado falha.
						if(!cancelCommand)
						{
							//Faz o reenvio do pedido caso de erro.
							final int numberCallsObj = callNumber;
							final TypeAction typeActionObj = typeAction;
							final ClsUser userObj = (ClsUser)value;
							Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
							     public void run() { 
							    	 newUserPost(numberCallsObj, typeActionObj, userObj, false);    
							     } 
							  }, timeSleepFailure); 
						}
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
						
					default:
						
						if(boxDialog.isShowing())
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespOther.FAILURE, typeAction, null);
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
					}
					
					
					break;

				// Codes 1 and 3 both count as a validated account.
				case VALIDATE_ACCOUNT:
					Log.i(TAG, "onOtherHttp: "+resp.getCode()+"|"+typeAction+"|"+(null)+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
					switch(resp.getCode())
					{
					case 1:
					case 3:
						//OK! Conta foi validada!
						
						if(boxDialog.isShowing())
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_account_created_successfully), 3000, null, TypeRespOther.VALIDATE_ACCOUNT, typeAction, null);
						else
							onOther(TypeRespOther.VALIDATE_ACCOUNT, null);
						
						break;

					case 80:
					case 96:
					case 97:
					case 98://Servidor Offline
					case 99://Servidor Desnivelado
						
						int callNumber = numberCalls + 1;
						
						if(boxDialog.isShowing()){
							
							if(callNumber > 1)
								if(boxDialog.getVisibleButton2() != View.VISIBLE)
								{	
									boxDialog.setPositiveButton2(6, act.getString(R.string.lbl_cancel));
								}	
						}						
						
						//Vai tentar novamente caso o usuário não tenha cancelado. Tentar novamente ou exibir outra mensagem retornado falha.
						if(!cancelCommand)
						{
							//Faz o reenvio do pedido caso de erro.
							final int numberCallsObj = callNumber;
							final TypeAction typeActionObj = typeAction;
							// Index 0 is the code and index 1 the email, the order in which the
							// private accountValidatePost packs them.
							final String[] valueObj = ((String[])value);//Código e email
							Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
							     public void run() { 
							    	 accountValidatePost(numberCallsObj, typeActionObj, valueObj[0], valueObj[1], false);   
							     } 
							  }, timeSleepFailure); 
						}
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
						
					default:
						// Here the dialog path also needs a non-null description. Otherwise
						// listeners get FAILURE directly and the dialog is not closed by this
						// branch.
						if(boxDialog.isShowing() && resp.getDescription() != null)
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespOther.FAILURE, typeAction, null);
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
					}
					
					
					break;

				// Resend of the SMS access code. Code 1 reports SMSFORWARDING; retries call
				// getNewAccessCode with the email from value and cancel code 6.
				case SMSFORWARDING:
					Log.i(TAG, "onOtherHttp: "+resp.getCode()+"|"+typeAction+"|"+(null)+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
					switch(resp.getCode())
					{
					case 1:
						//Reenviado comando!
						
						if(boxDialog.isShowing())
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_sms_resent), 3000, null, TypeRespOther.SMSFORWARDING, typeAction, null);
						else
							onOther(TypeRespOther.SMSFORWARDING, null);
						
						break;

					case 80:
					case 96:
					case 97:
					case 98://Servidor Offline
					case 99://Servidor Desnivelado
						
						int callNumber = numberCalls + 1;
						
						if(boxDialog.isShowing()){
							
							if(callNumber > 1)
								if(boxDialog.getVisibleButton2() != View.VISIBLE)
								{	
									boxDialog.setPositiveButton2(6, act.getString(R.string.lbl_cancel));
								}	
						}						
						
						//Vai tentar novamente caso o usuário não tenha cancelado. Tentar novamente ou exibir outra mensagem retornado falha.
						if(!cancelCommand)
						{
							//Faz o reenvio do pedido caso de erro.
							final int numberCallsObj = callNumber;
							final TypeAction typeActionObj = typeAction;
							final String emailObj = (String)value;
							Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
							     public void run() { 
							    	 getNewAccessCode(numberCallsObj, typeActionObj, emailObj, false);   
							     } 
							  }, timeSleepFailure); 
						}
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
						
					default:
						
						if(boxDialog.isShowing())
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespOther.FAILURE, typeAction, null);
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
					}
					
					
					break;
					
				// The device token reply is silent. On code 1 the token in the reply value is
				// saved to the store with no dialog or listener call. Any other code reports
				// FAILURE once, with no retry.
				case TOKEN_DEVICE:
					Log.i(TAG, "onOtherHttp: "+resp.getCode()+"|"+typeAction+"|"+(null)+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
					switch(resp.getCode())
					{
					case 1:
						//Salva o token do dispositivo
						daoUser.updateTokenDevice((String)resp.getValue());
						
						break;
						
					default:
						
						onOther(TypeRespOther.FAILURE, null);						
						
						break;
					}
					
					
					break;
					
				// On code 1 the name and cellphone of the sent ClsUser are written to the local
				// store. Listeners receive the reply's own value with UPDATE_ACCOUNT, cast to
				// String on the dialog path. Retries resend the same ClsUser with cancel code 5.
				case UPDATE_USER:
					Log.i(TAG, "onOtherHttp: "+resp.getCode()+"|"+typeAction+"|"+(resp.getValue())+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
					switch(resp.getCode())
					{
					case 1:
						//Sucesso
						ClsUser user = (ClsUser)value;
						//Atualizar no banco
						daoUser.updateUserInfo(user.getName(), user.getCellphone());
						
						if(boxDialog.isShowing())
						{	
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_account_update_successfully), 3000, (String)resp.getValue(), TypeRespOther.UPDATE_ACCOUNT, typeAction, null);
						}
						else
							onOther(TypeRespOther.UPDATE_ACCOUNT, resp.getValue());						
						
						break;
						
					case 80:
					case 96:
					case 97:
					case 98://Servidor Offline
					case 99://Servidor Desnivelado
						int callNumber = numberCalls + 1;
						
						if(boxDialog.isShowing()){
							
							if(callNumber > 1)
								if(boxDialog.getVisibleButton2() != View.VISIBLE)
								{
									boxDialog.setPositiveButton2(5, act.getString(R.string.lbl_cancel));
								}	
						}						
						
						//Vai tentar novamente caso o usuário não tenha cancelado. Tentar novamente ou exibir outra mensagem retornado falha.
						if(!cancelCommand)
						{
							//Faz o reenvio do pedido caso de erro.
							final int numberCallsObj = callNumber;
							final TypeAction typeActionObj = typeAction;
							final ClsUser userObj = (ClsUser)value;
							Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
							     public void run() { 
							    	 setUserUpdate(numberCallsObj, typeActionObj, userObj, false);   
							     } 
							  }, timeSleepFailure); 
						}
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
						
					default:
						
						if(boxDialog.isShowing())
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespOther.FAILURE, typeAction, null);
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
					}
					
					
					break;
					
				// Confirms a changed cellphone by code. Code 1 reports VALIDATE_UPDATE_USER;
				// retries resend the code String from value with cancel code 6.
				case VALIDATE_UPDATE_USER:
					Log.i(TAG, "onOtherHttp: "+resp.getCode()+"|"+typeAction+"|"+(null)+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
					switch(resp.getCode())
					{
					case 1:
						//OK! Numero alterado!
						
						if(boxDialog.isShowing())
						{	
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_update_cellphone), 3000, null, TypeRespOther.VALIDATE_UPDATE_USER, typeAction, null);
						}
						else
							onOther(TypeRespOther.VALIDATE_UPDATE_USER, null);
						
						break;

					case 80:
					case 96:
					case 97:
					case 98://Servidor Offline
					case 99://Servidor Desnivelado
						
						int callNumber = numberCalls + 1;
						
						if(boxDialog.isShowing()){
							
							if(callNumber > 1)
								if(boxDialog.getVisibleButton2() != View.VISIBLE)
								{	
									boxDialog.setPositiveButton2(6, act.getString(R.string.lbl_cancel));
								}	
						}						
						
						//Vai tentar novamente caso o usuário não tenha cancelado. Tentar novamente ou exibir outra mensagem retornado falha.
						if(!cancelCommand)
						{
							//Faz o reenvio do pedido caso de erro.
							final int numberCallsObj = callNumber;
							final TypeAction typeActionObj = typeAction;
							final String valueObj = ((String)value);
							Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
							     public void run() { 
							    	 setValidateUserUpdate(numberCallsObj, typeActionObj, valueObj, false);   
							     } 
							  }, timeSleepFailure); 
						}
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
						
					default:
						
						if(boxDialog.isShowing())
							boxDialog.dismissTimeCustom(resp.getDescription(), 3000, null, TypeRespOther.FAILURE, typeAction, null);
						else
							onOther(TypeRespOther.FAILURE, null);						
						
						break;
					}

					
					break;
					
				// Replies for any other action are only logged.
				default:
					Log.i(TAG, "onOtherHttp: "+resp.getCode()+"|"+typeAction+"|"+(value == null ? null:value)+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
					
					break;
				}
				
			}

			// Handles the session token reply by message type. On OK the returned session string
			// is stored, the session becomes AUTHORIZED and listeners hear onAuthentication(true)
			// before the login step. The route is chosen from the loaded user, not the user
			// argument: no Facebook id means email login with the argument user, otherwise
			// Facebook login. With no loaded user, login goes to NONE and an open dialog ends with
			// SUCESS.
			@Override
			public void onAuthenticationHttp(int numberCalls, TypeAction typeAction, final ClsUser user, CallbackManager callbackManager, ClsMessageHttpClient resp) {
				Log.i(TAG, "onAuthenticationHttp: "+resp.getCode()+"|"+typeAction+"|"+(user != null ? user.toString() : null)+"|"+resp.getTypeReponde()+"|"+resp.getTypeMessage());
				switch (resp.getTypeMessage()) 
				{
				case OK:
					//Autenticado no servidor!!
					App.getAppStatus().setSessionSever((String)resp.getValue());
					App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.AUTHORIZED);

					if(typeAction == TypeAction.NONE)
						typeAction = typeActionMaster;
					
					onAuthentication(true);
				
					if(App.getAppStatus().getUser() != null){
						
						if(App.getAppStatus().getUser().getFbID() == null)
						{
							//1º Depois de autenticado online, chamo o login para aplicativo
							//Facebook está nulo. Não permitirá logar em facebook
							loginWithName(0, typeAction, user, false, TypeConnectionLogin.EMAIL);
						}
						else
						{
							//1º Depois de autenticado online, chamo o login para facebook
							loginFacebook(callbackManager, typeAction);
						}
					}
					else
					{	
						App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
						
						if(boxDialog.isShowing())
							boxDialog.dismissTimeCustom(act.getString(R.string.lbl_authenticated), 2000, null, TypeRespLogin.SUCESS, typeAction, null);
					}
					
					break;

				// ERROR has no break and falls through into default. A -1 code first clears the
				// stored session, then the reply is retried like any other failure.
				case ERROR:
					
					//Se o código em erro voltar -1. A credencial não é mais valida
					if(resp.getCode() == -1)
						App.getAppStatus().setSessionSever(null);
					
				default:
					
					// Retries authentication with cancel code 1, whose handler also resets the
					// login state. The session is WAITING_SLEEP between attempts. Cancelling sets
					// it to NONE and reports onAuthentication(false).
					int callNumber = numberCalls + 1;
					
					if(boxDialog.isShowing()){
						//Se voltar mais de 1x vez habilita o botão cancelar
						if(callNumber > 1)
							if(boxDialog.getVisibleButton2() != View.VISIBLE)
								boxDialog.setPositiveButton2(1, act.getString(R.string.lbl_cancel));
					}
					
					
					//Vai tentar novamente caso o usuário não tenha cancelado. Tentar novamente ou exibir outra mensagem retornado falha.
					if(!cancelCommand)
					{
						App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.WAITING_SLEEP);
						
						//Faz reenvio caso de erro.
						final int numberCallsObj = callNumber;
						final TypeAction typeActionObj = typeAction;
						final ClsUser userObj = user;
						final CallbackManager callbackManagerObj = callbackManager;
						Handler handler = new Handler(); 
						handler.postDelayed(new Runnable() { 
						     public void run() { 
						    	 authentication(numberCallsObj, typeActionObj, userObj, callbackManagerObj, false); 
						     } 
						  }, timeSleepFailure); 
					}
					else
					{	
						//Usuário cancelou o login!!
						App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.NONE);
						onAuthentication(false);
					}
					
					break;
				}
				
			}});
		
	}

	/**
	 * Attaches handlers for the Facebook helper's results: login data, failure, a downloaded
	 * avatar and lack of connection.
	 */
	private void facebookListener(){
		
		fb.addListener(new IneFacebook(){

			// With the dialog showing, the user travels in the closing message as LOGIN_FACEBOOK
			// and reaches callloginWithNameFacebook from there. Otherwise loginWithName runs at
			// once with viewBoxDialog false.
			@Override
			public void onComplete(TypeAction typeAction, ClsUser user) {
				
				//Se o dialogbox estiver visivel. Significa que o usário iniciou seu login por este meio. Então não vou tentar logar no aplicativo novamente.
				if(boxDialog.isShowing())
				{
					boxDialog.setShow();
					boxDialog.dismissTimeCustom(act.getString(R.string.lbl_data_facebook_allowed), 3000, user, TypeRespLogin.LOGIN_FACEBOOK, typeAction, null);															
				}
				else//Logar no us. Iniciou o login pela tela de login
					loginWithName(0, typeAction, user, false, TypeConnectionLogin.FACEBOOK);
				
			}

			// setVisibleBoxDialog shows a hidden dialog but hides a visible one, and setShow
			// follows it. The closing message carries LOGOUT_FACEBOOK, which logs out a loaded
			// user.
			@Override
			public void onFailure(TypeAction typeAction, String text) {

				setVisibleBoxDialog(R.drawable.ic_info, false, false);
				boxDialog.setShow();
				boxDialog.dismissTimeCustom(text, 3000, 1, TypeRespLogin.LOGOUT_FACEBOOK, typeAction, null);					
				
			}

			// The bitmap is stored as bytes. The loaded user and the listeners are updated only
			// when a user is loaded, and listeners get a Bitmap rebuilt from those bytes.
			@Override
			public void onAvatar(Bitmap img) {

				//Convertendo o bitmap em byte
				byte[] byteImg = ClsUtil.convertBitmapToBytes(img); 
				
				daoUser.updatePhoto(byteImg);
				
				if(App.getAppStatus().getUser() != null)
				{	
					App.getAppStatus().getUser().setPhoto(byteImg);
					//Envia para a tela de configuração este valor
					onOther(TypeRespOther.AVATAR, ClsUtil.convertBytesToBitmap(byteImg));
				}
				
			}

			// Acts only while the dialog is showing. CANCELED_FACEBOOK leads to no further action
			// once the dialog closes.
			@Override
			public void onNotInternet(TypeAction typeAction) {
				
				if(boxDialog.isShowing())
				{	
					
					//Sem conexão com a internet. Informa ao usuário que não poderá fazer login no facebook.
					boxDialog.dismissTimeCustom("Sem conexão!", 3000, 1, TypeRespLogin.CANCELED_FACEBOOK, typeAction, null);															
				}
				
			}});
		
	}
	
	/**
	 * Reads from the store on every call, independently of the user held in App.getAppStatus().
	 */
	public ClsUser getUser(){
		
		return daoUser.getUser();
		
	}
	
	public boolean deleteUser(){
		
		return daoUser.deleteUser(false);
		
	}
	
	/**
	 * Only the five given fields are set; every other field keeps its ClsUser default. Returns the
	 * store's result.
	 */
	public boolean saveUser(String name, String email, String password, String cellphone, String fbID){
		
		ClsUser user = new ClsUser();
		user.setName(name);
		user.setEmail(email);
		user.setPassword(password);
		user.setCellphone(cellphone);
		user.setFbID(fbID);
		
		return daoUser.saveUser(user);
	}
	
	/**
	 * Changes only the local store. setUserUpdate is the path that also asks the server.
	 */
	public boolean updateUserInfo(String name, String cellphone){
		
		return daoUser.updateUserInfo(name, cellphone);
		
	}
	
	/**
	 * Asks the server for a session token; the reply lands in onAuthenticationHttp. An exception
	 * thrown while sending is caught and ignored, and no reply or failure callback follows it.
	 */
	private void getToken(int numberCalls, TypeAction typeAction, ClsUser user, CallbackManager callbackManager){
		try
		{
			Log.i(TAG, "getToken: "+numberCalls+"|"+App.getAppStatus().getStatusAuthorizationSession());
			userApi.getToken(numberCalls, typeAction, user, callbackManager);
		}
		catch(Exception ex)
		{
			
		}
		
	}
	
	/**
	 * Builds the login request. Each field is Base64-encoded and the fields are joined with a
	 * single backslash; the Java literal "\\" is one character. That string is RSA-encrypted and
	 * sent as "Base64(tag)\salt\cipher" in strLogin. The tags ending in A carry a third field with
	 * the GCM registration; the others carry only two. On any exception, such as a null email,
	 * password or user, no request is sent: the login goes back to NONE, the dialog closes and
	 * listeners get FAILURE.
	 */
	private void loginWithName(int numberCalls, TypeAction typeAction, TypeConnectionLogin typeConnection, ClsUser user){
		
		try
		{
			Log.i(TAG, "loginWithName: "+numberCalls+"|"+(user != null ? user.toString(): null)+"|"+typeConnection);
			JSONObject jsonParams = new JSONObject();
			
			// The crypto helper is seeded with the session string stored by onAuthenticationHttp,
			// so the session must be authenticated first.
			App.getAppStatus().getCrypto().inicialize(App.getAppStatus().getSessionSever());
			
			String strGCMEncode = user.getRegisterGCM() == null ? "":user.getRegisterGCM();
			String gEncode = String.valueOf(ClsBase64Coder.encode(strGCMEncode.getBytes()));
			// A null and an empty registration both count as absent and select the two-field form.
			boolean validGCM = (user.getRegisterGCM() == null || user.getRegisterGCM().equals("")) ? false:true;
			String strLogin = "";
			
			/*Array
			 			
			 LoginNormal
			 [0] encode - Login
			 [1] encode - password
			 [2] encode - SendToPush
			 			
			 */
			if(user.getFbID() == null)
			{
				//Significa que não tem ID do facebook. Setando o login como normal
				String eEncode = String.valueOf(ClsBase64Coder.encode(user.getEmail().getBytes()));
				String pEncode = String.valueOf(ClsBase64Coder.encode(user.getPassword().getBytes()));
				if(validGCM)
				{
					String strMsg = (eEncode+"\\"+pEncode+"\\"+gEncode);
					String encRSA = App.getAppStatus().getCrypto().getEncryptRSA(strMsg);
					strLogin = String.valueOf(ClsBase64Coder.encode("LGNA".getBytes()))+"\\"+App.getAppStatus().getCrypto().getTokenSalt()+"\\"+encRSA;
				}
				else
				{
					String strMsg = (eEncode+"\\"+pEncode);
					String encRSA = App.getAppStatus().getCrypto().getEncryptRSA(strMsg);
					strLogin = String.valueOf(ClsBase64Coder.encode("LGN".getBytes()))+"\\"+App.getAppStatus().getCrypto().getTokenSalt()+"\\"+encRSA;					
				}
			}
			else
			{
				//Tem ID do facebook. Setando o login como fbkey
				String eEncode = String.valueOf(ClsBase64Coder.encode(user.getEmail().getBytes()));
				String fEncode = String.valueOf(ClsBase64Coder.encode(user.getFbID().getBytes()));
				if(validGCM)
				{
					String strMsg = (eEncode+"\\"+fEncode+"\\"+gEncode);
					String encRSA = App.getAppStatus().getCrypto().getEncryptRSA(strMsg);
					strLogin = String.valueOf(ClsBase64Coder.encode("FBKA".getBytes()))+"\\"+App.getAppStatus().getCrypto().getTokenSalt()+"\\"+encRSA;
				}
				else
				{
					String strMsg = (eEncode+"\\"+fEncode);
					String encRSA = App.getAppStatus().getCrypto().getEncryptRSA(strMsg);
					strLogin = String.valueOf(ClsBase64Coder.encode("FBK".getBytes()))+"\\"+App.getAppStatus().getCrypto().getTokenSalt()+"\\"+encRSA;
				}
			}
			
			if(!strLogin.equals(""))	
				jsonParams.put("strLogin", strLogin);
			
			//Chave para saída do servidor
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			
			// sCodCoopSS is added only when the client code is non-empty, while sVersao is sent in
			// every request.
			if(!App.getAppStatus().getCli().getCodTelleTec().equals(""))
				jsonParams.put("sCodCoopSS", App.getAppStatus().getCli().getCodTelleTec());
			
			jsonParams.put("sVersao", App.getAppStatus().getCli().getVersionApp());
			
			userApi.loginWithName(jsonParams, numberCalls, typeAction, typeConnection, user);
			
		}
		catch(Exception ex)
		{
			App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
			if(boxDialog.isShowing()) boxDialog.dismiss();
			onLoginWithName(TypeRespLogin.FAILURE, typeAction, null, null);
		}
		
	}
	
	/**
	 * Sends only the salt as sToken; the reply lands in onLogoutSessionPostHttp. A JSONException
	 * drops the request with no callback.
	 */
	private void logoutPost(int numberCalls, TypeAction typeAction, boolean callback){

		try
		{
			Log.i(TAG, "logoutPost: "+numberCalls+"|"+App.getAppStatus().getStatusAuthorizationSession());
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			userApi.logoutSessionPost(jsonParams, callback, numberCalls, typeAction);
		}
		catch(JSONException ex)
		{
			
		}		
		
	}
	
	/**
	 * Maps ClsUser fields onto the request keys. With org.json, putting a null value removes the
	 * key, so unset fields are left out rather than sent as null. SystemOP is fixed at 1. The
	 * reply arrives in onOtherHttp with the user as value.
	 */
	private void newUserPost(int numberCalls, TypeAction typeAction, ClsUser user){

		try
		{
			Log.i(TAG, "newUserPost: "+numberCalls+"|"+(user != null ? user.toString():null));
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("Name", user.getName());
			jsonParams.put("Email", user.getEmail());
			jsonParams.put("Cellphone", user.getCellphone());
			jsonParams.put("Password", user.getPassword());
			jsonParams.put("FacebookID", user.getFbID());
			jsonParams.put("Login", user.getLogin());
			if(!App.getAppStatus().getCli().getCodTelleTec().equals(""))
				jsonParams.put("CodigoSS", App.getAppStatus().getCli().getCodTelleTec());
			jsonParams.put("SystemOP", 1);
			jsonParams.put("Address", user.getAddress());
			jsonParams.put("AddressNumber", user.getAddressNumber());
			jsonParams.put("Province", user.getProvince());
			jsonParams.put("City", user.getCity());
			jsonParams.put("State", user.getState());
			jsonParams.put("ZipCode", user.getZipCode());
			jsonParams.put("Phone1", user.getPhone1());
			jsonParams.put("Phone2", user.getPhone2());
			jsonParams.put("DataBirth", user.getDataBirth());
			jsonParams.put("CPF", user.getCpf());
			jsonParams.put("RG", user.getRg());
			jsonParams.put("CNH", user.getCnh());
			jsonParams.put("MaritalStatus", user.getMaritalStatus());
			jsonParams.put("Gender", user.getGender());
			jsonParams.put("CompanyID", user.getCompanyID());
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			
			userApi.newUserPost(numberCalls, typeAction, user, jsonParams);
		}
		catch(JSONException ex)
		{
			
		}
		
		
	}

	/**
	 * sName is sent in every request, sCellphone only when it differs from the loaded user's
	 * cellphone. That comparison needs a loaded user with a non-null cellphone. The reply is
	 * handled under UPDATE_USER.
	 */
	private void setUserUpdate(int numberCalls, TypeAction typeAction, ClsUser user){

		try
		{
			Log.i(TAG, "setUserUpdate: "+numberCalls+"|"+(user != null ? user.toString():null));

			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sName", user.getName());
			if(!(App.getAppStatus().getUser().getCellphone().equals(user.getCellphone())))
				jsonParams.put("sCellphone", user.getCellphone());
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			userApi.setUserUpdate(numberCalls, typeAction, user, jsonParams);
		}
		catch(JSONException ex)
		{
			
		}
		
		
	}
	
	/**
	 * Packs code and email into a String[] in that order so a retry can rebuild the request from
	 * the reply's value. Only sCode and sEmail are sent.
	 */
	private void accountValidatePost(int numberCalls, TypeAction typeAction, String code, String email){

		try
		{
			Log.i(TAG, "accountValidatePost: "+numberCalls+"|"+code+"|"+(email));
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sCode", code);
			jsonParams.put("sEmail", email);
			userApi.accountValidatePost(numberCalls, typeAction, new String[]{code, email}, jsonParams);
		}
		catch(JSONException ex)
		{
			
		}
		
		
	}

	/**
	 * Sends the confirmation code with the salt. The reply carries the code as value, so a retry
	 * can resend it.
	 */
	private void setValidateUserUpdate(int numberCalls, TypeAction typeAction, String code){

		try
		{
			Log.i(TAG, "accountValidatePost: "+numberCalls+"|"+code);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sCode", code);
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			userApi.setValidateUserUpdate(numberCalls, typeAction, code, jsonParams);
		}
		catch(JSONException ex)
		{
			
		}
		
		
	}
	
	/**
	 * Sends only the email; the reply keeps the email as value so an SMSFORWARDING retry can
	 * resend it.
	 */
	private void getNewAccessCode(int numberCalls, TypeAction typeAction, String email){

		try
		{
			Log.i(TAG, "getNewAccessCode: "+numberCalls+"|"+email);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sEmail", email);
			userApi.getNewAccessCode(numberCalls, typeAction, email, jsonParams);
		}
		catch(JSONException ex)
		{
			
		}
		
		
	}
	
	/**
	 * Sends only the email. A failed FORGOT_PASSWORD reply retries with this same email.
	 */
	private void recoveryUserPasswordPost(int numberCalls, TypeAction typeAction, String email){

		try
		{
			Log.i(TAG, "recoveryUserPasswordPost: "+numberCalls+"|"+email);
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sEmail", email);
			userApi.recoveryUserPasswordPost(numberCalls, typeAction, email, jsonParams);
		}
		catch(JSONException ex)
		{
			
		}
		
		
	}

	/**
	 * Sends the push registration id with the salt. The reply is handled under TOKEN_DEVICE, which
	 * stores the returned token locally.
	 */
	private void setUpdateDeviceToken(int numberCalls, TypeAction typeAction, String tokenDevice){

		try
		{
			Log.i(TAG, "setUpdateDeviceToken: "+numberCalls+"|"+tokenDevice);
			
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			jsonParams.put("sDeviceToken", tokenDevice);
			//InternalCloud --> 0; --> se SO = 1.
			jsonParams.put("sSO", 0);
	        
	        userApi.setUpdateDeviceToken(numberCalls, typeAction, jsonParams);
		}
		catch(JSONException ex)
		{
			
		}
		
		
	}
	
    /**
     * Entry for starting or rejoining a login. It records typeAction as typeActionMaster, then
     * decides by the two states. Session NONE starts authentication. A session in AUTHORIZING or
     * WAITING_SLEEP, or a login in STANDBY, only shows the authenticating dialog, and a login in
     * progress only shows the logging-in dialog. Otherwise SUCESS is reported for an AUTHORIZED
     * session with login AUTHORIZED or NONE. Session AUTHORIZED, login WAITING_SLEEP and
     * viewBoxDialog true shows logging in and leaves the pending retry to finish.
     */
    public void authenticationAut(int numberCalls, TypeAction typeAction, ClsUser user, CallbackManager callbackManager, boolean viewBoxDialog){
    	
    	typeActionMaster = typeAction;
    	
    	if(App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.NONE)
    	{	
    		authentication(numberCalls, typeAction, user, callbackManager, viewBoxDialog);
    	}
    	else if((App.getAppStatus().getStatusAuthorizationSession() != typeStatusAuthorization.AUTHORIZING && 
    			App.getAppStatus().getStatusAuthorizationSession() != typeStatusAuthorization.WAITING_SLEEP) &&
    	   !(App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.STANDBY))
    	{	
    		//Caso não esteja autenticando a sessão nem aguardando novo envio
    		
    		if(App.getAppStatus().getStatusAuthorizationLogin() != typeStatusAuthorization.AUTHORIZING && 
    		   App.getAppStatus().getStatusAuthorizationLogin() != typeStatusAuthorization.WAITING_SLEEP)
    		{	
    			if(App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED && 
    	    			App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED)
    			{
    				//Tudo ok! Estava já logado!
    				onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
    			}
    			else if(App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED && 
    	    			App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.NONE)
    			{
    				//NÃo está logado. Apenas fez click em login. Setando sucesso
    				onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
    			}
    		}
    		else if(viewBoxDialog)
    		{
    			//Login em andamento
    			setVisibleBoxDialog(R.drawable.ic_info, true, false);
    			boxDialog.setText(act.getString(R.string.lbl_logging_in));
    		}    		
    		
    	}
    	else if(viewBoxDialog)
    	{
    		//Autenticação da sessão em andamento
    		setVisibleBoxDialog(R.drawable.ic_info, true, false);
    		boxDialog.setText(act.getString(R.string.lbl_authenticating));
    	}
    	
    }
    
	/**
	 * Requests the session when it is not yet AUTHORIZED, otherwise moves on to login. A first
	 * call resets cancelCommand and parks the login at STANDBY, a state authenticationAut shows as
	 * authenticating and the five-argument loginWithName accepts. The token is requested only on a
	 * retry or when the session is NONE. With the session AUTHORIZED, the loaded user chooses
	 * email or Facebook, and no loaded user yields SUCESS.
	 */
	private void authentication(int numberCalls, TypeAction typeAction, ClsUser user, CallbackManager callbackManager, boolean viewBoxDialog){
		
		//Sim preciso verificar se a variável de que está autorizada esta setada, pois se for um pedido de algo com o status NONE então será preciso reenviar o
						//Token para o servidor...
						if(App.getAppStatus().getStatusAuthorizationSession() != typeStatusAuthorization.AUTHORIZED)
						{
							//Se nunca tiver passado por aqui vai exibir dialogbox para o usuário
							
							if(viewBoxDialog)
			        			setVisibleBoxDialog(R.drawable.ic_info, true, false);
							
							if(numberCalls == 0)
							{
								cancelCommand = false;
								
								boxDialog.setText(act.getString(R.string.lbl_authenticating));
								App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.STANDBY);
								
							}
								
							
							if(numberCalls > 0 || App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.NONE)//Se for comando::NONE vai tentar autenticar com o servidor caso esteja no inicio do aplicativo para logar por facebook.
								getToken(numberCalls, typeAction, user, callbackManager);
														
						}
						else//Esta validado no servidor! E agora vai pedir de logar através de login e senha ou usar facebook?
						{
							if(App.getAppStatus().getUser() != null)
							{
								if(App.getAppStatus().getUser().getFbID() == null)
								{	
									//1º - Depois de autenticado online e preencher Login/Senha, chamo o login para aplicativo
									loginWithName(numberCalls, typeAction, user, viewBoxDialog, TypeConnectionLogin.EMAIL);
								}
								else
								{
									//1º - Depois de autenticado online, chamo o login para facebook
									if(numberCalls > 0 || App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.NONE)
										loginFacebook(callbackManager, typeAction);
								}
							}
							else//Sessão aut mas nem conectou em facebook para enviar os dados
							{
								onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
							}
							
						}
		
		
		
	}

	public void facebookSendInvite(Activity act){
		
		fb.facebookSendInvite(act);
		
	}
	
	/**
	 * Skips session authentication and starts the login directly. A user with no Facebook id goes
	 * to email login. A null user or one with a Facebook id goes to Facebook login, with the
	 * dialog shown and titled for it when viewBoxDialog is true.
	 */
	public void loginServer(int numberCalls, TypeAction typeAction, ClsUser user, CallbackManager callbackManager, boolean viewBoxDialog){
		
		if(user != null && user.getFbID() == null)
		{	
			//1º - Depois de autenticado online e preencher Login/Senha, chamo o login para aplicativo
			loginWithName(numberCalls, typeAction, user, viewBoxDialog, TypeConnectionLogin.EMAIL);
		}
		else
		{
			//1º - Depois de autenticado online, chamo o login para facebook
			
			//Sim é preciso exibir o dailogo box
			if(viewBoxDialog)
			{
				setVisibleBoxDialog(R.drawable.ic_info, true, false);
				boxDialog.setText(act.getString(R.string.lbl_entering_Facebook));
			}
			
			loginFacebook(callbackManager, typeAction);
		}
		
	}
	
	/**
	 * Gate in front of the request builder. An already AUTHORIZED login reports SUCESS without
	 * contacting the server. Otherwise the request goes out only on a retry or when the login
	 * state is NONE or STANDBY, so a first call during AUTHORIZING or WAITING_SLEEP only updates
	 * the dialog. Exceptions are logged and end the call.
	 */
	private void loginWithName(final int numberCalls, final TypeAction typeAction, final ClsUser user, final boolean viewBoxDialog, final TypeConnectionLogin typeConnection){

		try
		{
			if(App.getAppStatus().getStatusAuthorizationLogin() != typeStatusAuthorization.AUTHORIZED)
			{
				if(viewBoxDialog)
        			setVisibleBoxDialog(R.drawable.ic_info, true, false);
				
				if(numberCalls == 0)
				{
					cancelCommand = false;
					
					boxDialog.setText(act.getString(R.string.lbl_logging_in));
				}
				
				if(numberCalls > 0 || App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.NONE || App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.STANDBY)
					loginWithName(numberCalls, typeAction, typeConnection, user);
				
			}
			else
				onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "loginWithName: "+numberCalls+"|"+typeAction+"|"+viewBoxDialog+"Message: "+ex.getMessage());
		}

		
	}
	
	/**
	 * Public entry for logout; the entries below follow the same pattern. viewBoxDialog toggles
	 * the dialog through setVisibleBoxDialog. A first call (numberCalls 0) clears cancelCommand
	 * and sets the sending text, then the work goes to the private overload with fewer arguments.
	 * Retries from the reply handlers call back in with a higher count and viewBoxDialog false.
	 */
	public void logoutPost(final int numberCalls, final TypeAction typeAction, final boolean callback, final boolean viewBoxDialog){

		try
		{
			if(viewBoxDialog)
				setVisibleBoxDialog(R.drawable.ic_info, true, false);
			
			if(numberCalls == 0)
			{
				cancelCommand = false;
				
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			
			logoutPost(numberCalls, typeAction, callback);

		}
		catch(Exception ex)
		{
			Log.e(TAG, "logoutPost: "+numberCalls+"|"+typeAction+"|"+callback+"|"+viewBoxDialog+"Message: "+ex.getMessage());
		}
		
	}
	
	/**
	 * Starts password recovery for the email. Replies are handled under FORGOT_PASSWORD, where
	 * success also logs the device out.
	 */
	public void recoveryUserPasswordPost(final int numberCalls, final TypeAction typeAction, final String email, final boolean viewBoxDialog){

		try
		{
			if(viewBoxDialog)
				setVisibleBoxDialog(R.drawable.ic_info, true, false);
			
			if(numberCalls == 0)
			{
				cancelCommand = false;
				
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			
			recoveryUserPasswordPost(numberCalls, typeAction, email);

		}
		catch(Exception ex)
		{
			Log.e(TAG, "recoveryUserPasswordPost: "+numberCalls+"|"+typeAction+"|"+email+"|"+viewBoxDialog+"Message: "+ex.getMessage());
		}
		
	}

	/**
	 * Submits an account validation code with its email; replies are handled under
	 * VALIDATE_ACCOUNT.
	 */
	public void accountValidatePost(final int numberCalls, final TypeAction typeAction, final String code, final String email, final boolean viewBoxDialog){

		try
		{
			if(viewBoxDialog)
				setVisibleBoxDialog(R.drawable.ic_info, true, false);
			
			if(numberCalls == 0)
			{
				cancelCommand = false;
				
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			
			accountValidatePost(numberCalls, typeAction, code, email);

		}
		catch(Exception ex)
		{
			Log.e(TAG, "accountValidatePost: "+numberCalls+"|"+typeAction+"|"+code+"|"+email+"|"+viewBoxDialog+"Message: "+ex.getMessage());
		}
		
	}

	/**
	 * Submits the code confirming a profile change; replies are handled under
	 * VALIDATE_UPDATE_USER.
	 */
	public void setValidateUserUpdate(final int numberCalls, final TypeAction typeAction, final String code, final boolean viewBoxDialog){

		try
		{
			if(viewBoxDialog)
				setVisibleBoxDialog(R.drawable.ic_info, true, false);
			
			if(numberCalls == 0)
			{
				cancelCommand = false;
				
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			
			setValidateUserUpdate(numberCalls, typeAction, code);

		}
		catch(Exception ex)
		{
			Log.e(TAG, "setValidateUserUpdate: "+numberCalls+"|"+typeAction+"|"+code+"|"+viewBoxDialog+"Message: "+ex.getMessage());
		}
		
	}
	
	/**
	 * Asks for the access code to be sent again; replies are handled under SMSFORWARDING.
	 */
	public void getNewAccessCode(final int numberCalls, final TypeAction typeAction, final String email, final boolean viewBoxDialog){

		try
		{
			if(viewBoxDialog)
				setVisibleBoxDialog(R.drawable.ic_info, true, false);
			
			if(numberCalls == 0)
			{
				cancelCommand = false;
				
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			
			getNewAccessCode(numberCalls, typeAction, email);

		}
		catch(Exception ex)
		{
			Log.e(TAG, "getNewAccessCode: "+numberCalls+"|"+typeAction+"|"+email+"|"+viewBoxDialog+"Message: "+ex.getMessage());
		}
		
	}
	
	/**
	 * Creates an account from the ClsUser. Replies are handled under CREATE_ACCOUNT, where code 1
	 * means SMS confirmation is still due.
	 */
	public void newUserPost(final int numberCalls, final TypeAction typeAction, final ClsUser user, final boolean viewBoxDialog){

		try
		{
			if(viewBoxDialog)
				setVisibleBoxDialog(R.drawable.ic_info, true, false);
			
			if(numberCalls == 0)
			{
				cancelCommand = false;
				
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			
			newUserPost(numberCalls, typeAction, user);

		}
		catch(Exception ex)
		{
			Log.e(TAG, "newUserPost: "+numberCalls+"|"+typeAction+"|"+user.getEmail()+"|"+viewBoxDialog+"Message: "+ex.getMessage());
		}
		
	}

	/**
	 * Announces a cancelled Facebook login only while the dialog is showing. CANCELED_FACEBOOK
	 * leads to no further action once the dialog closes.
	 */
	public void facebookErroLogin(TypeAction typeAction){

		//Caso o DialogBox esteja exibido. (Usuário iniciou a partir dele)
		if(boxDialog.isShowing())
		{	
			boxDialog.setShow();
			boxDialog.dismissTimeCustom(act.getString(R.string.lbl_login_facebook_canceled), 3000, null, TypeRespLogin.CANCELED_FACEBOOK, typeAction, null);
		}
		
	}
	
	/**
	 * Sends a name and cellphone change. Replies are handled under UPDATE_USER, which writes the
	 * accepted values to the local store.
	 */
	public void setUserUpdate(final int numberCalls, final TypeAction typeAction, final ClsUser user, final boolean viewBoxDialog){

		try
		{
			if(viewBoxDialog)
				setVisibleBoxDialog(R.drawable.ic_info, true, false);
			
			if(numberCalls == 0)
			{
				cancelCommand = false;
				
				boxDialog.setText(act.getString(R.string.lbl_sending));
			}
			
			setUserUpdate(numberCalls, typeAction, user);

		}
		catch(Exception ex)
		{
			Log.e(TAG, "setUserUpdate: "+numberCalls+"|"+typeAction+"|"+user.getEmail()+"|"+viewBoxDialog+"Message: "+ex.getMessage());
		}
		
	}

	/**
	 * Uses a new CtrDisconnect on each call for the device-side logout. The logout and password
	 * recovery reply handlers call it after success.
	 */
	public void logoutDevice(){
		
		CtrDisconnect dis = new CtrDisconnect(act);
		dis.logoutDevice();
		
	}
	
	/**
	 * The downloaded avatar arrives through onAvatar, which saves it and notifies listeners with
	 * AVATAR.
	 */
	public void updateAvatar(String facebookID){
		
		fb.downloadAvatar(facebookID);
		
	}
	
	/**
	 * Registers with GCM off the main thread. On IOException the result stays "-1" and nothing is
	 * sent.
	 */
	private void setRegisterGCM(){
		
		  new AsyncTask<Void, Void, String>() {
              @Override
              protected String doInBackground(Void... params) {
                  String msg = "-1";
                  try {
                      if (gcm == null) {
                          gcm = GoogleCloudMessaging.getInstance(AppSingleton.getContext());
                      }
                      
                      // gcm.register does blocking network work, so it runs in doInBackground. The
                      // sender id is the project_id string resource.
                      msg = gcm.register(ctx.getString(R.string.project_id));

                  } catch (IOException ex) {

                  }
                  return msg;
              }

              // Runs on the main thread. The id is sent only when it is not -1 and differs from
              // the loaded user's registration. This needs App.getAppStatus().getUser() to be
              // non-null, which the login success branch ensures before starting this task.
              @Override
              protected void onPostExecute(String id) {
            	  
            	  //Envia o token ao servidor caso não tenha cadastro ou seja diferente do atual
                  if(!id.equals("-1") && (App.getAppStatus().getUser().getRegisterGCM() == null || !App.getAppStatus().getUser().getRegisterGCM().equals(id))) 
                  	setUpdateDeviceToken(0, TypeAction.TOKEN_DEVICE, id);
                  
              }
          }.execute(null, null, null);	
		  
	}
	
	/**
	 * Fan-out to the registered listeners; since addListener keeps one, at most one screen is
	 * reached.
	 */
	private void onAuthentication(boolean value){
		
		for(IneUser listener:userListeners)
		{
			listener.onAuthentication(value);
		}		
		
	}
	
	/**
	 * pendency is the first part of the login value on success and null otherwise. message carries
	 * a server description only for OTHER when no dialog was showing.
	 */
	private void onLoginWithName(TypeRespLogin type, TypeAction typeAction, String pendency, String message){
		
		for(IneUser listener:userListeners)
		{
			listener.onLoginWithName(type, typeAction, pendency, message);
		}		
		
		
	}
	
	private void onLogoutSessionPost(TypeRespLogout type){

		for(IneUser listener:userListeners)
		{
			listener.onLogoutSessionPost(type);
		}		
		
	}
	
	private void onOther(TypeRespOther typeResp, Object value){
		
		for(IneUser listener:userListeners)
		{
			listener.onOther(typeResp, value);
		}
		
	}
	
	/**
	 * Keeps only the first listener. Once the list holds one, later calls are ignored.
	 */
	public void addListener(IneUser listener){
		
		if(userListeners.size() == 0)
			userListeners.add(listener);
		
	}

	@Override
	public int describeContents() {
		
		return 0;
	}

	/**
	 * Hides a showing dialog before the state is saved, then writes only mData. Nothing else
	 * survives parcelling.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {

		if(boxDialog != null && boxDialog.isShowing())
			boxDialog.hide();
		
		out.writeInt(mData);
		
	}
	
	private int mData;
	
	/**
	 * Rebuilds instances through the private constructor, which reads back the single int.
	 */
	public static final Parcelable.Creator<CtrUser> CREATOR
	        = new Parcelable.Creator<CtrUser>() {
	    public CtrUser createFromParcel(Parcel in) {
	        return new CtrUser(in);
	    }

	    public CtrUser[] newArray(int size) {
	        return new CtrUser[size];
	    }
	};
	
	// Construtor que recebe um Parcel e preenche o objeto com seus valores
	private CtrUser(Parcel in) {
		
	    // Only mData is read. Fields with initializers get their defaults, such as an empty
	    // listener list and the 1500 ms delay, and the rest stay null until restoreClass fills
	    // them.
	    mData = in.readInt();
	    
	}
	
	/**
	 * Reads the version flag. 1 and 2 notify listeners with NEW_VERSION_APP and that same number,
	 * and any other number does nothing. A non-numeric value throws NumberFormatException to the
	 * caller.
	 */
	private void analizeNewVersion(String value){
		
		switch (Integer.parseInt(value)) {
        case 1:
            
            //Versão atualizada opcional exibe mensagem da atualização de update
            onOther(TypeRespOther.NEW_VERSION_APP, 1);
            
            break;

        case 2:
            
            //Versão atualizada obrigatória desatualizada para uso do app
            onOther(TypeRespOther.NEW_VERSION_APP, 2);
            
            break;

        default:
            
            break;
    	}
	}
	
    /**
     * Turns the options string into client settings. Each character of the string from
     * ClsUtil.hexToBin is parsed as a digit, and only a 1 counts. Positions 0 to 19 each map to
     * one payment form or flag, and later positions are ignored. A binary string 0101 sets
     * positions 1 and 3, adding VISA and DINHEIRO and nothing else; a non-digit character throws.
     */
    private void analizeHexadecimal(String value) {

        // Payment forms are cleared first so they reflect only this reply. The boolean settings
        // are only set to true here, so a 0 bit does not call their setters.
        App.getAppStatus().getCli().clearFormaPGTO();

        String parameters = ClsUtil.hexToBin(value);
        // count moves in step with i, so it always equals the character position being read.
        int count = 0;
        for (int i = 0; i < parameters.toCharArray().length; i++) {
            switch (count) {
            
            case 0:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(8, 3, TypeFormaPgto.VOUCHER);

                break;

            case 1:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(3, 1, TypeFormaPgto.VISA);

                break;

            case 2:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(2, 2, TypeFormaPgto.MASTER);

                break;

            case 3:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(0, 0, TypeFormaPgto.DINHEIRO);

                break;

            case 4:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().setNumeroNull(true);

                break;

            case 5:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().setViewTaxi(true);

                break;

            case 6:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(7, 4, TypeFormaPgto.ETICKET);

                break;

            case 7:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().setObrigarDestino(true);

                break;

            case 8:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(1, 7, TypeFormaPgto.AMEX);

                break;

            case 9:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(6, 6, TypeFormaPgto.COOPACARD);

                break;

            case 10:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().setObrigarFormaPGTO(true);

                break;

            case 11:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(9, 5, TypeFormaPgto.WAPPA);

                break;

            case 12:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().setNaoProgramar(true);

                break;

            case 13:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(10, 8, TypeFormaPgto.EVOUCHER);

                break;

            case 14:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(11, 9, TypeFormaPgto.VOUCHER_AVULSO);

                break;

            case 15:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(5, 10, TypeFormaPgto.CHEQUE);

                break;

            case 16:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().addFormaPGTO(4, 11, TypeFormaPgto.CARTAO_DEBITO);

                break;

            case 17:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().setGeocodeMapLink(true);

                break;

            case 18:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                {
                    // Position 18 adds the PayPal form and also marks PayPal as active.
                    App.getAppStatus().getCli().addFormaPGTO(12, 12, TypeFormaPgto.PAYPAL);
                    App.getAppStatus().getCli().setPayPalActive(true);
                }

                break;

            case 19:

                if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1)
                    App.getAppStatus().getCli().setViewMessage(true);

                break;

            default:
                break;
            }

            count++;

        }
    }
	
}
