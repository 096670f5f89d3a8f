/*
 * Runs a background polling loop that keeps one ride's state up to date and hands each result to a
 * single registered listener. onStartCommand reads the token, ride id and last chat message id
 * from the "SerDisp" preferences, cancels any earlier worker and starts a fresh WorkerDispatch
 * thread. The worker asks CtrDispatch either for the stored ride or for the last one, and each
 * CtrDispatch callback schedules the next request after a 5 or 10 second sleep. Results go from
 * the worker's listener to the service and then to the listener set through addListener. The
 * service stops itself on statuses Q, C or Z, or on any non-success response.
 */
package br.com.telletec.taxion.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.IneDispatch;

import java.util.ArrayList;
import java.util.List;

public class SerDispatch extends Service {

	public static enum TypeSend {MESSAGE}
	/**
	 * Computed when the class loads, so AppSingleton must already hold a context by then;
	 * receivers of the MESSAGE broadcast register for this action.
	 */
	public final static String BROADCAST_ACTION_SEND = "br.com.telletec.taxion." + AppSingleton.getContext().getString(R.string.code_business) + ".send";
	private final String TAG = SerDispatch.class.getSimpleName();
	/**
	 * Holds at most one element, because addListener clears the list before adding.
	 */
	private List<IneDispatchServer> dispListeners = new ArrayList<IneDispatchServer>();
	private final IBinder mBinder = new ServiceBinder();

	public class ServiceBinder extends Binder {
		/**
		 * Package-private, so only code in this package can reach the running instance through the
		 * binder.
		 */
		SerDispatch getService() {
			return SerDispatch.this;
		}
	}

	public interface IneDispatchServer {
		public void onDispatch(ClsRide ride);
		public void onGetLastOSMessage(String message, boolean destroyService);
		public void onDownloadPhotoDispatch();
	}

	private String token;
	private boolean running = false;
	/**
	 * After onStartCommand this holds exactly one worker, since clearThread empties it before the
	 * new worker is added.
	 */
	private List<WorkerDispatch> work = new ArrayList<WorkerDispatch>();

	private String corridaId;
	private long messageId;

	public boolean isRunning() {
		return running;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		Log.i(TAG, "onCreate");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when a client binds
		// again after all clients have unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");

		SharedPreferences sharedPreferences = getSharedPreferences("SerDisp", Context.MODE_PRIVATE);
		this.token = sharedPreferences.getString("token", null);
		this.corridaId = sharedPreferences.getString("corridaId", null);
		// Stored as an int and widened to long; it is 0 when no value was saved.
		this.messageId = sharedPreferences.getInt("messageId", 0);

		// Cancels the previous worker so that repeated start commands never leave two polling
		// loops feeding the same listeners.
		clearThread();
		WorkerDispatch workDisp = new WorkerDispatch(getApplicationContext(), token, corridaId, messageId);
		this.work.add(workDisp);
		workListeners();
		workDisp.start();
		return super.onStartCommand(intent, flags, startId);
	}

	private void workListeners() {
		// Attaches to the last worker in the list, the one just added, before it starts.
		work.get(work.size() - 1).addListener(new IneDispatchServer() {
			public void onDispatch(ClsRide ride) {
				SerDispatch.this.onDispatch(ride);
			}
			public void onGetLastOSMessage(String message, boolean destroyService) {
				SerDispatch.this.onGetLastOSMessage(message, destroyService);
			}
			public void onDownloadPhotoDispatch() {
				SerDispatch.this.onDownloadPhotoDispatch();
			}
		});
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		clearThread();
		running = false;
		super.onDestroy();
	}

	private void clearThread() {
		for (WorkerDispatch worker : work) {
			worker.cancel();
		}
		work.clear();
	}

	private void onDispatch(ClsRide ride) {
		for (IneDispatchServer tmp : dispListeners) {
			tmp.onDispatch(ride);
		}
	}

	private void onGetLastOSMessage(String message, boolean destroyService) {
		for (IneDispatchServer tmp : dispListeners) {
			tmp.onGetLastOSMessage(message, destroyService);
		}
	}

	private void onDownloadPhotoDispatch() {
		for (IneDispatchServer tmp : dispListeners) {
			tmp.onDownloadPhotoDispatch();
		}
	}

