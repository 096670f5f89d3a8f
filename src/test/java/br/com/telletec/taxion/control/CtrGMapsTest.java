/*
 * Drives CtrGMaps' geocoding calls against StubServer and checks what reaches the one listener
 * added in setUp. That listener parses the result string as JSON and keeps the first entry of its
 * results array, or null when parsing fails or the array is empty. It also records the origin
 * point and the response type. address() waits until the type is set, requires SUCESS and reads
 * the formatted address from that first entry. tearDown puts the geocode quota back to -1 after
 * every test, because the server returned by ensureStarted outlives a single test.
 */
package br.com.telletec.taxion.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.model.IneGMaps.TypeRespGMaps;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** CtrGMaps through the Google and MapLink clients and the stand-in server (Google's reverse geocoding: ActMainTest). */
@RunWith(RobolectricTestRunner.class)
public class CtrGMapsTest {

    private StubServer server;
    private CtrGMaps gMaps;
    /**
     * Stays null until the listener fires, which is the condition address() polls on.
     */
    private TypeRespGMaps type;
    private LatLng origin;
    private JSONObject first;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        gMaps = new CtrGMaps();
        gMaps.addListener((typeResp, latLngOri, result) -> {
            try {
                // Any parse problem leaves first null, so a test that then reads an address from
                // it stops with an exception.
                first = new JSONObject(result).getJSONArray("results").getJSONObject(0);
            } catch (Exception e) {
                first = null;
            }
            origin = latLngOri;
            type = typeResp;
        });
    }

    @After
    public void tearDown() {
        server.setGeocodeQuota(-1);
    }

    private String address() throws Exception {
        TestLogin.await(() -> type != null);
        assertEquals(TypeRespGMaps.SUCESS, type);
        return first.getString("formatted_address");
    }

    @Test
    public void overQueryLimitFallsBackToMapLink() throws Exception {
        // With quota 0 the Google request is refused, so the address must come from the MapLink
        // path. The result must still have Google's shape: a formatted_address, and
        // address_components whose second entry is typed route.
        server.setGeocodeQuota(0);
        LatLng here = new LatLng(-22.9707, -43.1824);
        gMaps.getGeocodeGMapsLatLng(here, "-22.9707,-43.1824");
        assertEquals("Avenida Atlântica, 1702 - Copacabana, Rio de Janeiro - RJ, 22021-001, Brasil", address());
        assertEquals("route", first.getJSONArray("address_components").getJSONObject(1).getJSONArray("types").getString(0));
        // The listener must hand back the very LatLng instance that was passed in, not an equal
        // one.
        assertSame(here, origin);
    }

    @Test
    public void deviceGeocoderFindingNothingIsAFailure() {
        // There is no await here: the FAILURE type must already be set when the call returns, with
        // a null point given.
        gMaps.getGeocodeGMapsLatLngNew(null, "-23.561414,-46.655881");
        assertEquals(TypeRespGMaps.FAILURE, type);
    }

    @Test
    public void addressSearchGivesThePoint() throws Exception {
        gMaps.getGeocodeGMapsAddress("Rua XV de Novembro, 700, Curitiba");
        address();
        // A search by address has no origin point, so the listener receives null for it.
        assertNull(origin);
        assertEquals(-25.429596, first.getJSONObject("geometry").getJSONObject("location").getDouble("lat"), 1e-6);
    }
}
