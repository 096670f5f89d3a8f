/*
 * Routes each push intent to a service and pairs it with a timed partial wake lock. The lock is
 * kept in a static map under an id written into the intent. The service later passes that same
 * intent to completeWakefulIntent, which looks the id up, releases the lock and forgets it.
 */
package br.com.telletec.taxion.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives the push intents and hands them to SerMessageGCM, or to SerSms when they carry an SMS
 * "code", holding a wake lock until the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "br.com.telletec.taxion.wakeLockId";
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only the presence of a "code" extra decides the target, whatever its value.
		Class<?> service = intent.hasExtra("code") ? SerSms.class : SerMessageGCM.class;
		intent.setComponent(new ComponentName(context.getPackageName(), service.getName()));

		synchronized (wakeLocks) {
			// Ids start at 1 so that 0 can mean "no lock" in completeWakefulIntent. The counter
			// advances even when the service then fails to start.
			int id = nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			// When no service matches, no lock is taken, so completeWakefulIntent later finds none
			// and returns false.
			if (context.startService(intent) == null) return;
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:push");
			// Not reference counted and limited to 60 s: a single release frees it, and if the
			// service never completes, the lock expires on its own.
			wl.setReferenceCounted(false);
			wl.acquire(60 * 1000);
			wakeLocks.put(id, wl);
		}
	}

	/**
	 * Releases the wake lock taken for this intent. False when it holds none.
	 */
	public static boolean completeWakefulIntent(Intent intent) {

		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) return false;
		synchronized (wakeLocks) {
			PowerManager.WakeLock wl = wakeLocks.get(id);
			if (wl == null) return false;
			wl.release();
			wakeLocks.remove(id);
			return true;
		}
	}

}
