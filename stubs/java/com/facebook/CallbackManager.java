/*
 * Unlike the SDK's interface, this is a class that holds one callback and has no onActivityResult.
 */
package com.facebook;

import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's CallbackManager (the SDK is not served as a plain jar): it holds
 * the sign-in callback that LoginManager.registerCallback gives it, and the sign-in answers through it.
 */
public class CallbackManager {

	private FacebookCallback<LoginResult> callback;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void setCallback(FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public FacebookCallback<LoginResult> getCallback() {
		return callback;
	}
}