	/**
	 * Replaces any earlier listener, so only the most recent caller receives ride, message and
	 * photo events.
	 */
	public void addListener(IneDispatchServer listener) {
		this.dispListeners.clear();
		this.dispListeners.add(listener);
	}

	/**
	 * One polling loop per start command; it owns its own CtrDispatch, so cancelling it affects no
	 * other worker.
	 */
	class WorkerDispatch extends Thread {

		private CtrDispatch ctrDisp;
		private List<IneDispatchServer> dispListeners = new ArrayList<IneDispatchServer>();
		private boolean photo;
		private String corridaId;
		private long messageId;
		private String status;
		/**
		 * Checked at the top of onGetInfoDispatch and onGetLastOS; once cancel clears it, those
		 * callbacks return without scheduling another request.
		 */
		private boolean ative = true;

		public WorkerDispatch(Context ctx, String token, String corridaId, long messageId) {
			// The thread name ends in "-null" when no ride id was saved.
			super(WorkerDispatch.class.getSimpleName() + "-" + corridaId);
			this.corridaId = corridaId;
			this.messageId = messageId;
			this.photo = false;
			this.ctrDisp = new CtrDispatch(ctx);
			this.ctrDisp.setToken(token);
			// The CtrDispatch listener is registered in the constructor, before start, so the
			// reply to the first request in run is delivered.
			this.dispListeners();
		}

		public void run() {
			// With a saved ride id it polls that ride directly; otherwise it asks for the last
			// ride, and onGetLastOS starts the per-ride polling once that request succeeds.
			if(this.corridaId != null) this.ctrDisp.getInfoDispatch(-1, this.corridaId, messageId, false);
			else this.ctrDisp.getLastOS(-1, false);
		}

		/**
		 * Neither interrupts nor joins the thread. The flag is read on the next callback, which
		 * then ends this worker's polling and leaves the service to the newer worker.
		 */
		public void cancel() {
			this.ctrDisp.setCancelCommand(true);
			this.ative = false;
		}

