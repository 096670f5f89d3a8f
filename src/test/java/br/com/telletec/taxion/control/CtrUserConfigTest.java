/*
 * Checks that the configuration hex returned at login becomes the client's payment forms and
 * boolean flags. The test sets the server's config before calling TestLogin.login, then reads the
 * result from the ClsClient held by App's status.
 */
package br.com.telletec.taxion.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.model.ClsClient;
import br.com.telletec.taxion.model.ClsFormaPGTO;
import br.com.telletec.taxion.ui.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CtrUserConfigTest {

    @After
    public void tearDown() {
        StubServer.ensureStarted().setConfig("F4003"); // the server's own; other classes log in after this one
    }

    /** configHex "31A06" = 0011 0001 1010 0000 0110: bits 2, 3, 7, 8, 10, 17 and 18 are set. */
    @Test
    public void loginAnswerSetsPaymentFormsAndFlagsBitByBit() {
        StubServer.ensureStarted().setConfig("31A06");
        // Login reads the config from the server's answer, so setConfig must come before this
        // call.
        TestLogin.login(Robolectric.buildActivity(Activity.class).setup().get());

        ClsClient cli = App.getAppStatus().getCli();
        List<ClsFormaPGTO.TypeFormaPgto> forms = new ArrayList<>();
        // Forms are collected in the order getFormaPGTO returns them, so the list assertion also
        // fixes that order: MASTER, DINHEIRO, AMEX, PAYPAL.
        for (ClsFormaPGTO f : cli.getFormaPGTO()) forms.add(f.getFormaPgto());
        assertEquals(Arrays.asList(ClsFormaPGTO.TypeFormaPgto.MASTER, ClsFormaPGTO.TypeFormaPgto.DINHEIRO,
                ClsFormaPGTO.TypeFormaPgto.AMEX, ClsFormaPGTO.TypeFormaPgto.PAYPAL), forms);
        assertTrue(cli.isObrigarDestino() && cli.isObrigarFormaPGTO() && cli.isGeocodeMapLink() && cli.isPayPalActive());
        // With this config these four flags must all be false, while the four above must all be
        // true.
        assertFalse(cli.isNumeroNull() || cli.isViewTaxi() || cli.isNaoProgramar() || cli.isViewMessage());
    }
}
