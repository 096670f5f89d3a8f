/*
 * Wraps three Facebook actions for the screens and reports their outcomes to every registered
 * IneFacebook, in registration order, instead of returning them. The login path checks
 * connectivity, registers a callback on the given CallbackManager and then starts the
 * read-permission login. The caller must therefore forward its activity result to that same
 * manager for the callback to fire.
 */
package br.com.telletec.taxion.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneFacebook;
import br.com.telletec.taxion.model.IneUser.TypeAction;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Facebook sign-in, avatar and invite. The result of each goes to the listeners.
 */
public class ClsFacebook {

	/**
	 * Listeners are only ever added, never removed, so each one stays referenced as long as this
	 * object lives.
	 */
	private List<IneFacebook> fbListeners = new ArrayList<IneFacebook>();

	/**
	 * Without a connection only onNotInternet is sent. A sign-in gives onComplete with a user
	 * carrying the Facebook id, name and email; a cancelled one gives onFailure.
	 */
	public void facebookLogin(final Activity act, CallbackManager callbackManager, final TypeAction typeAction) {

		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		if (net == null || !net.isConnected()) {
			for (IneFacebook tmp : fbListeners) tmp.onNotInternet(typeAction);
			return;
		}

		// A new callback is registered on every call, and it reports the typeAction captured from
		// that call.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				ClsUser user = new ClsUser();
				user.setFbID(result.getUserId());
				user.setName(result.getName());
				user.setEmail(result.getEmail());
				for (IneFacebook tmp : fbListeners) tmp.onComplete(typeAction, user);
			}

			@Override
			public void onCancel() {
				for (IneFacebook tmp : fbListeners) tmp.onFailure(typeAction, act.getString(R.string.lbl_login_facebook_canceled));
			}
		});
		// Asks only for the public profile and email permissions, matching the fields read in
		// onSuccess.
		LoginManager.getInstance().logInWithReadPermissions(act, Arrays.asList("public_profile", "email"));
	}

	/**
	 * Sends onAvatar only when the picture of that Facebook id is available.
	 */
	public void downloadAvatar(String facebookID) {

		byte[] picture = LoginManager.getInstance().getPicture(facebookID);
		// No picture means no callback at all, so listeners cannot rely on onAvatar arriving.
		if (picture == null) return;
		for (IneFacebook tmp : fbListeners) tmp.onAvatar(BitmapFactory.decodeByteArray(picture, 0, picture.length));
	}

	public void facebookSendInvite(Activity act) {

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// The invite is shared through a plain-text system chooser, not through the Facebook SDK.
		send.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.msg_invite_facebook));
		act.startActivity(Intent.createChooser(send, act.getString(R.string.lbl_invite_facebook)));
	}

	public void addListener(IneFacebook listener) {
		this.fbListeners.add(listener);
	}

}
