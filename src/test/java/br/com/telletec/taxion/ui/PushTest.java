/*
 * Sends broadcasts with the GCM receive action and checks which intent service the manifest
 * receiver starts. It also checks what that service does and that the service releases the wake
 * lock. A "message" push makes SerMessageGCM post a notification; its content intent opens
 * ActCallApp, which starts the screen the push type names. A "code" push makes SerSms rebroadcast
 * the code. Intent services are run synchronously with handleIntent, so assertions can follow them
 * directly.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push intents through the manifest receiver, their notification and the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a push the way GCM delivers it and returns the service intent the receiver started. */
    private Intent push(String key, String value) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, value);
        app.sendBroadcast(push);
        // The broadcast is delivered on the main looper. Idling runs the receiver, so the service
        // it started can be read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void eachTypeNotifiesAndOpensItsScreen() {
        // Each row holds the push text, the expected corridaId, the expected screen and the
        // expected typeScreen. Field 2 of the pipe-separated text is the notification text. For
        // example, "C|0|Seu táxi chegou|1001" shows "Seu táxi chegou" and opens ActDispatch with
        // corridaId "1001".
        String[][] cases = {{"M|0|Promoção do dia", null, ActMain.class.getName(), null},
                {"C|0|Seu táxi chegou|1001", "1001", ActDispatch.class.getName(), null},
                {"A|0|Avalie sua corrida|1002", "1002", ActDispatch.class.getName(), "A"}};
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String[] c : cases) {
            Intent service = push("message", c[0]);
            assertEquals(SerMessageGCM.class.getName(), service.getComponent().getClassName());
            Robolectric.buildIntentService(SerMessageGCM.class, service).create().handleIntent();
            // A false result means no wake lock is still held for this intent.
            assertFalse("wake lock released", GcmBroadcastReceiver.completeWakefulIntent(service));

            // Every case posts under the same NOTIFICATION_ID, so each pass reads the notification
            // that case just posted.
            Notification n = shadowOf(nm).getNotification(SerMessageGCM.NOTIFICATION_ID);
            assertEquals(c[0].split("\\|")[2], shadowOf(n).getContentText());
            Intent call = shadowOf(n.contentIntent).getSavedIntent();
            // ActCallApp is only created; the screen it starts from onCreate is read next.
            ActCallApp act = Robolectric.buildActivity(ActCallApp.class, call).create().get();
            Intent opened = shadowOf(act).getNextStartedActivity();
            assertEquals(c[2], opened.getComponent().getClassName());
            assertEquals(c[1], opened.getStringExtra("corridaId"));
            assertEquals(c[3], opened.getStringExtra("typeScreen"));
        }
    }

    @Test
    public void smsCodeIsRelayed() {
        Intent service = push("code", "482913");
        assertEquals(SerSms.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(SerSms.class, service).create().handleIntent();
        // The relayed code is the last broadcast sent.
        Intent relayed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SerSms.BROADCAST_ACTION_SMS, relayed.getAction());
        assertEquals("482913", relayed.getStringExtra("code"));
        assertFalse("wake lock released", GcmBroadcastReceiver.completeWakefulIntent(service));
    }
}