		private void dispListeners() {
			this.ctrDisp.addListener(new IneDispatch() {
				// CtrDispatch callbacks this worker has no use for are left empty.
				public void onSetCancelDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {}
				public void onGetInfoLastDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {}
				public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeRespInfoDispatch) {}
				public void onSetDispatchTripulado(TypeRespInfoDispatch typeRespInfoDispatch) {}
				public void onGetLastCorrida(TypeRespInfoDispatch typeRespInfoDispatch) {}
				public void onGetListBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
				public void onGetBusinessName(TypeRespInfoDispatch typeRespInfoDispatch, String businessName) {}
				public void onSetRemoveDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {}
				public void onGetVtrsPerimeter(TypeRespInfoDispatch typeRespInfoDispatch, List<ClsMarkerTaxi> markers) {}
				public void onSetRating(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
				public void onSetPayment(TypeRespInfoDispatch typeRespInfoDispatch, Object value) {}
				public void onGetTaxiPost(String corridaId) {}

				public void onGetInfoDispatch(TypeRespInfoDispatch typeRespInfoDispatch, String corridaId) {
					Log.i(TAG, "onGetInfoDispatch: " + corridaId + "|" + typeRespInfoDispatch);
					if(!ative) return;
					switch (typeRespInfoDispatch) {
						case SUCCESS:
							// The ride can be null, and null is still forwarded to the listeners.
							ClsRide ride = ctrDisp.getRide(corridaId);
							onDispatch(ride);
							// Alerts only on a change into status "T" from a different status that
							// was seen before. If the previous poll saw "A" and this one sees "T",
							// the alert fires; the next "T" does not fire it again. On the first
							// poll status is null, so no alert is sent.
							if(ride != null && ride.getFlgStatus().equals("T") && status != null && !status.equals("T")) {
								sendBroadcast(new Intent("ALERT_DISPATCH"));
							}
							// The photo flag limits each worker to one download request. The
							// request also needs a ride without a photo, a base URL, and a driver
							// profile that is not the literal string "null".
							if(ride != null && ride.getPhoto() == null && App.getAppStatus().getCli().getUrlBase() != null &&
									!ride.getDriverProfile().equals("null") && !photo) {
								photo = true;
								ctrDisp.downloadPhotoDispatch(ride.getCorridaId(), ride.getDriverProfile());
							}
							// Statuses Q, C and Z end the service, and no further poll is
							// scheduled.
							if(ride != null && (ride.getFlgStatus().equals("Q") || ride.getFlgStatus().equals("C") || ride.getFlgStatus().equals("Z"))) {
								stopSelf();
							} else {
								try {
									// A null ride or status A or T polls again after 5 seconds;
									// any other status waits 10 seconds.
									if(ride == null || ride.getFlgStatus().equals("A") || ride.getFlgStatus().equals("T")) {
										Thread.sleep(5000);
									} else {
										Thread.sleep(10000);
									}
									// Refreshes the last chat message id so that the next request
									// carries the newest one.
									messageId = ctrDisp.getLastMessageIDChat(corridaId);
									ctrDisp.getInfoDispatch(-1, corridaId, messageId, false);
								} catch (Exception ex) {}
							}
							// Remembered for the alert check on the next callback; "" for a null
							// ride means a following "T" still triggers the alert.
							status = ride != null ? ride.getFlgStatus() : "";
							break;
						// Every non-success response stops the service without notifying the
						// listeners.
						case SESSION_EXPIRED:
							stopSelf();
							break;
						case OS_NOT_FOUND:
							stopSelf();
							break;
						default:
							stopSelf();
							break;
					}
				}

				public void onGetLastOS(TypeRespInfoDispatch typeRespInfoDispatch, String corridaId, String message) {
					Log.i(TAG, "onGetLastOS: " + corridaId + "|" + typeRespInfoDispatch);
					if(!ative) return;
					else {
						switch (typeRespInfoDispatch) {
							case SUCCESS:
								// Uses the ride id returned by the server to start the same
								// polling chain that onGetInfoDispatch continues.
								messageId = ctrDisp.getLastMessageIDChat(corridaId);
								ctrDisp.getInfoDispatch(-1, corridaId, messageId, false);
								break;
							case SESSION_EXPIRED:
								// The message is forwarded only when present. destroyService is
								// true for an expired session or a missing ride, and false for any
								// other failure.
								if(message != null) onGetLastOSMessage(message, true);
								stopSelf();
								break;
							case OS_NOT_FOUND:
								if (message != null) onGetLastOSMessage(message, true);
								stopSelf();
								break;
							default:
								if (message != null) onGetLastOSMessage(message, false);
								stopSelf();
								break;
						}
					}
				}

				public void onGetLstMessage(TypeRespInfoDispatch typeRespInfoDispatch, boolean ne) {
					// The alert fires only when new messages arrived (ne) and the message screen
					// is closed. The MESSAGE broadcast below is sent in every case.
					if(!App.isOpenActMessage() && ne) sendBroadcast(new Intent("ALERT_DISPATCH"));
					messageId = ctrDisp.getLastMessageIDChat(corridaId);
					onMessage();
				}

				public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {
					// Non-success download results are dropped without telling the listeners.
					if(typeRespInfoDispatch == TypeRespInfoDispatch.SUCCESS) SerDispatch.this.onDownloadPhotoDispatch();
				}
			});
		}

		private void onDispatch(ClsRide ride) {
			for (IneDispatchServer tmp : this.dispListeners) {
				tmp.onDispatch(ride);
			}
		}

		private void onGetLastOSMessage(String message, boolean destroyService) {
			for (IneDispatchServer tmp : this.dispListeners) {
				tmp.onGetLastOSMessage(message, destroyService);
			}
		}

		private void onDownloadPhotoDispatch() {
			for (IneDispatchServer tmp : this.dispListeners) {
				tmp.onDownloadPhotoDispatch();
			}
		}

		/**
		 * Also keeps a single listener, which workListeners sets to the service's forwarding
		 * listener.
		 */
		public void addListener(IneDispatchServer listener) {
			this.dispListeners.clear();
			this.dispListeners.add(listener);
		}

		private void onMessage() {
			Intent intent = new Intent(SerDispatch.BROADCAST_ACTION_SEND);
			// The enum is stored as a Serializable extra under "type".
			intent.putExtra("type", TypeSend.MESSAGE);
			SerDispatch.this.sendBroadcast(intent);
		}

	}

}
