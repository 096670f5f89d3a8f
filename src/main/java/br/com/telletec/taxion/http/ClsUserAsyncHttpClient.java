/*
 * Sends the web service's user-account requests (session token, login, logout, registration,
 * validation, password recovery and profile updates) and hands each answer to the registered
 * listeners. Every public method goes through post(), which picks the sync or async static client
 * by whether the thread has a Looper. Each request gets its own MessageHandler, whose onMessage
 * calls the listener callback that matches the request. The caller's numberCalls, typeAction and
 * extra arguments are handed back unchanged, so listeners can tell calls apart and retry them. On
 * a thread without a Looper the answer arrives before the call returns, so listeners have to be
 * added first.
 */
package br.com.telletec.taxion.http;

import android.app.Activity;
import android.os.Looper;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrUser.TypeConnectionLogin;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneUser.TypeAction;
import br.com.telletec.taxion.ui.AppSingleton;

import com.facebook.CallbackManager;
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
 * User account requests to the web service. All requests go through the two static clients below,
 * which every instance shares. Each answer is the envelope {"code", "description", "value"}; an
 * HTTP error or a connection failure is handed on as code 99.
 */
public class ClsUserAsyncHttpClient extends AsyncHttpClient {
    /**
     * getToken answers through onAuthenticationHttp, loginWithName through onLoginWithNameHttp and
     * logoutSessionPost through onLogoutSessionPostHttp. Every other request answers through
     * onOtherHttp.
     */
    public interface IneUserHttp {
        void onAuthenticationHttp(int numberCalls, TypeAction typeAction, ClsUser user, CallbackManager callbackManager, ClsMessageHttpClient resp);
        void onLoginWithNameHttp(int numberCalls, TypeAction typeAction, TypeConnectionLogin typeConnection, ClsUser user, ClsMessageHttpClient resp);
        void onLogoutSessionPostHttp(int numberCalls, TypeAction typeAction, ClsMessageHttpClient resp);
        void onOtherHttp(int numberCalls, TypeAction typeAction, Object value, ClsMessageHttpClient resp);
    }

    /**
     * These clients are static and shared by all instances. The timeout set in the constructor is
     * set on the instance, not on them.
     */
    public static AsyncHttpClient syncHttpClient = new SyncHttpClient();
    public static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
    /**
     * Read once, when the class loads. The method name is appended directly to it.
     */
    static final String API_URL = AppSingleton.getContext().getString(R.string.url_ws);

    /**
     * Called in the order added. A listener added twice is called twice.
     */
    private List<IneUserHttp> userHttpListeners = new ArrayList<IneUserHttp>();
    /**
     * Passed as the Context of every request this instance sends.
     */
    private Activity act;

    public ClsUserAsyncHttpClient(Activity act){
        this.act = act;
        this.setTimeout(25000);
    }

    /**
     * Turns every outcome, success or failure, into one ClsMessageHttpClient, so each request only
     * has to implement onMessage.
     */
    private abstract class MessageHandler extends JsonHttpResponseHandler {

        abstract void onMessage(ClsMessageHttpClient resp);

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
            // isNull is true both for a missing key and for a JSON null, so both become a Java
            // null rather than JSONObject.NULL.
            Object value = res.isNull("value") ? null : res.opt("value");
            // A successful answer without a numeric "code" gets the same code as a connection
            // failure. Checking isNull first keeps a JSON null description as null instead of
            // turning it into text.
            onMessage(new ClsMessageHttpClient(res.optInt("code", ClsDispatchAsyncHttpClient.CODE_NO_CONNECTION), res.isNull("description") ? null : res.optString("description"), value));
        }

        /**
         * The three failure overloads cover text, JSON object and JSON array error bodies. All of
         * them drop the status, the body and the cause.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            onMessage(new ClsMessageHttpClient(ClsDispatchAsyncHttpClient.CODE_NO_CONNECTION, null, null));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            onMessage(new ClsMessageHttpClient(ClsDispatchAsyncHttpClient.CODE_NO_CONNECTION, null, null));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            onMessage(new ClsMessageHttpClient(ClsDispatchAsyncHttpClient.CODE_NO_CONNECTION, null, null));
        }
    }

    /**
     * Posts the JSON as the request body to API_URL + method.
     */
    private void post(String method, JSONObject jsonParams, MessageHandler responseHandler) {
        // The body is sent as UTF-8 JSON, with act as the request's Context.
        getWcf().post(act, API_URL + method, new StringEntity(jsonParams.toString(), "UTF-8"), "application/json", responseHandler);
    }

