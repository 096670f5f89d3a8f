/*
 * Drives the app's dialogs through real activities under Robolectric: ActSolicitation's confirm
 * notices and demo overlay, the sending and answer dialog CtrDispatch shows for a cancel request,
 * and ActDispatch's history list and waiting dialog. Timed closings are checked by advancing the
 * main looper with idle, once just before the delay ends and once just after. solicitation builds
 * the request form for a fixed address with a chosen house number. dispatchWithHistory stores two
 * finished rides and binds SerDispatch before starting ActDispatch.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.adapter.AdpHistory;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.dao.ClsDispatchAdapter;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.IneDispatch;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** ActDialog, ActDialogDemo and AdpHistory as ActSolicitation, ActDispatch and CtrDispatch use them. */
@RunWith(RobolectricTestRunner.class)
public class ActDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs whatever falls due, so delays
        // pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String dialogText() {
        // Reads the text of the newest dialog; this needs some dialog to have been shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgText)).getText().toString();
    }

    /** The request form for an address with that number; the demo shows unless demoDone. */
    private ActivityController<ActSolicitation> solicitation(String number, boolean demoDone) {
        // Saving 1 for demoSolicitation marks the demo as seen, so it does not cover the form.
        if (demoDone) new CtrConfig(app).savePreferences("demoSolicitation", "1");
        ClsAddress address = new ClsAddress();
        address.setAddress("Avenida Paulista");
        address.setNumber(number);
        address.setNeighborhood("Bela Vista");
        address.setCity("São Paulo");
        // setup runs create, start and resume, so the form, and the demo when shown, is up when
        // this returns.
        return Robolectric.buildActivity(ActSolicitation.class, new Intent(app, ActSolicitation.class)
                .putExtra("typeScreen", ActSolicitation.TypeScreen.OLD).putExtra("obj", address)
                .putExtra("passenger", "Ana").putExtra("cellphone", "11999990000")).setup();
    }

    @Test
    public void validationNoticeClosesAfterItsDelayAndTheFormStays() {
        // Number 12-A brings up the msg_solicitation_2 notice, which must still show at 2990 ms
        // and be gone at 3010 ms.
        ActSolicitation sol = solicitation("12-A", true).get();
        sol.findViewById(R.id.btnConfirm).performClick();
        assertEquals(sol.getString(R.string.msg_solicitation_2), dialogText());
        idle(2990);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(20);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The notice closing must not finish the activity.
        assertFalse(sol.isFinishing());
    }

    @Test
    public void dialogShowsAgainAfterRecreationUnlessItWasClosing() {
        // Number 1000 brings up the msg_solicitation_1 question with a yes button.
        ActivityController<ActSolicitation> sol = solicitation("1000", true);
        sol.get().findViewById(R.id.btnConfirm).performClick();
        // After recreation the question must show again in the new activity instance.
        sol.recreate();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals(sol.get().getString(R.string.msg_solicitation_1), dialogText());
        assertEquals(sol.get().getString(R.string.lbl_yes), ((TextView) dlg.findViewById(R.id.btnDlg1)).getText().toString());
        // The second button closes the question and leaves the form open.
        dlg.findViewById(R.id.btnDlg2).performClick();
        assertFalse(dlg.isShowing());
        assertFalse(sol.get().isFinishing());

        ActivityController<ActSolicitation> notice = solicitation("12-A", true);
        notice.get().findViewById(R.id.btnConfirm).performClick();
        Dialog closing = ShadowDialog.getLatestDialog();
        // A notice that was already closing is not shown again, so the latest dialog is still the
        // same object.
        notice.recreate();
        assertSame(closing, ShadowDialog.getLatestDialog());
    }

    @Test
    public void demoCheckIsKeptAndTapClosesIt() {
        solicitation("1000", false);
        Dialog demo = ShadowDialog.getLatestDialog();
        // Ticking the box must save 1 at once, before the demo is closed.
        demo.findViewById(R.id.chkDemo).performClick();
        assertEquals("1", new CtrConfig(app).loadConfig().getDemoSolicitation());
        demo.findViewById(R.id.lytDemo).performClick();
        assertFalse(demo.isShowing());
    }

    @Test
    public void answerShownByTheDialogReachesTheListenerAfterItsDelay() {
        StubServer.ensureStarted();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        CtrDispatch ctr = new CtrDispatch(act);
        List<String> got = new CopyOnWriteArrayList<>();
        ctr.addListener((IneDispatch) Proxy.newProxyInstance(IneDispatch.class.getClassLoader(),
                new Class<?>[]{IneDispatch.class}, (p, m, a) -> got.add(m.getName() + Arrays.toString(a))));
        ctr.setCancelDispatch(0, "999999", true);
        // Waits until the answer has replaced the sending text in the dialog.
        TestLogin.await(() -> !dialogText().equals(act.getString(R.string.lbl_sending)));
        // While the answer is on screen, the listener must not have been called yet.
        assertTrue(got.isEmpty());
        idle(3000);
        // After 3000 ms exactly one callback, onSetCancelDispatch with FAILURE, must have arrived,
        // and the dialog must be closed.
        assertEquals(Arrays.asList("onSetCancelDispatch[FAILURE]"), got);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private ActDispatch dispatchWithHistory() {
        Bitmap photo = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String id : new String[]{"7", "8"}) {
            ClsRide ride = new ClsRide();
            ride.setCorridaId(id);
            ride.setAddress("Rua " + id);
            ride.setFlgStatus("Z");
            // Ride 7 is rated 5 and has no photo; ride 8 is unrated and has the PNG photo.
            ride.setRating(id.equals("7") ? 5 : 0);
            ride.setPhoto(id.equals("8") ? png.toByteArray() : null);
            new ClsDispatchAdapter(app).saveRide(ride);
        }
        // Registers SerDispatch's binder, so the bindService call made by ActDispatch connects
        // under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class),
                Robolectric.buildService(SerDispatch.class).create().get().onBind(null));
        return Robolectric.buildActivity(ActDispatch.class, new Intent()
                .putExtra("latitude", -23.56).putExtra("longitude", -46.65)).setup().get();
    }

    @Test
    public void historyRowsRateAndMenuReachActDispatch() {
        ActDispatch disp = dispatchWithHistory();
        ListView lst = disp.findViewById(R.id.lvHistory);
        AdpHistory adp = (AdpHistory) lst.getAdapter();

        // Row 0 is ride 8: its photo shows, status Z reads as lbl_terminate, and the rating button
        // opens ActRating with that ride in the his extra.
        View unrated = adp.getView(0, null, lst);
        assertEquals(View.VISIBLE, unrated.findViewById(R.id.ivHisPhoto).getVisibility());
        assertEquals(disp.getString(R.string.lbl_terminate), ((TextView) unrated.findViewById(R.id.txtHisStatus)).getText().toString());
        unrated.findViewById(R.id.btnHisRating).performClick();
        Intent asked = shadowOf(disp).getNextStartedActivityForResult().intent;
        assertEquals(ActRating.class.getName(), asked.getComponent().getClassName());
        assertEquals("8", ((ClsHistory) asked.getSerializableExtra("his")).getCorridaId());

        View rated = adp.getView(1, null, lst);
        // Row 1 is the rated ride, so its rating button is hidden, and with no photo its image is
        // hidden too.
        assertEquals(View.GONE, rated.findViewById(R.id.btnHisRating).getVisibility());
        assertEquals(View.GONE, rated.findViewById(R.id.ivHisPhoto).getVisibility());
        rated.findViewById(R.id.btnHisMenu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        // The row menu must list menu_History, starting with its first entry.
        assertEquals(disp.getResources().getStringArray(R.array.menu_History)[0], menu.getListView().getAdapter().getItem(0));
    }

    @Test
    public void waitingDialogClosesAtItsTimeout() {
        ActDispatch disp = dispatchWithHistory();
        // btnMessage opens the waiting dialog, which must still show at 59990 ms and be gone at
        // 60010 ms.
        disp.findViewById(R.id.btnMessage).performClick();
        assertEquals(disp.getString(R.string.lbl_waiting), dialogText());
        idle(59990);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(20);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
