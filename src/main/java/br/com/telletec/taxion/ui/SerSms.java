/*
 * Relays the "code" extra of each incoming intent as a broadcast on BROADCAST_ACTION_SMS, then
 * completes the wakeful intent.
 */
package br.com.telletec.taxion.ui;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import br.com.telletec.taxion.R;

public class SerSms extends IntentService {

	public final static String BROADCAST_ACTION_SMS = "br.com.telletec.taxion." + AppSingleton.getContext().getString(R.string.code_business) + ".sms";
	private Intent intent;

	public SerSms() {
		super(SerSms.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once and reused; each call to validCode overwrites its "code" extra before
		// sending.
		intent = new Intent(SerSms.BROADCAST_ACTION_SMS);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String message = extras.getString("code");
		validCode(message);
		GcmBroadcastReceiver.completeWakefulIntent(intent);		
	}

	private void validCode(String code) {
		intent.putExtra("code", code);
		sendBroadcast(intent);
	}

}
