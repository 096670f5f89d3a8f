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
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.IneDispatch;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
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

    private static final Object ANY = new Object();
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
        ctr.addListener((IneDispatch) Proxy.newProxyInstance(IneDispatch.class.getClassLoader(),
                new Class<?>[]{IneDispatch.class}, (p, m, a) -> calls.add(new Object[]{m.getName(), a})));
    }

    @After
    public void tearDown() {
        server.setBusy(0);
        server.setFailures(0);
    }

    private static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Waits for a listener call of that name whose first argument prints as first; returns its arguments. */
    private Object[] expect(String name, Object first) {
        int[] at = {-1};
        await(() -> {
            for (int i = 0; i < calls.size() && at[0] < 0; i++)
                if (calls.get(i)[0].equals(name) && (first == ANY || String.valueOf(((Object[]) calls.get(i)[1])[0]).equals(String.valueOf(first))))
                    at[0] = i;
            return at[0] >= 0;
        });
        Object[] args = (Object[]) calls.get(at[0])[1];
        calls.subList(0, at[0] + 1).clear();
        return args;
    }

    private String newRide() {
        ClsDispatch dis = new ClsDispatch();
        dis.setPassenger("Ana");
        dis.setAddress("Avenida Paulista");
        dis.setAddressNumber("1000");
        dis.setPayment("D");
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
        dis.setDatePrev(now);
        dis.setqTRSolic(now);
        dis.setLat("-23,561414");
        dis.setLng("-46,655881");
        ctr.getTaxiPost(0, dis, false);
        return (String) expect("onGetTaxiPost", ANY)[0];
    }

    private void info(String id) {
        ctr.getInfoDispatch(0, id, ctr.getLastMessageIDChat(id), false);
        expect("onGetInfoDispatch", IneDispatch.TypeRespInfoDispatch.SUCCESS);
    }

    @Test
    public void followRideAfterDriverAccepts() throws Exception {
        String id = newRide();
        ctr.getLastOS(0, false);
        assertEquals(id, expect("onGetLastOS", IneDispatch.TypeRespInfoDispatch.SUCCESS)[1]);

        server.accept(Integer.parseInt(id), "101", null, null, null, "5 min", new double[][]{{-23.5620, -46.6550}, {-23.5617, -46.6553}});
        server.driverMessage(Integer.parseInt(id), "Estou a caminho");
        ctr.getInfoDispatch(0, id, 0, false);
        assertEquals(true, expect("onGetLstMessage", IneDispatch.TypeRespInfoDispatch.SUCCESS)[1]);
        expect("onGetInfoDispatch", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        ClsRide ride = ctr.getRide(id);
        assertEquals("T", ride.getFlgStatus());
        assertEquals("ABC1D23", ride.getPlaca());
        assertEquals("João da Silva", ride.getDriversName());
        assertEquals(-23.5617, ride.getRoute().get(0).getLat(), 1e-9);
        assertEquals("Estou a caminho", ride.getMessage().getLst().get(0).getMessage());
        assertEquals(2, ride.getMessage().getLst().get(0).getOrigin());

        ctr.downloadPhotoDispatch(id, ride.getDriverProfile());
        expect("onDownloadPhotoDispatch", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        byte[] photo = ctr.getRide(id).getPhoto();
        assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.length));
    }

    @Test
    public void cancelBoardAndRenewChangeTheRide() throws Exception {
        String boarded = newRide(), renewed = newRide();
        server.accept(Integer.parseInt(boarded), "102", null, null, null, "3 min", new double[0][]);
        ctr.setDispatchTripulado(0, boarded, false);
        expect("onSetDispatchTripulado", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        assertEquals("P", server.ride(boarded).getString("flgStatus"));

        server.timeout(Integer.parseInt(renewed));
        ctr.setDispatchStatusRenew(0, renewed, false);
        expect("onSetDispatchStatusRenew", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        info(renewed);
        assertEquals("", ctr.getRide(renewed).getFlgStatus());

        ctr.setCancelDispatch(0, renewed, false);
        expect("onSetCancelDispatch", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        assertNull(ctr.getRide(renewed));
        assertEquals("C", server.ride(renewed).getString("flgStatus"));
        // A boarded ride can no longer be cancelled: the server's refusal is a failure.
        ctr.setCancelDispatch(0, boarded, false);
        expect("onSetCancelDispatch", IneDispatch.TypeRespInfoDispatch.FAILURE);
    }

    @Test
    public void lastRidesReplaceLocalListAndRemoveDropsOne() throws Exception {
        String kept = newRide(), removed = newRide();
        server.finish(Integer.parseInt(removed), "Z", "");
        ClsRide stale = new ClsRide();
        stale.setCorridaId("999");
        stale.setFlgStatus("Z");
        new ClsDispatchAdapter(RuntimeEnvironment.getApplication()).saveRide(stale);

        ctr.getLastCorrida(0, false);
        expect("onGetLastCorrida", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        assertNull(ctr.getRide("999"));
        assertEquals("Avenida Paulista", ctr.getRide(kept).getAddress());
        assertNotNull(ctr.getRide(removed));

        ctr.setRemoveDispatch(0, removed, false);
        expect("onSetRemoveDispatch", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        ctr.getLastCorrida(0, false);
        expect("onGetLastCorrida", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        assertNull(ctr.getRide(removed));
        assertNotNull(ctr.getRide(kept));
    }

    @Test
    public void ratingPaymentAndChat() throws Exception {
        String rated = newRide(), paid = newRide();
        server.finish(Integer.parseInt(rated), "ZR", "");
        ctr.setRating(0, Integer.parseInt(rated), 4f, "Bom motorista", false);
        assertEquals(4f, expect("onSetRating", IneDispatch.TypeRespInfoDispatch.SUCCESS)[1]);
        assertEquals(4, server.ride(rated).getInt("rating"));
        assertEquals("Bom motorista", server.ride(rated).getString("obs"));

        server.finish(Integer.parseInt(paid), "ZP", "25,00");
        ctr.setPayment(0, paid, "PAYPAL", "25,00", "PAY-123", false);
        expect("onSetPayment", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        assertEquals("PAY-123", server.ride(paid).getJSONObject("payment").getString("authentication"));
        assertEquals("Z", server.ride(paid).getString("flgStatus"));

        server.driverMessage(Integer.parseInt(paid), "Obrigado!");
        info(paid);
        ctr.setDispatchMessage(0, paid, ctr.getLastMessageIDChat(paid), "Eu que agradeço", false);
        expect("onGetLstMessage", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        assertEquals(2, ctr.getChat(paid).getLst().size());
        assertEquals("Eu que agradeço", ctr.getChat(paid).getLst().get(1).getMessage());
        assertEquals("Eu que agradeço", server.ride(paid).getJSONArray("messages").getJSONObject(1).getString("message"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void companiesAndTaxisNearby() {
        ctr.getBusinessName(0, "1010", false);
        assertEquals("Transportes Paulista Ltda", expect("onGetBusinessName", IneDispatch.TypeRespInfoDispatch.SUCCESS)[1]);
        ctr.getBusinessName(0, "9999", false);
        expect("onGetBusinessName", IneDispatch.TypeRespInfoDispatch.FAILURE);

        ctr.getListBusinessName(0, "hospital", false);
        List<ClsBusiness> bus = (List<ClsBusiness>) expect("onGetListBusinessName", IneDispatch.TypeRespInfoDispatch.SUCCESS)[1];
        assertEquals("4040", bus.get(0).getCode());
        // An empty result reaches the listener as the server's text instead of a list.
        ctr.getListBusinessName(0, "inexistente", false);
        assertEquals("Nenhuma empresa encontrada.", expect("onGetListBusinessName", IneDispatch.TypeRespInfoDispatch.SUCCESS)[1]);

        ctr.getVtrsPerimeter("-23,561414", "-46,655881");
        List<ClsMarkerTaxi> taxis = (List<ClsMarkerTaxi>) expect("onGetVtrsPerimeter", IneDispatch.TypeRespInfoDispatch.SUCCESS)[1];
        assertEquals(3, taxis.size());
        assertEquals(R.drawable.marker_taxi, taxis.get(0).getIco());
    }

    @Test
    public void transientAnswersAndFailuresAreRetriedUntilCancelled() {
        server.setBusy(2);
        ctr.getLastCorrida(0, false);
        expect("onGetLastCorrida", IneDispatch.TypeRespInfoDispatch.SUCCESS);
        server.setFailures(2);
        ctr.getLastCorrida(0, false);
        expect("onGetLastCorrida", IneDispatch.TypeRespInfoDispatch.SUCCESS);

        // The dialog's cancel button, shown from the second retry on, ends the chain.
        server.setBusy(1000);
        ctr.getLastCorrida(0, true);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2).getVisibility() == View.VISIBLE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDlg2).performClick();
        expect("onGetLastCorrida", IneDispatch.TypeRespInfoDispatch.CANCELED);
    }

    @Test
    public void noticeIsShownThenReportedWithoutRide() {
        // A scheduled date already past gets the server's notice (code 30).
        ClsDispatch dis = new ClsDispatch();
        dis.setPayment("D");
        dis.setDatePrev("01/01/2020 10:00:00");
        ctr.getTaxiPost(0, dis, false);
        expect("onGetTaxiPost", null);
    }
}
