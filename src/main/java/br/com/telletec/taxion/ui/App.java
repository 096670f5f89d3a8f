/*
 * Creates the shared status when the process starts, with a client built from the business code
 * resource and the build's version name. It exposes that status and two open-screen flags through
 * static accessors, so any class can reach them without a Context.
 */
package br.com.telletec.taxion.ui;

import android.app.Application;
import android.content.Context;

import br.com.telletec.taxion.BuildConfig;
import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsClient;

/**
 * The application: keeps the one app status (client, config, crypto helper, user, session) and
 * which screens are open.
 */
public class App extends Application {

	/**
	 * Null until onCreate runs. setAppStatus swaps the whole object, so code still holding the old
	 * reference keeps seeing the old values.
	 */
	private static ClsAppStatus appStatus;
	private static boolean openActMain = false;
	private static boolean openActMessage = false;

	@Override
	public void onCreate() {
		super.onCreate();

		/* O contexto vem antes de qualquer classe de modelo */
		AppSingleton.setContext(getApplicationContext());

		appStatus = new ClsAppStatus();
		appStatus.setCli(new ClsClient(getString(R.string.code_business), BuildConfig.VERSION_NAME));
	}

	public static Context getContext() {
		return AppSingleton.getContext();
	}

	public static ClsAppStatus getAppStatus() {
		return appStatus;
	}

	public static void setAppStatus(ClsAppStatus status) {
		appStatus = status;
	}

	public static boolean isOpenActMain() {
		return openActMain;
	}

	public static void setOpenActMain(boolean open) {
		openActMain = open;
	}

	public static boolean isOpenActMessage() {
		return openActMessage;
	}

	public static void setOpenActMessage(boolean open) {
		openActMessage = open;
	}

}
