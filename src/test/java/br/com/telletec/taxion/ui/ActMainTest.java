/*
 * Launches the activity that the manifest resolves as MAIN/LAUNCHER, against StubServer with a
 * user created in setUp, and checks login, the address shown from a device fix or from the stored
 * config, and the intents sent from the main buttons. The server's app versions are set to "0"
 * before each test and reset after it, because mandatoryUpdateStopsTheApp raises them. launch,
 * await, typeLogin, address and fixAtPaulista are static helpers; await pumps the main looper
 * while background work completes.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Start-up and the address of where the user is: the launcher of the manifest logs in against the stand-in server and shows where the user is. */
@RunWith(RobolectricTestRunner.class)
public class ActMainTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        // Versions of "0" keep the update check from stopping the app during login.
        server.setVersions("0", "0");
        server.createUser("Ana Souza", "ana@teste.com.br", "segredo1", "11988887777", null, true);
    }

    @After
    public void tearDown() {
        server.setVersions("0", "0");
    }

    /** The device's last fix: Avenida Paulista, 1000 of the server's street list. */
    static void fixAtPaulista() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.561414);
        fix.setLongitude(-46.655881);
        // Stamped with the current time, then handed to the shadow LocationManager as its latest
        // fix.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    static String address(Activity act) {
        return ((TextView) act.findViewById(R.id.txtAddress)).getText().toString();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    static Activity launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // The activity class is looked up from the manifest rather than named here, so a change of
        // launcher is still what gets tested.
        String name = ctx.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits for up to 30 s: each pass runs 100 ms of looper time, then sleeps 10 ms of real
        // time so the server and the background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a timeout fails with a message rather than passing
        // silently.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    static void typeLogin(Activity act, String email, String password) {
        ((EditText) act.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) act.findViewById(R.id.txtPassword)).setText(password);
        act.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void typedKnownUserLogsInAndSeesAddressAndButtons() throws Exception {
        fixAtPaulista();
        final Activity act = launch();
        assertTrue(act instanceof ActMain);
        await(() -> act.findViewById(R.id.lytLogin).getVisibility() == View.VISIBLE);

        typeLogin(act, "ana@teste.com.br", "segredo1");
        await(() -> act.findViewById(R.id.lytButtons).getVisibility() == View.VISIBLE);

        // The server accepted the typed credentials, so the authorization status is AUTHORIZED.
        assertEquals(typeStatusAuthorization.AUTHORIZED, App.getAppStatus().getStatusAuthorizationLogin());
        assertEquals(View.GONE, act.findViewById(R.id.lytLogin).getVisibility());
        assertTrue(((TextView) act.findViewById(R.id.txtUser)).getText().toString().contains("Ana Souza"));
        await(() -> address(act).contains("Avenida Paulista"));
        // The found address is saved as the config's last address.
        assertEquals(-23.561414, new CtrConfig(act).loadConfig().getLat(), 1e-6);

        act.findViewById(R.id.btnSolicitation).performClick();
        Intent request = shadowOf(act).getNextStartedActivity();
        // The request screen opens in FULL mode, carrying the geocoded address and the logged-in
        // user's name.
        assertEquals(ActSolicitation.TypeScreen.FULL, request.getSerializableExtra("typeScreen"));
        assertEquals("1000", ((ClsAddress) request.getSerializableExtra("obj")).getNumber());
        assertEquals("Ana Souza", request.getStringExtra("passenger"));

        // "My rides", then "use this address" in them: a new request with the ride's address.
        act.findViewById(R.id.btnMyRides).performClick();
        Intent rides = shadowOf(act).getNextStartedActivity();
        assertEquals(ActDispatch.class.getName(), rides.getComponent().getClassName());
        // The user's longitude is passed to ActDispatch as the "longitude" extra.
        assertEquals(-46.655881, rides.getDoubleExtra("longitude", 0), 1e-6);
        ClsAddress used = new ClsAddress();
        used.setAddress("Rua Direita");
        // A RESULT_OK carrying an address makes the main activity open a new request for that
        // address.
        shadowOf(act).receiveResult(rides, Activity.RESULT_OK, new Intent().putExtra("address", used));
        request = shadowOf(act).getNextStartedActivity();
        assertEquals("Rua Direita", ((ClsAddress) request.getSerializableExtra("obj")).getAddress());
    }

    @Test
    public void storedUserTheServerRejectsGetsTheLoginFieldsAndTheLastAddress() throws Exception {
        ClsUser stored = new ClsUser();
        stored.setEmail("ana@teste.com.br");
        // A stored password the server rejects, so the automatic login at start-up fails.
        stored.setPassword("senha-antiga");
        Context ctx = RuntimeEnvironment.getApplication();
        new ClsUserAdapter(ctx, App.getAppStatus().getCrypto()).saveUser(stored);
        // No fix on the device: the config's last address (Rua Direita, 250) is geocoded instead.
        ClsConfigAdapter config = new ClsConfigAdapter(ctx);
        config.getConfig();
        // Coordinates for the config's last address, used when the device has no fix.
        config.updateLastAddress(-23.545669, -46.638410);

        final Activity act = launch();
        await(() -> act.findViewById(R.id.lytLogin).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, act.findViewById(R.id.lytButtons).getVisibility());
        // After the refusal, the status is anything but AUTHORIZED.
        assertTrue(App.getAppStatus().getStatusAuthorizationLogin() != typeStatusAuthorization.AUTHORIZED);
        assertEquals("ana@teste.com.br", ((EditText) act.findViewById(R.id.txtEmail)).getText().toString());
        // The dialog of the authentication stays through the login and tells the server's refusal.
        assertEquals("Usuário ou senha inválidos.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgText)).getText().toString());
        await(() -> address(act).contains("Rua Direita"));
    }

    @Test
    public void mandatoryUpdateStopsTheApp() throws Exception {
        // Server versions far above the app's, so the update is mandatory.
        server.setVersions("99.0.0", "99.0.0");
        final Activity act = launch();
        await(() -> act.findViewById(R.id.lytLogin).getVisibility() == View.VISIBLE);

        typeLogin(act, "ana@teste.com.br", "segredo1");
        // The app finishes itself after login rather than showing the buttons.
        await(act::isFinishing);

        assertEquals(View.GONE, act.findViewById(R.id.lytButtons).getVisibility());
    }
}
