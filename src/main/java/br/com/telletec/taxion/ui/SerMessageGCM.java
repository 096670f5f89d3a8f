/*
 * Turns GCM push messages into notifications that open ActCallApp. The "message" extra is split on
 * '|' into a type, a flag, the display text and, for types C and A, a ride id. Type M with flag
 * "1" is shown only while the main activity is open; other M messages are always shown. The
 * wakeful intent is completed on every path.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import br.com.telletec.taxion.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class SerMessageGCM extends IntentService {

	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;

	public SerMessageGCM() {
		super(SerMessageGCM.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// getMessageType returns "gcm" for ordinary data messages; upper-casing makes the
		// comparison case-insensitive.
		if (messageType.toUpperCase().equals("GCM")) {
			String msg = extras.getString("message");
			if (msg != null) {
				// The pipe is escaped because split takes a regex. For example "C|0|Taxi
				// arrived|42" gives type C, text "Taxi arrived" and ride id "42".
				String[] message = msg.split("\\|");
				if(message.length > 2) {
					if (message[0].equals("M")) {
						if (message[1].equals("1")) {
							if (App.isOpenActMain()) {
								sendNotification(message[0], message[2], null);
								GcmBroadcastReceiver.completeWakefulIntent(intent);
							}
						} else {
							sendNotification(message[0], message[2], null);
							GcmBroadcastReceiver.completeWakefulIntent(intent);
						}
					} else if (message[0].equals("C")) {
						sendNotification("C", message[2], message[3]);
						GcmBroadcastReceiver.completeWakefulIntent(intent);
					} else if (message[0].equals("A")) {
						sendNotification("A", message[2], message[3]);
						GcmBroadcastReceiver.completeWakefulIntent(intent);
					}
				}
			}
		}
		// Reached on every path, so ignored or malformed messages also release the wake lock.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String typeScreen, String message, String corridaID) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setTicker(message);
		builder.setContentText(message);
		builder.setAutoCancel(true);
		// The sound comes from the raw resource alert in this package.
		builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert));
		Intent notificationIntent = new Intent(this, ActCallApp.class);
		notificationIntent.putExtra("typeScreen", typeScreen);
		if(corridaID != null) notificationIntent.putExtra("corridaID", corridaID);
		// Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent,
		// whose extras the latest call overwrites. The fixed NOTIFICATION_ID likewise makes each
		// notification replace the previous one.
		PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pi);
		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}

}
