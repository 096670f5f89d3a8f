/*
 * Exercises CtrUser's account calls end to end against StubServer: email login, refused logins, a
 * retry after a lost connection, account creation with SMS validation and password recovery, and a
 * profile update. listen attaches an IneUser that turns each callback into a short string such as
 * login:SUCESS or other:NEW_ACCOUNT:null. expect waits for each given string and then clears the
 * list, so every step sees only events raised since the previous expect. setUp resets both
 * authorization states. tearDown sets the server versions back to 0 and 0, since
 * refusedLoginsReachListener raises one of them.
 */
package br.com.telletec.taxion.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;

import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.ui.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** CtrUser's account calls through ClsUserAsyncHttpClient and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CtrUserTest {

    /**
     * Filled by the listener callbacks and emptied only by expect.
     */
    private final List<String> events = new ArrayList<>();
    private StubServer server;
    private Activity act;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.NONE);
        App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
    }

    @After
    public void tearDown() {
        server.setVersions("0", "0");
    }

    private CtrUser listen(CtrUser ctr) {
        ctr.addListener(new IneUser() {
            public void onAuthentication(boolean fromOffLine) { }
            public void onLogoutSessionPost(TypeRespLogout type) { events.add("logout:" + type); }
            public void onLoginWithName(TypeRespLogin type, TypeAction action, String user, String resp) { events.add("login:" + type); }
            // A ClsUser value adds nothing to the string, so such events read as other:TYPE alone.
            // Any other value, null included, is appended after a colon, as in
            // other:UPDATE_ACCOUNT:1.
            public void onOther(TypeRespOther type, Object value) { events.add("other:" + type + (value instanceof ClsUser ? "" : ":" + value)); }
        });
        return ctr;
    }

    private void expect(String... expected) {
        // Each wait checks the whole list, so the expected events may arrive in any order. Events
        // not named here are dropped by the clear.
        for (String event : expected)
            TestLogin.await(() -> events.contains(event));
        events.clear();
    }

    private static ClsUser user(String name, String email, String password, String cellphone) {
        ClsUser user = new ClsUser();
        user.setName(name);
        user.setEmail(email);
        user.setPassword(password);
        user.setCellphone(cellphone);
        return user;
    }

    @Test
    public void emailLoginOpensSessionAndRegistersDevice() {
        CtrUser ctr = TestLogin.login(act);
        // The server must tie the session's token salt to the logged-in email.
        assertEquals(TestLogin.EMAIL, server.userOf(App.getAppStatus().getCrypto().getTokenSalt()));
        assertEquals(TestLogin.NAME, ctr.getUser().getName());
        // The value 60 has to come from the server's login answer.
        assertEquals(60, App.getAppStatus().getCli().getTimeViatura());
        TestLogin.await(() -> ctr.getUser().getRegisterGCM() != null);
        // The device id must be registered on the server as the user's deviceToken.
        assertEquals(server.user(TestLogin.EMAIL).optString("deviceToken"), ctr.getUser().getRegisterGCM());
        // GCM hands out a new id: the next login sends it.
        String first = ctr.getUser().getRegisterGCM();
        act.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE).edit().clear().commit();
        CtrUser again = TestLogin.login(act);
        // The new id arrives after login returns, so the test waits for it to differ from the
        // first one before comparing it with the server.
        TestLogin.await(() -> !first.equals(again.getUser().getRegisterGCM()));
        assertEquals(again.getUser().getRegisterGCM(), server.user(TestLogin.EMAIL).optString("deviceToken"));
    }

    /** Refusals ActMain's tests don't reach: no password, account not confirmed, session token changed, newer version only told. */
    @Test
    public void refusedLoginsReachListener() {
        // Two accounts: this one confirmed, and the next one not confirmed (last argument false),
        // which triggers the CONFIRM_SMS refusal.
        server.createUser(TestLogin.NAME, TestLogin.EMAIL, TestLogin.PASSWORD, TestLogin.CELLPHONE, null, true);
        server.createUser("Novo", "novo@exemplo.com.br", "n123", "11900001111", null, false);
        ClsUser right = user(TestLogin.NAME, TestLogin.EMAIL, TestLogin.PASSWORD, TestLogin.CELLPHONE);
        // With no local user, loginServer has to use the ClsUser passed to it.
        App.getAppStatus().setUser(null);
        CtrUser ctr = listen(new CtrUser(act, act, App.getAppStatus().getCrypto()));
        ctr.authenticationAut(0, IneUser.TypeAction.LOGIN, null, null, false);
        TestLogin.await(() -> App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED);
        // A login with no password must give FAILURE and leave the login state at NONE.
        ctr.loginServer(0, IneUser.TypeAction.LOGIN, user("Novo", "novo@exemplo.com.br", null, "11900001111"), null, false);
        expect("login:FAILURE");
        assertEquals(typeStatusAuthorization.NONE, App.getAppStatus().getStatusAuthorizationLogin());
        ctr.loginServer(0, IneUser.TypeAction.LOGIN, user("Novo", "novo@exemplo.com.br", "n123", "11900001111"), null, false);
        // The right password on an unconfirmed account gives CONFIRM_SMS instead of a login.
        expect("login:CONFIRM_SMS");
        String session = App.getAppStatus().getSessionSever();
        // Everything before the first '|' of the session is replaced, so a session abc|xyz becomes
        // outra|xyz, and the server answers PASSWORD_CHANGED. The original session is put back
        // before the next step.
        App.getAppStatus().setSessionSever("outra" + session.substring(session.indexOf('|')));
        ctr.loginServer(0, IneUser.TypeAction.LOGIN, right, null, false);
        expect("login:PASSWORD_CHANGED");
        App.getAppStatus().setSessionSever(session);
        // Only the second version is raised. The login then still succeeds, and the listener is
        // also told NEW_VERSION_APP with value 1.
        server.setVersions("0", "99");
        ctr.loginServer(0, IneUser.TypeAction.LOGIN, right, null, false);
        expect("other:NEW_VERSION_APP:1", "login:SUCESS");
    }

    @Test
    public void connectionFailureIsRetried() {
        App.getAppStatus().setUser(null);
        CtrUser ctr = listen(new CtrUser(act, act, App.getAppStatus().getCrypto()));
        ctr.authenticationAut(0, IneUser.TypeAction.LOGIN, null, null, false);
        TestLogin.await(() -> App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED);
        // With the server stopped, the login request fails and the login state must reach
        // WAITING_SLEEP, the wait before the retry.
        server.http.stop(0);
        System.getProperties().remove("stubserver.stop");
        ctr.loginServer(0, IneUser.TypeAction.LOGIN, user(TestLogin.NAME, TestLogin.EMAIL, TestLogin.PASSWORD, TestLogin.CELLPHONE), null, false);
        TestLogin.await(() -> App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.WAITING_SLEEP);
        StubServer.ensureStarted();
        // the retry reaches the restarted server, which knows no such session
        expect("login:PASSWORD_CHANGED");
    }

    @Test
    public void createValidateResendAndRecover() {
        CtrUser ctr = listen(new CtrUser(act, act, App.getAppStatus().getCrypto()));
        String email = "maria@exemplo.com.br";
        ClsUser maria = user("Maria", email, "m123", "11977776666");
        // The first create gives NEW_ACCOUNT; the same data sent a second time must give FAILURE.
        ctr.newUserPost(0, IneUser.TypeAction.CREATE_ACCOUNT, maria, false);
        expect("other:NEW_ACCOUNT:null");
        ctr.newUserPost(0, IneUser.TypeAction.CREATE_ACCOUNT, maria, false);
        expect("other:FAILURE:null");
        ctr.getNewAccessCode(0, IneUser.TypeAction.SMSFORWARDING, email, false);
        expect("other:SMSFORWARDING:null");
        // The code is read from the server; the same code with an x in front must be refused, and
        // the exact code accepted.
        String code = server.user(email).optString("smsCode");
        ctr.accountValidatePost(0, IneUser.TypeAction.VALIDATE_ACCOUNT, "x" + code, email, false);
        expect("other:FAILURE:null");
        ctr.accountValidatePost(0, IneUser.TypeAction.VALIDATE_ACCOUNT, code, email, false);
        expect("other:VALIDATE_ACCOUNT:null");
        ctr.recoveryUserPasswordPost(0, IneUser.TypeAction.FORGOT_PASSWORD, email, false);
        expect("other:RECOVERY_PASSWORD:null");
        // Recovery must replace the stored password with a different one.
        assertNotEquals("m123", server.user(email).optString("password"));
    }

    @Test
    public void updateAndValidateCellphone() {
        CtrUser ctr = listen(TestLogin.login(act));
        // The update changes the name at once with value 1, but the cellphone changes only after
        // SMS validation below.
        ctr.setUserUpdate(0, IneUser.TypeAction.UPDATE_USER, user("Teste Novo", TestLogin.EMAIL, null, "11955554444"), false);
        expect("other:UPDATE_ACCOUNT:1");
        assertEquals("Teste Novo", server.user(TestLogin.EMAIL).optString("name"));
        ctr.setValidateUserUpdate(0, IneUser.TypeAction.VALIDATE_UPDATE_USER, "x", false);
        expect("other:FAILURE:null");
        // A wrong code leaves the old cellphone on the server.
        assertEquals(TestLogin.CELLPHONE, server.user(TestLogin.EMAIL).optString("cellphone"));
        ctr.setValidateUserUpdate(0, IneUser.TypeAction.VALIDATE_UPDATE_USER, server.user(TestLogin.EMAIL).optString("smsCode"), false);
        expect("other:VALIDATE_UPDATE_USER:null");
        assertEquals("11955554444", server.user(TestLogin.EMAIL).optString("cellphone"));
        // A successful validation updates both the server and the local user.
        assertEquals("11955554444", ctr.getUser().getCellphone());
    }
}
