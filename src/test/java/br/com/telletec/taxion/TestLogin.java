/*
 * Puts the app in a logged-in state for Robolectric tests. It creates the account on the test
 * server, installs a matching user in App's status with both authorization states reset, and
 * drives CtrUser's automatic login to completion by pumping the main looper. await is shared by
 * tests that wait for asynchronous answers, and stopPollers cleans up background dispatch threads
 * between tests.
 */
package br.com.telletec.taxion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneUser.TypeAction;
import br.com.telletec.taxion.ui.App;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test helper: logs a confirmed user of the stand-in server in through CtrUser, and waits on the
 * paused main looper.
 */
public final class TestLogin {

    public static final String NAME = "Teste", EMAIL = "teste@exemplo.com.br", PASSWORD = "senha123", CELLPHONE = "11988887777";

    /**
     * Creates the account on the server, stores it as the app's user and runs
     * CtrUser.authenticationAut until the login is AUTHORIZED. The CtrUser is returned for more calls.
     */
    public static CtrUser login(Activity act) {
        StubServer.ensureStarted().createUser(NAME, EMAIL, PASSWORD, CELLPHONE, null, true);
        ClsUser user = new ClsUser();
        user.setName(NAME);
        user.setEmail(EMAIL);
        user.setPassword(PASSWORD);
        user.setCellphone(CELLPHONE);
        App.getAppStatus().setUser(user);
        // Both states go back to NONE so the wait below only ends on an authorization from this
        // login, not one left by an earlier test.
        App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.NONE);
        App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
        CtrUser ctrUser = new CtrUser(act, act, App.getAppStatus().getCrypto());
        // Returns before the login is done; the answer arrives through the main looper that await
        // pumps.
        ctrUser.authenticationAut(0, TypeAction.LOGIN, user, null, false);
        await(() -> App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED);
        return ctrUser;
    }

    /**
     * Runs the main looper (its clock advancing 10 ms a turn, so delayed retries run too) until the
     * condition holds; fails after 60 s.
     */
    public static void await(BooleanSupplier condition) {
        // The wait is bounded by real time, not by the looper's clock.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idleFor advances the paused main looper's clock and runs everything due in that
            // window. The real sleep gives network threads time to post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Wakes the SerDispatch pollers a test leaves: a cancelled one sleeps out its pause, then asks
     * once more; woken now, none of its requests reaches a later test's server state.
     */
    public static void stopPollers() {
        // Threads are matched by name prefix, and only those still alive when this runs are
        // interrupted.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("WorkerDispatch-")) t.interrupt();
    }
}
