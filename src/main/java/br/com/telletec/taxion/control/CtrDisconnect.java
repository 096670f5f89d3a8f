/*
 * Signs the user out on this device: removes the stored user row, resets the shared app status to
 * no user and no login authorization, then ends the Facebook login session.
 */
package br.com.telletec.taxion.control;

import android.app.Activity;

import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.ui.App;

import com.facebook.login.LoginManager;

/**
 * Logout on the device: the local user, the login state and the Facebook session.
 */
public class CtrDisconnect {

	private Activity act;

	public CtrDisconnect(Activity act) {
		this.act = act;
	}

	public void logoutDevice() {

		ClsUserAdapter daoUser = new ClsUserAdapter(act, App.getAppStatus().getCrypto());
		// false is handed on to the DBAdapter close(boolean) after the delete.
		daoUser.deleteUser(false);
		App.getAppStatus().setUser(null);
		App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
		LoginManager.getInstance().logOut();
	}

}
