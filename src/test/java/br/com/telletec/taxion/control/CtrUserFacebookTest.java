/*
 * Runs CtrUser's Facebook login and logout against StubServer, with the Facebook account set
 * through LoginManager.setAccount. setUp clears any Facebook session, the local user and both
 * authorization states. It then opens a server session with authenticationAut and waits for
 * AUTHORIZED, because loginServer is only called after that session exists. One test logs in an
 * account the server knows and then logs out. The other has no account and expects the cancel
 * dialog.
 */
package br.com.telletec.taxion.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.IneUser.TypeAction;
import br.com.telletec.taxion.ui.App;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Facebook login through ClsFacebook and the sign-in stand-in; logout ends the server and sign-in sessions and the local user. */
@RunWith(RobolectricTestRunner.class)
public class CtrUserFacebookTest {

    private StubServer server;
    private Activity act;
    private CtrUser ctr;

    @Before
    public void setUp() {
        server = StubServer.ensureStarted();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // Logging out first stops a Facebook session from an earlier test carrying over into this
        // one.
        LoginManager.getInstance().logOut();
        App.getAppStatus().setUser(null);
        App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.NONE);
        App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
        ctr = new CtrUser(act, act, App.getAppStatus().getCrypto());
        // Called with LOGIN and no user, this only opens the session; the account login comes
        // later through loginServer.
        ctr.authenticationAut(0, TypeAction.LOGIN, null, null, false);
        TestLogin.await(() -> App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED);
    }

    @Test
    public void accountLogsInWithAvatarUntilLogout() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG serves as the account picture; the test later waits for the user's photo to
        // become non-null.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The server account must carry the same Facebook id that LoginManager is given on the
        // next line.
        server.createUser("Ana", "ana@exemplo.com.br", "fb", "11977776666", "fb-4711", true);
        LoginManager.setAccount("fb-4711", "Ana", "ana@exemplo.com.br", png.toByteArray());

        // A null user together with a CallbackManager makes loginServer take the Facebook route.
        ctr.loginServer(0, TypeAction.LOGIN, null, CallbackManager.Factory.create(), false);
        TestLogin.await(() -> App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED);
        assertEquals("fb-4711", ctr.getUser().getFbID());
        TestLogin.await(() -> ctr.getUser().getPhoto() != null);

        // The token is read before logout, because it is needed afterwards to check that the
        // server no longer maps it to a user.
        String token = App.getAppStatus().getCrypto().getTokenSalt();
        ctr.logoutPost(0, TypeAction.LOGOUT_SESSION, true, false);
        TestLogin.await(() -> ctr.getUser() == null);
        assertNull("server session ended", server.userOf(token));
        assertNull(App.getAppStatus().getUser());
        assertEquals(typeStatusAuthorization.NONE, App.getAppStatus().getStatusAuthorizationLogin());
        // A null picture for the id shows that the Facebook session was ended as well.
        assertNull("sign-in session ended", LoginManager.getInstance().getPicture("fb-4711"));
    }

    @Test
    public void withoutAccountLoginIsCancelled() {
        // An all-null account makes the Facebook login cancel instead of returning a user.
        LoginManager.setAccount(null, null, null, null);
        ctr.loginServer(0, TypeAction.LOGIN, null, CallbackManager.Factory.create(), false);
        String cancelled = act.getString(R.string.lbl_login_facebook_canceled);
        // The wait is for this exact text, because another dialog may be the latest one before the
        // cancel notice shows.
        TestLogin.await(() -> ShadowDialog.getLatestDialog() != null && cancelled.equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDlgText)).getText().toString()));
        assertEquals(typeStatusAuthorization.NONE, App.getAppStatus().getStatusAuthorizationLogin());
        assertNull(ctr.getUser());
    }
}
