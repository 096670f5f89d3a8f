/*
 * Drives ActDispatch under Robolectric through a ride's life (waiting, scheduled, accepted,
 * moving, boarded, finished, cancelled, timed out and removed) by changing the ride on
 * StubServer's dispatch handler and then forcing a SerDispatch poll. setUp logs in and posts a
 * ride. follow binds a real SerDispatch and opens the activity on a ride. started consumes the
 * activity's startService request and delivers onStartCommand by hand, and poll delivers further
 * starts. The fields server, ser, ctl, disp and starts are shared by the helpers, so follow, or
 * the same binding steps, must run before any view helper. tearDown destroys the service and stops
 * the login pollers so no polling leaks into the next test.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.adapter.AdpHistory;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAddress;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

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

/** ActDispatch following a ride through SerDispatch, its history and its actions, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActDispatchTest {

    /**
     * Used for binding the service and for reading and clearing the services the app asked to
     * start or stop.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SerDispatch ser;
    private ActivityController<ActDispatch> ctl;
    private ActDispatch disp;
    /**
     * The ride posted in setUp; every test follows it or uses it as the ride left in the history.
     */
    private String id;
    /**
     * startId counter: each poll increments it, so onStartCommand sees ids 1, 2, 3 and so on
     * within a test.
     */
    private int starts;

    @Before
    public void setUp() throws Exception {
        server = StubServer.ensureStarted();
        // Set before any post; tests post up to three rides each, and rides from earlier tests
        // stay on the server.
        server.dispatch.setRideLimit(99);
        // Logs in through a throwaway activity; post needs this first, since it reads the token
        // salt from App's crypto.
        TestLogin.login(Robolectric.buildActivity(Activity.class).setup().get());
        // A null date posts a ride for now rather than a scheduled one.
        id = post(null);
    }

    @After
    public void tearDown() {
        if (ser != null) ser.onDestroy();
        TestLogin.stopPollers();
    }

    /**
     * Builds the getTaxiPost body and calls the handler directly, returning its "value" as the new
     * ride id; with datePrev null, JSONObject.put drops the sDatePrev key.
     */
    private String post(String datePrev) throws Exception {
        JSONObject b = new JSONObject().put("sToken", App.getAppStatus().getCrypto().getTokenSalt()).put("sPayment", "12")
                .put("sAddress", "Avenida Paulista").put("sAddress_Number", "1000").put("sNeighborhood", "Bela Vista")
                .put("sLat", "-23,561414").put("sLng", "-46.655881").put("sDatePrev", datePrev);
        // Holds the server's monitor around the direct call, the same lock onlyRides takes.
        synchronized (server) {
            return server.dispatch.handle("getTaxiPost", b).getString("value");
        }
    }

    /** ActDispatch opened on the ride, bound to a real SerDispatch (Robolectric binds none by itself). */
    private void follow(String corridaId) {
        // Only created, not started: the start is delivered later through started and poll.
        ser = Robolectric.buildService(SerDispatch.class).create().get();
        // Must come before the activity's setup, so that the bindService call made during its
        // lifecycle connects to this same ser instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class), ser.onBind(null));
        ctl = Robolectric.buildActivity(ActDispatch.class, new Intent(app, ActDispatch.class).putExtra("corridaId", corridaId)
                .putExtra("latitude", -23.5614).putExtra("longitude", -46.6558)).setup();
        disp = ctl.get();
        started();
    }

    /** Android's answer to the app's startService(SerDispatch): its onStartCommand (the list of starts is then emptied). */
    private void started() {
        // getNextStartedService pops the oldest start, so this checks that the activity asked for
        // SerDispatch; clearing the rest leaves the next started call to see only new requests.
        assertEquals(SerDispatch.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        poll();
    }

    /** A new start polls at once, instead of after SerDispatch's 5-10 s pause. */
    private void poll() {
        // A null intent is passed; only the growing startId changes between calls.
        ser.onStartCommand(null, 0, ++starts);
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due, including the
     * app's delayed tasks and animations.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int view) {
        return ((TextView) disp.findViewById(view)).getText().toString();
    }

    /**
     * isShown is false if the view or any ancestor is hidden, so a view inside a closed layout
     * counts as not shown.
     */
    private boolean shown(int view) {
        return disp.findViewById(view).isShown();
    }

    private static TextView dialogText() {
        // Takes the latest dialog whatever opened it; the app's dialogs put their message in
        // txtDlgText.
        return ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgText);
    }

    /** Answers the dialog showing text with button btnDlg1 or btnDlg2. */
    private static void answer(String text, int button) {
        // Checking the text first means a button is never clicked on some other dialog.
        assertEquals(text, dialogText().getText().toString());
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The controller's progress dialog ends with text, closes after its 3 s and reports. */
    private static void closes(String text) {
        // Waits for the final text, then idles 3000 ms so the dialog's timed close fires and the
        // controller reports back.
        TestLogin.await(() -> dialogText().getText().toString().equals(text));
        idle(3000);
    }

    private Marker marker(int title) {
        // Markers are matched by their title resource; null means no marker carries that title,
        // which the boarding step relies on.
        SupportMapFragment map = (SupportMapFragment) disp.getSupportFragmentManager().findFragmentById(R.id.map);
        for (Marker m : map.getMap().getMarkers())
            if (m.getTitle().equals(disp.getString(title))) return m;
        return null;
    }

    /** Within about 10 m. */
    private static void at(Marker m, double lat, double lng) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(lat, m.getPosition().latitude, 1e-4);
        assertEquals(lng, m.getPosition().longitude, 1e-4);
    }

    /** Recreated as Android does it: the saved state goes through a Parcel. */
    private void recreate() {
        Bundle saved = new Bundle();
        // The old instance runs its full teardown, just as when Android destroys it.
        ctl.pause().saveInstanceState(saved).stop().destroy();
        Parcel p = Parcel.obtain();
        // Writing to a Parcel and reading back copies every saved value through real parceling, so
        // a value that only survives inside an in-memory Bundle would break here.
        saved.writeToParcel(p, 0);
        // Rewinds before reading, otherwise readBundle starts past the written data.
        p.setDataPosition(0);
        // The activity's class loader lets app classes stored in the bundle be resolved.
        Bundle back = p.readBundle(ActDispatch.class.getClassLoader());
        p.recycle();
        // Reuses the old intent, so the corridaId and position extras carry over.
        ctl = Robolectric.buildActivity(ActDispatch.class, disp.getIntent()).setup(back);
        disp = ctl.get();
        // The new instance asks for SerDispatch again, so its start is consumed and polled.
        started();
    }

    @Test
    public void followsTheRideFromWaitingToTheEnd() throws Exception {
        // A client time of 1 lets the first countdown run out within await's limit, showing the
        // "still looking" text.
        App.getAppStatus().getCli().setTimeViatura(1);
        follow(id);
        // Waiting: the countdown runs from the client's time, then starts again with "still looking".
        TestLogin.await(() -> text(R.id.txtInfoDispatch).equals(disp.getString(R.string.msg_dispatch_8)));
        assertTrue(shown(R.id.txtTimer) && shown(R.id.btnCancel));
        // INVISIBLE rather than GONE: the button keeps its place in the layout while waiting.
        assertEquals(View.INVISIBLE, disp.findViewById(R.id.btnTripulado).getVisibility());

        // Accepted: driver, plate and estimate in the open details, the taxi on the map, the driver's message counted.
        server.dispatch.accept(Integer.parseInt(id), "101", null, null, null, "7 min", new double[][]{{-23.5650, -46.6600}});
        server.dispatch.driverMessage(Integer.parseInt(id), "Estou a caminho");
        // Polls at once, so the accepted state appears without SerDispatch's pause.
        poll();
        TestLogin.await(() -> shown(R.id.lytDetails));
        assertEquals("João da Silva", text(R.id.txtCooperado));
        assertEquals("ABC1D23", text(R.id.txtPlaca));
        assertEquals("7 min", text(R.id.txtPrevision));
        assertEquals("Avenida Paulista, 1000 - Bela Vista", text(R.id.txtOrigin));
        assertTrue(shown(R.id.btnTripulado) && shown(R.id.lytMaps));
        at(marker(R.string.lbl_you), -23.561414, -46.655881);
        // Kept so that the move below can be detected by a new Marker instance.
        Marker taxi = marker(R.string.lbl_cabe);
        at(taxi, -23.5650, -46.6600);
        TestLogin.await(() -> shown(R.id.lblCountMessageNotRead));
        assertEquals("1", text(R.id.lblCountMessageNotRead));
        // The driver's photo is downloaded once and stored on the ride.
        TestLogin.await(() -> new CtrDispatch(disp.getApplicationContext()).getRide(id).getPhoto() != null);

        // The details close and open again; back first only closes them.
        disp.findViewById(R.id.imgDetails).performClick();
        assertFalse(shown(R.id.lytDetails));
        disp.findViewById(R.id.imgDetails).performClick();
        assertTrue(shown(R.id.lytDetails));
        // The first back press only closes the details and must not finish the activity.
        disp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(R.id.lytDetails) || disp.isFinishing());

        // The taxi moves: its marker glides to the new point.
        server.dispatch.move(Integer.parseInt(id), -23.5630, -46.6570);
        poll();
        // Compares by identity: the taxi marker is replaced by a new object once the move is seen.
        TestLogin.await(() -> marker(R.string.lbl_cabe) != taxi);
        // 6000 ms of looper time lets the glide animation reach its end point.
        idle(6000);
        at(marker(R.string.lbl_cabe), -23.5630, -46.6570);

        // Recreated mid-ride: the driver and the boarding button must come back from the saved
        // state and the next poll.
        recreate();
        TestLogin.await(() -> text(R.id.txtCooperado).equals("João da Silva") && shown(R.id.btnTripulado));

        // Boards the ride; the taxi marker and the cancel button disappear.
        server.dispatch.board(Integer.parseInt(id));
        poll();
        TestLogin.await(() -> text(R.id.txtStatus).equals(disp.getString(R.string.lbl_tripulado)));
        assertTrue(shown(R.id.txtStatus) && shown(R.id.imgDetails));
        assertFalse(shown(R.id.lytDetails) || shown(R.id.btnCancel));
        assertNull(marker(R.string.lbl_cabe));
        // The menu button is gone: the chat balloon keeps to the right, clear of the back arrow.
        assertTrue(disp.findViewById(R.id.lytMessage).getLeft() >= disp.findViewById(R.id.imgBack).getRight());

        // Ends the ride; SerDispatch then stops itself and the menu button appears.
        server.dispatch.finish(Integer.parseInt(id), "Z", "25,00");
        poll();
        TestLogin.await(() -> text(R.id.txtStatus).equals(disp.getString(R.string.lbl_terminate)));
        assertTrue(shown(R.id.lytBtnMenu));
        // Lets a layout pass run, so the positions reflect the menu button that was just shown.
        idle(100);
        assertTrue(disp.findViewById(R.id.lytMessage).getRight() <= disp.findViewById(R.id.lytBtnMenu).getLeft());
        assertTrue("polling ends with the ride", shadowOf(ser).isStoppedBySelf());
    }

    @Test
    public void scheduledRideCancelledByTheCompanyThenBothRidesRemoved() throws Exception {
        // Two hours ahead (7200000 ms), formatted with Locale.US so the digits in the date stay
        // ASCII.
        String later = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 7200000));
        String scheduled = post(later);
        // Leaves just these two rides, so that removing the scheduled one leaves exactly id to
        // follow and the history holds one row.
        onlyRides(id, scheduled);
        follow(scheduled);
        TestLogin.await(() -> text(R.id.txtInfoDispatch).equals(disp.getString(R.string.msg_dispatch_7)));
        assertTrue(shown(R.id.ivScheduled) && shown(R.id.btnCancel));
        // A scheduled ride shows its mark and the cancel button, but no countdown.
        assertFalse(shown(R.id.txtTimer));

        // Cancelled from the server side with reason "Q"; the app only learns of it at the next
        // poll.
        server.dispatch.cancel(Integer.parseInt(scheduled), "Q");
        poll();
        TestLogin.await(() -> text(R.id.txtStatus).equals(disp.getString(R.string.lbl_cancelled)));
        assertTrue(shown(R.id.txtStatus) && shown(R.id.lytBtnMenu));
        assertFalse(shown(R.id.btnCancel));
        assertTrue(shadowOf(ser).isStoppedBySelf());

        // "Remover" in the menu button's menu: the first ride left is followed.
        disp.findViewById(R.id.btnMenu).performClick();
        // The second item is "Remover"; after removal the activity starts SerDispatch for the
        // remaining ride.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        started();
        TestLogin.await(() -> text(R.id.txtInfoDispatch).equals(disp.getString(R.string.msg_dispatch_2)));
        closes("Corrida removida.");
        // The server marks the ride removed rather than deleting it, so it can still be read here.
        assertTrue(server.dispatch.ride(scheduled).getBoolean("removed"));

        // The last ride removed from the history: none is left, on the server or on the list.
        server.dispatch.cancel(Integer.parseInt(id), "Q");
        poll();
        TestLogin.await(() -> text(R.id.txtStatus).equals(disp.getString(R.string.lbl_cancelled)));
        disp.findViewById(R.id.btnHistory).performClick();
        ListView lst = disp.findViewById(R.id.lvHistory);
        // Only id is left, so it must be the single row, at position 0.
        TestLogin.await(() -> row(lst, id) == 0 && lst.getCount() == 1);
        longPress(lst, 0);
        // Second item of the long-press menu: remove.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        closes("Corrida removida.");
        TestLogin.await(() -> lst.getCount() == 0);
        assertTrue(server.dispatch.ride(id).getBoolean("removed"));
        // The local copy is dropped as well, so CtrDispatch no longer finds the ride.
        assertNull(new CtrDispatch(app).getRide(id));
    }

    /** The user's other rides, left by earlier tests, are closed and removed on the server. */
    private void onlyRides(String... kept) throws Exception {
        // Only the token is needed to ask for the user's rides.
        JSONObject token = new JSONObject().put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
        synchronized (server) {
            // "serie" is a comma-separated list of ride ids; an empty list splits into one empty
            // string, hence the isEmpty check.
            for (String other : server.dispatch.handle("getLastCorrida", token).getJSONObject("value").getString("serie").split(","))
                if (!other.isEmpty() && !Arrays.asList(kept).contains(other)) {
                    // Each other ride is cancelled before setRemoveDispatch is sent for it.
                    server.dispatch.cancel(Integer.parseInt(other), "Q");
                    server.dispatch.handle("setRemoveDispatch", new JSONObject().put("sCorridaID", other));
                }
        }
    }

    @Test
    public void callsTheDriverAndTheCompanyAndConfirmsBoarding() throws Exception {
        // Accepted before the activity opens, so the very first poll already shows the details.
        server.dispatch.accept(Integer.parseInt(id), "101", null, null, null, "5 min", new double[][]{{-23.5650, -46.6600}});
        follow(id);
        TestLogin.await(() -> shown(R.id.lytDetails));

        disp.findViewById(R.id.txtCooperadoPhone).performClick();
        // btnDlg1 confirms; the activity then starts an ACTION_CALL intent with the driver's
        // number.
        answer(disp.getString(R.string.msg_dispatch_6), R.id.btnDlg1);
        Intent call = shadowOf(disp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:11988887777", call.getDataString());
        disp.findViewById(R.id.txtCoopPhone).performClick();
        answer(disp.getString(R.string.msg_dispatch_3), R.id.btnDlg1);
        assertEquals("tel:1133334444", shadowOf(disp).getNextStartedActivity().getDataString());

        // Confirming boarding from the app sends the status change to the server itself, unlike
        // server.dispatch.board.
        disp.findViewById(R.id.btnTripulado).performClick();
        closes(disp.getString(R.string.lbl_you_tripulou));
        assertEquals("P", server.dispatch.ride(id).getString("flgStatus"));
        // The activity restarts SerDispatch after confirming, and the next poll shows the boarded
        // status.
        started();
        TestLogin.await(() -> text(R.id.txtStatus).equals(disp.getString(R.string.lbl_tripulado)));
    }

    @Test
    public void timedOutRideIsRenewedThenCancelledFromTheScreen() throws Exception {
        follow(id);
        TestLogin.await(() -> text(R.id.txtInfoDispatch).equals(disp.getString(R.string.msg_dispatch_2)));
        // Times the ride out on the server; the next poll opens the renewal dialog.
        server.dispatch.timeout(Integer.parseInt(id));
        poll();
        TestLogin.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // btnDlg1 renews the ride: the server status is cleared and SerDispatch is asked to start
        // again.
        answer(disp.getString(R.string.msg_dispatch_4), R.id.btnDlg1);
        // Renewal reaches the server asynchronously, so the test waits for the start request
        // before reading the status.
        TestLogin.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("", server.dispatch.ride(id).getString("flgStatus"));
        started();
        TestLogin.await(() -> text(R.id.txtInfoDispatch).equals(disp.getString(R.string.msg_dispatch_2)));

        // Cancelling from the screen asks for confirmation, then shows a progress dialog that
        // closes itself.
        disp.findViewById(R.id.btnCancel).performClick();
        answer(disp.getString(R.string.msg_dispatch_5), R.id.btnDlg1);
        closes(disp.getString(R.string.lbl_ride_canceled));
        assertEquals("C", server.dispatch.ride(id).getString("flgStatus"));
        assertNull("the local ride is dropped", new CtrDispatch(app).getRide(id));
        assertTrue(disp.isFinishing());
        // The countdown stops with the screen.
        idle(10);
        // Text read after the activity finishes; 1.5 s of real time plus looper idling must leave
        // it unchanged.
        String left = text(R.id.txtTimer);
        Thread.sleep(1500);
        idle(10);
        assertEquals(left, text(R.id.txtTimer));
        assertEquals(Activity.RESULT_OK, shadowOf(disp).getResultCode());
        // Finishing the screen also stops the polling service.
        assertEquals(SerDispatch.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void openedWithoutExtrasFollowsTheLastRideThroughRecreation() throws Exception {
        ser = Robolectric.buildService(SerDispatch.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class), ser.onBind(null));
        // No extras at all: the activity has to pick the user's last ride, which is the one posted
        // in setUp.
        ctl = Robolectric.buildActivity(ActDispatch.class, new Intent(app, ActDispatch.class)).setup();
        disp = ctl.get();
        started();
        recreate();
        String os = server.dispatch.ride(id).getString("os");
        TestLogin.await(() -> text(R.id.txtOs).equals(os));
    }

    @Test
    public void historyFollowsRemovesAndReusesAnAddress() throws Exception {
        // Two more rides, both finished, so both show in the history.
        String gone = post(null), done = post(null);
        server.dispatch.finish(Integer.parseInt(gone), "Z", "");
        server.dispatch.finish(Integer.parseInt(done), "Z", "");
        follow(id);
        disp.findViewById(R.id.btnHistory).performClick();
        ListView lst = disp.findViewById(R.id.lvHistory);
        assertTrue(shown(R.id.lvHistory));
        TestLogin.await(() -> row(lst, done) >= 0 && row(lst, gone) >= 0);

        // A tap follows the ride.
        lst.performItemClick(null, row(lst, gone), 0);
        // Tapping a row makes the activity follow that ride and start SerDispatch for it.
        started();
        String os = server.dispatch.ride(gone).getString("os");
        TestLogin.await(() -> text(R.id.txtOs).equals(os) && text(R.id.txtStatus).equals(disp.getString(R.string.lbl_terminate)));

        // Long-press menu (menu_History): remove, then follow.
        disp.findViewById(R.id.btnHistory).performClick();
        longPress(lst, row(lst, gone));
        // No service start may come from a long press, and the list stays open.
        assertNull("a long press opens the menu only", shadowOf(app).peekNextStartedService());
        assertTrue(shown(R.id.lvHistory));
        // Item 1 removes the ride; its row disappears once the list reloads.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        closes("Corrida removida.");
        TestLogin.await(() -> row(lst, gone) < 0);
        assertTrue(server.dispatch.ride(gone).getBoolean("removed"));
        longPress(lst, row(lst, done));
        // Item 2 of the long-press menu follows the ride instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        started();
        String osDone = server.dispatch.ride(done).getString("os");
        TestLogin.await(() -> text(R.id.txtOs).equals(osDone) && shown(R.id.lytBtnMenu));

        // The menu button's menu (menu_History_2): ask again at the same address, handed back to the caller.
        disp.findViewById(R.id.btnMenu).performClick();
        // Item 2 of this menu finishes with RESULT_OK and the ride's address as the "address"
        // extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(disp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(disp).getResultCode());
        ClsAddress address = (ClsAddress) shadowOf(disp).getResultIntent().getSerializableExtra("address");
        assertEquals("Avenida Paulista", address.getAddress());
        assertEquals("1000", address.getNumber());
        assertEquals(-23.561414, address.getLat(), 1e-9);
    }

    /** A finger held on the row past the long-press time, then lifted. */
    private static void longPress(ListView lst, int position) {
        // Lets the list lay out its rows before their bounds are read.
        idle(100);
        // Child views are indexed from the first visible row, not from the adapter position.
        View row = lst.getChildAt(position - lst.getFirstVisiblePosition());
        // Touches 10 px inside the row's left edge, halfway down its height.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lst.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds past the system long-press timeout, with 200 ms to spare, so the long click fires
        // before the finger lifts.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        // The up event keeps the down time t, so both events form one gesture.
        lst.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * Returns the adapter position of the ride, or -1 when it is absent or no adapter is set yet.
     */
    private static int row(ListView lst, String corridaId) {
        AdpHistory adp = (AdpHistory) lst.getAdapter();
        for (int i = 0; adp != null && i < adp.getCount(); i++)
            if (adp.getItemOs(i).getCorridaId().equals(corridaId)) return i;
        return -1;
    }
}
