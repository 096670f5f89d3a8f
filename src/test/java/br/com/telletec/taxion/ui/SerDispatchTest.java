/*
 * Runs SerDispatch's polling with a saved token and ride id, and checks which server answers make
 * the service stop itself and which leave it running. start() writes both values to the service's
 * "SerDisp" preferences and registers a listener. The listener records each ride, and each final
 * message with its destroyService flag. start() then issues the first start. The lists are
 * copy-on-write because listener calls may arrive from the polling worker while the test thread
 * reads them.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.model.ClsRide;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/** SerDispatch's polling worker against the stand-in server: the answers that end it. */
@RunWith(RobolectricTestRunner.class)
public class SerDispatchTest {

    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<ClsRide> rides = new CopyOnWriteArrayList<>();

    private SerDispatch start(String token, String corridaId) {
        ServiceController<SerDispatch> service = Robolectric.buildService(SerDispatch.class).create();
        // commit() writes synchronously, so the values are stored before the first start reads
        // them.
        service.get().getSharedPreferences("SerDisp", Context.MODE_PRIVATE).edit()
                .putString("token", token).putString("corridaId", corridaId).commit();
        service.get().addListener(new SerDispatch.IneDispatchServer() {
            public void onDispatch(ClsRide ride) { rides.add(ride); }
            // Stored as text and flag joined by "|", for example "Nenhuma corrida
            // encontrada.|true".
            public void onGetLastOSMessage(String message, boolean destroyService) { messages.add(message + "|" + destroyService); }
            public void onDownloadPhotoDispatch() { }
        });
        return service.startCommand(0, 1).get();
    }

    @Test
    public void expiredSessionAndNoRideStopPolling() throws Exception {
        StubServer server = StubServer.ensureStarted();
        // With an unknown token the server reports an expired session, and the service stops
        // itself with destroyService true.
        SerDispatch expired = start("sessao-encerrada", null);
        TestLogin.await(() -> shadowOf(expired).isStoppedBySelf());
        assertEquals("Sessão expirada. Entre novamente.|true", messages.get(0));

        TestLogin.login(Robolectric.buildActivity(Activity.class).setup().get());
        JSONObject token = new JSONObject().put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
        synchronized (server) { // the other tests' rides of this user are cancelled and removed
            // Loops while getLastOS still answers code 1. Each ride found is cancelled and
            // removed, so the loop ends when the user has no ride left.
            for (JSONObject os; (os = server.dispatch.handle("getLastOS", token)).getInt("code") == 1; ) {
                server.dispatch.cancel(os.getInt("value"), "Q");
                server.dispatch.handle("setRemoveDispatch", new JSONObject().put("sCorridaID", os.getInt("value")));
            }
        }
        // With no ride id and no ride left, the second recorded message is the "no ride" text,
        // again with destroyService true.
        SerDispatch none = start(token.getString("sToken"), null);
        TestLogin.await(() -> shadowOf(none).isStoppedBySelf());
        assertEquals("Nenhuma corrida encontrada.|true", messages.get(1));
    }

    /** Started again while a poll is pending: the cancelled worker's answer leaves the service to the new worker. */
    @Test
    public void secondStartKeepsPolling() throws Exception {
        StubServer server = StubServer.ensureStarted();
        TestLogin.login(Robolectric.buildActivity(Activity.class).setup().get());
        JSONObject b = new JSONObject().put("sToken", App.getAppStatus().getCrypto().getTokenSalt()).put("sPayment", "12")
                .put("sAddress", "Avenida Paulista").put("sLat", "-23,561414").put("sLng", "-46.655881");
        String id;
        synchronized (server) {
            id = server.dispatch.handle("getTaxiPost", b).getString("value");
        }
        SerDispatch ser = start(b.getString("sToken"), id);
        // A second start while the first poll is pending cancels the first worker.
        ser.onStartCommand(null, 0, 2);
        TestLogin.await(() -> !rides.isEmpty());
        // The pause gives the cancelled worker's answer time to arrive. If that answer stopped the
        // service, isStoppedBySelf would now be true.
        Thread.sleep(500);
        assertFalse(shadowOf(ser).isStoppedBySelf());
        // There is no @After in this class, so the test tears down its own service and pollers.
        ser.onDestroy();
        TestLogin.stopPollers();
    }
}
