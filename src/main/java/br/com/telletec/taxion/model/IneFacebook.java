/*
 * Each outcome carries a TypeAction, so one listener can serve several Facebook actions. onAvatar
 * receives only the Bitmap.
 */
package br.com.telletec.taxion.model;

import android.graphics.Bitmap;

import br.com.telletec.taxion.model.IneUser.TypeAction;

/**
 * Callbacks of the Facebook sign-in, avatar download and connection check.
 */
public interface IneFacebook {

	void onComplete(TypeAction typeAction, ClsUser user);

	void onFailure(TypeAction typeAction, String text);

	void onAvatar(Bitmap img);

	void onNotInternet(TypeAction typeAction);

}
