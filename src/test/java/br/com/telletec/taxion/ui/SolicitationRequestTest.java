/*
 * Drives ActSolicitation, the ride request form, against StubServer. It covers the immediate
 * request handed to ActDispatch, a scheduled request, the refusals, a busy server retried until
 * cancelled, the payment-form menu with each form's fields, and recreation mid-input and
 * mid-request. setUp and tearDown set the server's config, ride limit and busy count, so later
 * tests start from "F4003", 2 and 0. confirm() presses confirm and accepts the send question when
 * that is what was asked; any other text is a validation message. rideOpened() waits for
 * ActDispatch to be started and reads the ride back from the server by the id passed.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsFormaPGTO;

import java.text.SimpleDateFormat;
import java.time.Duration;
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

/** ActSolicitation sends the request and handles each answer; payment forms; recreation. */
@RunWith(RobolectricTestRunner.class)
public class SolicitationRequestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        server.setConfig("92042"); // payment forms: dinheiro, e-ticket, voucher, e-voucher, PayPal
        server.dispatch.setRideLimit(99);
        new CtrConfig(app).savePreferences("demoSolicitation", "1");
    }

    @After
    public void tearDown() {
        server.setConfig("F4003");
        server.dispatch.setRideLimit(2);
        server.dispatch.setBusy(0);
    }

    /** The form as ActMain opens it, after logging in when asked. */
    private ActivityController<ActSolicitation> open(boolean login) {
        // Without a login the request goes out with no valid session, which gives the
        // expired-session case.
        if (login) TestLogin.login(Robolectric.buildActivity(Activity.class).setup().get());
        ClsAddress address = new ClsAddress();
        address.setAddress("Avenida Paulista");
        address.setNumber("1000");
        address.setNeighborhood("Bela Vista");
        address.setCity("São Paulo");
        address.setLat(-23.561414);
        address.setLng(-46.655881);
        return Robolectric.buildActivity(ActSolicitation.class, new Intent(app, ActSolicitation.class)
                .putExtra("typeScreen", ActSolicitation.TypeScreen.FULL).putExtra("obj", address)
                .putExtra("passenger", "Ana").putExtra("cellphone", "11999990000")).setup();
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgText)).getText().toString();
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock and runs the delayed posts that fall due, such
        // as the timers that change or close the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String confirm(Activity sol) {
        sol.findViewById(R.id.btnConfirm).performClick();
        String asked = dialogText();
        // Only msg_solicitation_1 is the send question. Other texts are returned unanswered so the
        // test can compare them.
        if (asked.equals(sol.getString(R.string.msg_solicitation_1)))
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg1).performClick();
        return asked;
    }

    /** The ride ActSolicitation handed to ActDispatch, as the server keeps it. */
    private JSONObject rideOpened(Activity sol) throws Exception {
        // The request runs off the main thread, so this waits until the start of ActDispatch is
        // recorded.
        TestLogin.await(() -> shadowOf(sol).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(sol).getNextStartedActivityForResult().intent;
        assertEquals(ActDispatch.class.getName(), next.getComponent().getClassName());
        // As it hands the ride over, the form finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(sol).getResultCode());
        assertTrue(sol.isFinishing());
        return server.dispatch.ride(next.getStringExtra("corridaId"));
    }

    private static void pick(Activity sol, String form) {
        sol.findViewById(R.id.txtFormaPGTO).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by the form's display text. The label check afterwards proves the
        // click picked that form.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            if (((ClsFormaPGTO) menu.getListView().getAdapter().getItem(i)).getFormaPgto().toString().equals(form))
                shadowOf(menu).clickOnItem(i);
        assertEquals(form, ((TextView) sol.findViewById(R.id.txtFormaPGTO)).getText().toString());
    }

    private static int shown(Activity sol, int id) {
        return sol.findViewById(id).getVisibility();
    }

    private static String when(long fromNowMs) {
        // Same pattern the schedule field shows, e.g. "28/02/2031 07:05".
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + fromNowMs));
    }

    /** The refused request is shown in the sending dialog, which closes, and the form stays open. */
    private void refused(Activity sol, String text, long shownMs) {
        // A refusal only comes after the send question has been accepted.
        assertEquals(sol.getString(R.string.msg_solicitation_1), confirm(sol));
        TestLogin.await(() -> dialogText().startsWith(text));
        // shownMs is how long the refusal dialog stays open: 3000 for an expired session, 5000 for
        // the ride limit and 4000 for a past date.
        idle(shownMs);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(sol.isFinishing());
        assertNull(shadowOf(sol).peekNextStartedActivityForResult());
    }

    @Test
    public void immediateRequestOpensActDispatchWithTheRideId() throws Exception {
        ActSolicitation sol = open(true).get();
        confirm(sol);
        JSONObject ride = rideOpened(sol);
        assertEquals("11999990000", ride.getString("cellphone"));
        // No form was picked, so the ride is stored with "D". The latitude is stored with a
        // decimal comma even though the address holds -23.561414.
        assertEquals("D", ride.getString("formaPGTO"));
        assertEquals("-23,561414", ride.getString("lat"));
    }

    @Test
    public void scheduledRequestShowsTheNoticeAndCloses() {
        ActSolicitation sol = open(true).get();
        ((EditText) sol.findViewById(R.id.txtScheduled)).setText(when(7200000));
        confirm(sol);
        TestLogin.await(() -> dialogText().startsWith("Corrida agendada"));
        // After 5 s the dialog text changes to msg_solicitation_5. Its second button closes the
        // form with RESULT_OK, and ActDispatch is never opened.
        idle(5000);
        assertEquals(sol.getString(R.string.msg_solicitation_5), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2).performClick();
        assertTrue(sol.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sol).getResultCode());
        assertNull(shadowOf(sol).peekNextStartedActivityForResult());
    }

    @Test
    public void expiredSessionLimitAndPastDateAreShownAndTheFormStays() {
        refused(open(false).get(), "Sessão expirada", 3000);

        // A limit of 0 means the rides already open on this login exceed it.
        server.dispatch.setRideLimit(0);
        ActSolicitation sol = open(true).get();
        refused(sol, "Você já tem", 5000);

        server.dispatch.setRideLimit(99);
        ((EditText) sol.findViewById(R.id.txtScheduled)).setText(when(-86400000));
        refused(sol, "A data agendada já passou", 4000);
    }

    @Test
    public void busyServerIsRetriedUntilTheUserCancels() {
        ActSolicitation sol = open(true).get();
        // The server keeps answering busy, so the request is retried and the dialog offers a
        // cancel button.
        server.dispatch.setBusy(99);
        confirm(sol);
        TestLogin.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2).getVisibility() == View.VISIBLE);
        assertEquals(sol.getString(R.string.lbl_cancel), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.dispatch.setBusy(0); // the try already planned now gets the ride, but the user has cancelled
        idle(1500); // CtrDispatch's retry pause: the planned try is sent
        // Watches five real seconds to prove that the answer arriving after the cancel never opens
        // ActDispatch.
        long end = System.currentTimeMillis() + 5000;
        TestLogin.await(() -> System.currentTimeMillis() > end || shadowOf(sol).peekNextStartedActivityForResult() != null);
        assertFalse(sol.isFinishing());
        assertNull(shadowOf(sol).peekNextStartedActivityForResult());
    }

    @Test
    public void paymentMenuShowsEachFormsFieldsAndPayPalAsksToSignUp() {
        ActSolicitation sol = open(true).get();
        // E-Ticket shows its number and password fields and hides the company code.
        pick(sol, "E-Ticket");
        assertEquals(View.VISIBLE, shown(sol, R.id.lytETicket));
        assertEquals(View.VISIBLE, shown(sol, R.id.lytPasswordETicket));
        assertEquals(View.GONE, shown(sol, R.id.lytCode));
        pick(sol, "Voucher");
        assertEquals(View.GONE, shown(sol, R.id.lytETicket));
        assertEquals(View.VISIBLE, shown(sol, R.id.lytCode));
        assertEquals(View.GONE, shown(sol, R.id.lytEVoucher));
        // A voucher without a company code is refused with msg_solicitation_10 before anything is
        // sent.
        assertEquals(sol.getString(R.string.msg_solicitation_10), confirm(sol));

        pick(sol, "PayPal");
        assertEquals(View.GONE, shown(sol, R.id.lytCode));
        // Picking PayPal asks the user to sign up. Accepting opens the PayPal site with
        // ACTION_VIEW and closes the dialog.
        assertEquals(sol.getString(R.string.msg_register_paypal), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg1).performClick();
        Intent web = shadowOf(sol).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("www.paypal.com", web.getData().getHost());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Company code typed: its name is looked up and shown. */
    private static void typeCode(Activity sol, String code) {
        EditText txt = sol.findViewById(R.id.txtCode);
        txt.setText(code);
        // The DONE action triggers the company lookup, as the keyboard's done key would.
        txt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestLogin.await(() -> ((TextView) sol.findViewById(R.id.lblCodeName)).getText().length() > 0);
        assertEquals(View.VISIBLE, shown(sol, R.id.lytCodeName));
        // The progress bar is hidden once the name has arrived.
        assertEquals(View.GONE, shown(sol, R.id.pbProgress));
    }

    @Test
    public void eVoucherNeedsCodeNumberAndPasswordAndIsSent() throws Exception {
        ActSolicitation sol = open(true).get();
        pick(sol, "E-Voucher");
        assertEquals(View.VISIBLE, shown(sol, R.id.lytPasswordEVoucher));
        // The e-voucher checks run in order: code, then number (msg_solicitation_11), then
        // password (msg_solicitation_12).
        assertEquals(sol.getString(R.string.msg_solicitation_10), confirm(sol));
        typeCode(sol, "1010");
        assertEquals("Transportes Paulista Ltda", ((TextView) sol.findViewById(R.id.lblCodeName)).getText().toString());
        assertEquals(sol.getString(R.string.msg_solicitation_11), confirm(sol));
        ((EditText) sol.findViewById(R.id.txtEVoucher)).setText("12.345-6");
        assertEquals(sol.getString(R.string.msg_solicitation_12), confirm(sol));
        ((EditText) sol.findViewById(R.id.txtPasswordEVoucher)).setText("4321");
        confirm(sol);
        JSONObject ride = rideOpened(sol);
        assertEquals("R", ride.getString("formaPGTO"));
        // The number typed as "12.345-6" is sent as "123456", without its punctuation.
        assertEquals("123456", ride.getString("voucher"));
        assertEquals("1010", ride.getString("code"));
    }

    @Test
    public void recreationKeepsTheFormAndTheRequestInFlight() throws Exception {
        TestLogin.login(Robolectric.buildActivity(Activity.class).setup().get());
        // Makes choosing a payment form mandatory for this client before the form opens.
        App.getAppStatus().getCli().setObrigarFormaPGTO(true);
        ActivityController<ActSolicitation> ctl = open(false);
        // Advancing shows the passenger section, which must come back after recreation.
        ctl.get().findViewById(R.id.txtAdvance).performClick();
        // No payment chosen yet (it is mandatory): the rest still comes back.
        ctl.recreate();
        assertEquals(View.VISIBLE, shown(ctl.get(), R.id.lytPassenger));
        assertEquals("", ((TextView) ctl.get().findViewById(R.id.txtFormaPGTO)).getText().toString());
        pick(ctl.get(), "E-Voucher");
        typeCode(ctl.get(), "2020");
        ((EditText) ctl.get().findViewById(R.id.txtEVoucher)).setText("55");
        ((EditText) ctl.get().findViewById(R.id.txtPasswordEVoucher)).setText("1234");
        String name = ((TextView) ctl.get().findViewById(R.id.lblCodeName)).getText().toString();
        // The second recreation keeps the chosen form, its fields, the looked-up name and the
        // typed code and number.
        ctl.recreate();
        ActSolicitation sol = ctl.get();
        assertEquals("E-Voucher", ((TextView) sol.findViewById(R.id.txtFormaPGTO)).getText().toString());
        assertEquals(View.VISIBLE, shown(sol, R.id.lytEVoucher));
        assertEquals(View.VISIBLE, shown(sol, R.id.lytCodeName));
        assertEquals(name, ((TextView) sol.findViewById(R.id.lblCodeName)).getText().toString());
        assertEquals("2020", ((EditText) sol.findViewById(R.id.txtCode)).getText().toString());
        assertEquals("55", ((EditText) sol.findViewById(R.id.txtEVoucher)).getText().toString());

        server.dispatch.setBusy(99); // the request waits, retried, with the cancel button shown
        confirm(sol);
        TestLogin.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2).getVisibility() == View.VISIBLE);
        // Recreating while the request is pending re-shows the sending dialog with its cancel
        // button. The answer still reaches the recreated activity, which opens ActDispatch.
        ctl.recreate();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(sol.getString(R.string.lbl_sending), dialogText());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2).getVisibility());
        server.dispatch.setBusy(0);
        assertEquals("2020", rideOpened(ctl.get()).getString("code"));
    }
}
