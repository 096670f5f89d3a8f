/*
 * Drives CtrDispatch against the test server and checks its listener calls. Every IneDispatch
 * callback is captured by a reflective proxy as a method name plus its arguments. expect consumes
 * these in arrival order while pumping the main looper, so each test reads as a request followed
 * by the callback it should produce. Busy and failure counters a test sets on the server are
 * cleared after it.
 */
package br.com.telletec.taxion.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.dao.ClsDispatchAdapter;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.IneDispatch;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.DispatchService;
import stubserver.StubServer;

/** CtrDispatch's requests through ClsDispatchAsyncHttpClient and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CtrDispatchTest {

    /**
     * Compared by identity in expect, where it means "any first argument".
     */
    private static final Object ANY = new Object();
    /**
     * The proxy appends to it while expect's loop reads it; the copy-on-write list lets both
     * happen without ConcurrentModificationException.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private DispatchService server;
    private CtrDispatch ctr;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted().dispatch;
        server.setRideLimit(100);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        TestLogin.login(act);
        ctr = new CtrDispatch(act);
        // The handler records every call of any IneDispatch method as {name, arguments}; its
        // return value is ignored for the void callbacks.
        ctr.addListener((IneDispatch) Proxy.newProxyInstance(IneDispatch.class.getClassLoader(),
                new Class<?>[]{IneDispatch.class}, (p, m, a) -> calls.add(new Object[]{m.getName(), a})));
    }

    @After
    public void tearDown() {
        // Without this reset, a test that made the server answer busy or fail would slow down or
        // break the next one.
        server.setBusy(0);
        server.setFailures(0);
    }

    private static void await(BooleanSupplier done) {
        // Allows 30 s of real time, advancing the looper's clock 50 ms per turn.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Waits for a listener call of that name whose first argument prints as first; returns its arguments. */
    private Object[] expect(String name, Object first) {
        // A one-element array so the lambda can write the index it finds.
        int[] at = {-1};
        await(() -> {
            // The first matching call wins. The first argument is compared as text, so an enum
            // matches by its name and an id string matches by value.
            for (int i = 0; i < calls.size() && at[0] < 0; i++)
                if (calls.get(i)[0].equals(name) && (first == ANY || String.valueOf(((Object[]) calls.get(i)[1])[0]).equals(String.valueOf(first))))
                    at[0] = i;
            return at[0] >= 0;
        });
        Object[] args = (Object[]) calls.get(at[0])[1];
        // Drops the match and every earlier call, so a later expect only sees newer ones. Example:
        // with [onGetLastOS, onGetInfoDispatch] recorded, expecting onGetInfoDispatch empties the
        // list.
        calls.subList(0, at[0] + 1).clear();
        return args;
    }

    private String newRide() {
        ClsDispatch dis = new ClsDispatch();
        dis.setPassenger("Ana");
        dis.setAddress("Avenida Paulista");
        dis.setAddressNumber("1000");
        dis.setPayment("D");
        // Both dates are the current time, written as dd/MM/yyyy HH:mm:ss with US digits.
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
        dis.setDatePrev(now);
        dis.setqTRSolic(now);
        // Coordinates are passed as text with a decimal comma.
        dis.setLat("-23,561414");
        dis.setLng("-46,655881");
        ctr.getTaxiPost(0, dis, false);
        // onGetTaxiPost's only argument is the server's response text, which the tests use as the
        // new ride's id.
        return (String) expect("onGetTaxiPost", ANY)[0];
    }

    /** The driver's photo stored on the ride, and the last ride SerDispatch follows when it has no corridaId. */
    @Test
    public void lastRideIsFoundAndDriverPhotoStored() throws Exception {
        String id = newRide();
        ctr.getLastOS(0, false);
        // Argument 1 of onGetLastOS is the current dispatch, which must be the ride just created.
        assertEquals(id, expect("onGetLastOS", IneDispatch.TypeRespInfoDispatch.SUCCESS)[1]);

        // After the server accepts the ride, getInfoDispatch stores on the local ride the driver
        // profile that the photo download below reads.
        server.accept(Integer.parseInt(id), "101", null, null, null, "5 min", new double[0][]);
        ctr.getInfoDispatch(0, id, 0, false);
        expect("onGetInfoDispatch", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        ctr.downloadPhotoDispatch(id, ctr.getRide(id).getDriverProfile());
        expect("onDownloadPhotoDispatch", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        byte[] photo = ctr.getRide(id).getPhoto();
        // Passes only if the stored bytes decode as an image.
        assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.length));
    }

    /** The rides the server lists replace the local ones: a ride it no longer lists is dropped. */
    @Test
    public void lastRidesReplaceLocalList() throws Exception {
        String kept = newRide();
        ClsRide stale = new ClsRide();
        stale.setCorridaId("999");
        stale.setFlgStatus("Z");
        // Saved straight to the local store without the server, so only the replace step of
        // getLastCorrida can remove it.
        new ClsDispatchAdapter(RuntimeEnvironment.getApplication()).saveRide(stale);

        ctr.getLastCorrida(0, false);
        expect("onGetLastCorrida", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        // The unlisted ride is gone, while the listed one keeps the address it was created with.
        assertNull(ctr.getRide("999"));
        assertEquals("Avenida Paulista", ctr.getRide(kept).getAddress());
    }

    /** Taxis near a point, and an unknown company code. */
    @Test
    @SuppressWarnings("unchecked")
    public void companiesAndTaxisNearby() {
        ctr.getBusinessName(0, "9999", false);
        // An unknown company code is reported as FAILURE, not as an empty SUCCESS.
        expect("onGetBusinessName", IneDispatch.TypeRespInfoDispatch.FAILURE);

        ctr.getVtrsPerimeter("-23,561414", "-46,655881");
        List<ClsMarkerTaxi> taxis = (List<ClsMarkerTaxi>) expect("onGetVtrsPerimeter", IneDispatch.TypeRespInfoDispatch.SUCCESS)[1];
        // Expects three taxis for this point, and checks the first for the marker_taxi icon.
        assertEquals(3, taxis.size());
        assertEquals(R.drawable.marker_taxi, taxis.get(0).getIco());
    }

    @Test
    public void transientAnswersAndFailuresAreRetriedUntilCancelled() {
        // Two busy answers come before a real one, yet the same call must still end in SUCCESS, so
        // busy answers are retried. setFailures(2) below checks the same for failed requests.
        server.setBusy(2);
        ctr.getLastCorrida(0, false);
        expect("onGetLastCorrida", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        server.setFailures(2);
        ctr.getLastCorrida(0, false);
        expect("onGetLastCorrida", IneDispatch.TypeRespInfoDispatch.SUCCESS);

        // The dialog's cancel button, shown from the second retry on, ends the chain.
        server.setBusy(1000);
        // With 1000 busy answers the retries would go on; passing true shows the dialog whose
        // cancel button is clicked below.
        ctr.getLastCorrida(0, true);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2).getVisibility() == View.VISIBLE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2).performClick();
        expect("onGetLastCorrida", IneDispatch.TypeRespInfoDispatch.CANCELED);
    }
}
