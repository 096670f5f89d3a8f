/*
 * Tests the screens ActDispatch opens for a ride: rating, chat and payment. Each test drives
 * ActDispatch and the child activity against StubServer's dispatch model, then checks both the
 * screen and the ride the server stored. setUp logs in and creates a new ride through the server's
 * getTaxiPost handler, and keeps its id. follow() builds SerDispatch by hand, routes ActDispatch's
 * bind to it and opens ActDispatch on that ride. poll() restarts the service after each server
 * change so a poll runs at once, and opened() turns the intent ActDispatch asked for into a
 * running activity.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.adapter.AdpHistory;

import com.paypal.android.sdk.payments.PayPalService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Rating, chat and payment opened from ActDispatch, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DispatchScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SerDispatch ser;
    private ActDispatch disp;
    private String id;
    private int starts;

    @After
    public void tearDown() {
        // Runs after every test, so pollers started here do not keep running into the next test.
        TestLogin.stopPollers();
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.ensureStarted();
        // Rides that earlier tests left on this login count toward the limit, so it is raised well
        // above them before getTaxiPost is called.
        server.dispatch.setRideLimit(99);
        TestLogin.login(Robolectric.buildActivity(Activity.class).setup().get());
        // Direct handler calls in these tests are always made while holding the server's monitor.
        // The new ride's id is the "value" field of the answer.
        synchronized (server) {
            // The token is the one the session TestLogin just opened, so the ride belongs to the
            // logged-in user.
            id = server.dispatch.handle("getTaxiPost", new JSONObject().put("sToken", App.getAppStatus().getCrypto().getTokenSalt())
                    .put("sPayment", "12").put("sAddress", "Avenida Paulista").put("sLat", "-23.561414").put("sLng", "-46.655881"))
                    .getString("value");
        }
    }

    /** ActDispatch following the ride, bound to SerDispatch, which then polls the server. */
    private void follow() {
        // The service is only created, not started. Its binder is registered with the shadow
        // application so that ActDispatch's bindService to SerDispatch receives this instance.
        ser = Robolectric.buildService(SerDispatch.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class), ser.onBind(null));
        // The ride is passed to ActDispatch in the "corridaId" extra. The first poll is then
        // forced so the screen gets the ride's state without waiting.
        disp = Robolectric.buildActivity(ActDispatch.class, new Intent().putExtra("corridaId", id)).setup().get();
        poll();
    }

    /** A new start polls at once, instead of after SerDispatch's 5-10 s pause. */
    private void poll() {
        // Each call uses a fresh startId (1, 2, 3…), as Android does for every new start.
        ser.onStartCommand(null, 0, ++starts);
    }

    /** The screen ActDispatch asked for, started as Android would. */
    private <T extends Activity> ActivityController<T> opened(Class<T> type) {
        // Reading the started intent consumes it, so each call takes the next screen ActDispatch
        // asked for, in order.
        Intent asked = shadowOf(disp).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), asked.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent that was
        // asked for.
        return Robolectric.buildActivity(type, asked).setup();
    }

    /** Follows the ride, and picks "rate" in the history menu of its entry. */
    private void rateFromHistory() {
        follow();
        disp.findViewById(R.id.btnHistory).performClick();
        ListView lst = disp.findViewById(R.id.lvHistory);
        // The history list fills asynchronously, so this waits for at least one entry.
        TestLogin.await(() -> lst.getAdapter() != null && lst.getAdapter().getCount() > 0);
        int position = 0;
        while (!((AdpHistory) lst.getAdapter()).getItemOs(position).getCorridaId().equals(id)) position++;
        // The listener is called directly with a null view; only the position is used to pick the
        // entry.
        lst.getOnItemLongClickListener().onItemLongClick(lst, null, position, 0);
        // Item 0 of the entry's menu is the rate action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private static String dialogText() {
        // Reads the text of the app's custom dialog layout from the most recent dialog shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgText)).getText().toString();
    }

    @Test
    public void rateFromHistoryMenu() throws Exception {
        // The ride is finished on the server with fare "25,50" before following, so that rating it
        // is accepted.
        server.dispatch.finish(Integer.parseInt(id), "ZR", "25,50");
        rateFromHistory();

        ActRating act = opened(ActRating.class).get();
        ((RatingBar) act.findViewById(R.id.rtbRating)).setRating(4);
        ((EditText) act.findViewById(R.id.txtRemark)).setText("Motorista educado");
        act.findViewById(R.id.btnRate).performClick();
        // The rating is sent in the background, so the test waits for the screen to finish before
        // reading the result code and the stored "rating" and "obs".
        TestLogin.await(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        JSONObject ride = server.dispatch.ride(id);
        assertEquals(4, ride.getInt("rating"));
        assertEquals("Motorista educado", ride.getString("obs"));
    }

    @Test
    public void refusedRatingStaysWithTheMessage() {
        // Here the ride was never finished, so the server refuses the rating.
        rateFromHistory();

        ActRating act = opened(ActRating.class).get();
        act.findViewById(R.id.btnRate).performClick();
        // The refusal text appears in the dialog, the dialog then closes by itself, and the rating
        // screen stays open.
        TestLogin.await(() -> dialogText().equals("A corrida ainda não terminou."));
        TestLogin.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(act.isFinishing());
    }

    @Test
    public void chatSendsAndShowsDriverMessagesAndBadge() throws Exception {
        // The ride is accepted on the server with one driver position before ActDispatch follows
        // it.
        server.dispatch.accept(Integer.parseInt(id), "101", null, null, null, "5", new double[][]{{-23.5610, -46.6560}});
        follow();
        disp.findViewById(R.id.btnMessage).performClick();
        ActivityController<ActMessage> chat = opened(ActMessage.class);
        ActMessage act = chat.get();
        ListView lst = act.findViewById(R.id.lstMessage);
        ((EditText) act.findViewById(R.id.txtMessage)).setText("Estou na portaria");
        act.findViewById(R.id.btnSend).performClick();
        // The message sent shows up as the list's only row, with the sent label visible.
        TestLogin.await(() -> lst.getCount() == 1);
        assertEquals(View.VISIBLE, lst.getAdapter().getView(0, null, lst).findViewById(R.id.lblMessageSent).getVisibility());
        // The server stores the app's message with origin 1.
        assertEquals(1, server.dispatch.ride(id).getJSONArray("messages").getJSONObject(0).getInt("origin"));

        server.dispatch.driverMessage(Integer.parseInt(id), "Chego em 2 minutos");
        // The driver's message reaches the chat only after a poll.
        poll();
        TestLogin.await(() -> lst.getCount() == 2);
        TextView received = lst.getAdapter().getView(1, null, lst).findViewById(R.id.lblMessageReceived);
        assertEquals("Chego em 2 minutos", received.getText().toString());

        // With the chat destroyed, the next driver message must instead raise the unread badge on
        // ActDispatch.
        chat.pause().stop().destroy();
        server.dispatch.driverMessage(Integer.parseInt(id), "Cheguei");
        poll();
        TextView badge = disp.findViewById(R.id.lblCountMessageNotRead);
        TestLogin.await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // Broadcasts are counted over the whole test: two driver messages give exactly one
        // ALERT_DISPATCH, the one that arrived after the chat closed.
        long alerts = shadowOf(app).getBroadcastIntents().stream().filter(i -> "ALERT_DISPATCH".equals(i.getAction())).count();
        assertEquals("alert only while the chat is closed", 1, alerts);
    }

    @Test
    public void paymentPaidClosesTheRideAndUnpaidLeavesIt() throws Exception {
        // The ride is finished with status "ZP" and fare "32,40". After a poll, ActDispatch shows
        // the confirm-payment button.
        server.dispatch.finish(Integer.parseInt(id), "ZP", "32,40");
        follow();
        View pay = disp.findViewById(R.id.btnConfirmPayment);
        TestLogin.await(() -> pay.getVisibility() == View.VISIBLE);
        pay.performClick();
        ActPayment act = opened(ActPayment.class).get();
        assertTrue(((TextView) act.findViewById(R.id.lblFare)).getText().toString().contains("32,40"));

        // An unpaid result shows the info label and leaves the ride's status at "ZP".
        PayPalService.setPaid(false);
        act.findViewById(R.id.btnPay).performClick();
        TextView info = act.findViewById(R.id.lblPaymentInfo);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("ZP", server.dispatch.ride(id).getString("flgStatus"));

        // When paid, the screen finishes with RESULT_OK, the status becomes "Z" and the fare is
        // stored under "payment".
        PayPalService.setPaid(true);
        act.findViewById(R.id.btnPay).performClick();
        TestLogin.await(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        JSONObject ride = server.dispatch.ride(id);
        assertEquals("Z", ride.getString("flgStatus"));
        assertEquals("32,40", ride.getJSONObject("payment").getString("value"));
    }
}