    private static AsyncHttpClient getWcf(){
        // Threads without a Looper cannot receive async callbacks, so use the synchronous client there
        return Looper.myLooper() == null ? syncHttpClient : asyncHttpClient;
    }

    /**
     * Opens a session on the server; its value is the session text kept by the crypto helper.
     */
    public void getToken(final int numberCalls, final TypeAction typeAction, final ClsUser user, final CallbackManager callbackManager){
        // Sends an empty JSON object. user and callbackManager go back to the listeners unchanged.
        post("getToken", new JSONObject(), new MessageHandler() {
            void onMessage(ClsMessageHttpClient resp) {
                for (IneUserHttp listener : userHttpListeners)
                    listener.onAuthenticationHttp(numberCalls, typeAction, user, callbackManager, resp);
            }
        });
    }

    /**
     * typeConnection and user are handed back unchanged, along with the answer.
     */
    public void loginWithName(JSONObject jsonParams, final int numberCalls, final TypeAction typeAction, final TypeConnectionLogin typeConnection, final ClsUser user){
        post("loginWithName", jsonParams, new MessageHandler() {
            void onMessage(ClsMessageHttpClient resp) {
                for (IneUserHttp listener : userHttpListeners)
                    listener.onLoginWithNameHttp(numberCalls, typeAction, typeConnection, user, resp);
            }
        });
    }

    /**
     * With callback false the answer is not handed to the listeners.
     */
    public void logoutSessionPost(JSONObject jsonParams, final boolean callback, final int numberCalls, final TypeAction typeAction){
        // The request is sent either way. callback only decides whether the answer is dispatched.
        post("logoutSessionPost", jsonParams, new MessageHandler() {
            void onMessage(ClsMessageHttpClient resp) {
                if (callback)
                    for (IneUserHttp listener : userHttpListeners)
                        listener.onLogoutSessionPostHttp(numberCalls, typeAction, resp);
            }
        });
    }

    public void newUserPost(int numberCalls, TypeAction typeAction, ClsUser user, JSONObject jsonParams){
        postOther("newUserPost", numberCalls, typeAction, user, jsonParams);
    }

    public void accountValidatePost(int numberCalls, TypeAction typeAction, String[] value, JSONObject jsonParams){
        postOther("accountValidatePost", numberCalls, typeAction, value, jsonParams);
    }

    public void getNewAccessCode(int numberCalls, TypeAction typeAction, String email, JSONObject jsonParams){
        postOther("getNewAccessCode", numberCalls, typeAction, email, jsonParams);
    }

    public void recoveryUserPasswordPost(int numberCalls, TypeAction typeAction, String email, JSONObject jsonParams){
        postOther("recoveryUserPasswordPost", numberCalls, typeAction, email, jsonParams);
    }

    public void setUserUpdate(int numberCalls, TypeAction typeAction, ClsUser user, JSONObject jsonParams){
        postOther("setUserUpdate", numberCalls, typeAction, user, jsonParams);
    }

    public void setValidateUserUpdate(int numberCalls, TypeAction typeAction, String code, JSONObject jsonParams){
        postOther("setValidateUserUpdate", numberCalls, typeAction, code, jsonParams);
    }

    public void setUpdateDeviceToken(int numberCalls, TypeAction typeAction, JSONObject jsonParams){
        // No value is attached here, so onOtherHttp receives null for this request.
        postOther("setUpdateDeviceToken", numberCalls, typeAction, null, jsonParams);
    }

    /**
     * value goes back unchanged in onOtherHttp, so the caller can retry with it.
     */
    private void postOther(String method, final int numberCalls, final TypeAction typeAction, final Object value, JSONObject jsonParams){
        post(method, jsonParams, new MessageHandler() {
            void onMessage(ClsMessageHttpClient resp) {
                // onOtherHttp is not told which method was called. Listeners can tell these
                // requests apart only by typeAction and value.
                for (IneUserHttp listener : userHttpListeners)
                    listener.onOtherHttp(numberCalls, typeAction, value, resp);
            }
        });
    }

    /**
     * There is no duplicate check and no way to remove a listener.
     */
    public void addListener(IneUserHttp userHttp){
        this.userHttpListeners.add(userHttp);
    }

}
