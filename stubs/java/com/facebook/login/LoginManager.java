package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's sign-in (LoginManager; the SDK is not served as a plain jar).
 * A plain sign-in: there is no account, so every sign-in reports cancelled, unless a test's own
 * call to setAccount gives one. A successful sign-in keeps its session until logOut.
 */
public class LoginManager {

	private static LoginManager instance;
	private static LoginResult account;
	private LoginResult session;
	private CallbackManager callbackManager;

	public static synchronized LoginManager getInstance() {
		if (instance == null) instance = new LoginManager();
		return instance;
	}

	/** For tests: the account that signs in from now on (null: the user cancels). */
	public static void setAccount(String userId, String name, String email, byte[] picture) {
		account = userId == null ? null : new LoginResult(userId, name, email, picture);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callbackManager = callbackManager;
		callbackManager.setCallback(callback);
	}

	/** Answers on the main thread, as the SDK does once its sign-in screen closes. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final CallbackManager manager = callbackManager;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// A held session is kept, so setAccount takes effect only after logOut; a call
				// made before registerCallback answers nobody.
				if (session == null) session = account;
				if (manager == null || manager.getCallback() == null) return;
				if (session != null) manager.getCallback().onSuccess(session);
				else manager.getCallback().onCancel();
			}
		});
	}

	public void logOut() {
		session = null;
	}

	/** The profile picture of a signed-in account, or null. */
	public byte[] getPicture(String userId) {
		// getPicture is not part of the SDK's LoginManager.
		return session != null && session.getUserId().equals(userId) ? session.getPicture() : null;
	}
}
