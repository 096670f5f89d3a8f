/*
 * Checks the two screens ActSolicitation opens for a result: the company search and the date-time
 * picker. JUnit makes a new instance for each test, so the sol field gives each test a fresh form,
 * built with the OLD screen type and an empty address. opened() takes the intent sol started for a
 * result, checks its target, keeps it in asked[0] and starts that screen. The test then returns
 * the screen's result to sol with receiveResult and that same intent, as Android would deliver it.
 */
package br.com.telletec.taxion.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.TestLogin;
import br.com.telletec.taxion.model.ClsAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The company search and the schedule picker opened from ActSolicitation, and what they return to it. */
@RunWith(RobolectricTestRunner.class)
public class SolicitationScreensTest {

    private final ActSolicitation sol = Robolectric.buildActivity(ActSolicitation.class,
            new Intent(RuntimeEnvironment.getApplication(), ActSolicitation.class)
                    .putExtra("typeScreen", ActSolicitation.TypeScreen.OLD).putExtra("obj", new ClsAddress())
                    .putExtra("passenger", "Ana").putExtra("cellphone", "11999990000")).setup().get();

    /** Starts the screen ActSolicitation asked for, as Android would. */
    private <T extends Activity> T opened(Class<T> type, Intent[] asked) {
        // The array passes the intent out, so the caller can return the result against the request
        // it belongs to.
        asked[0] = shadowOf(sol).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), asked[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, asked[0]).setup().get();
    }

    private void search(ActSearchBusiness act, String text) {
        EditText txt = act.findViewById(R.id.txtSearch);
        txt.setText(text);
        // The search action runs the search as the keyboard's search key would.
        txt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void companySearchShowsEmptyResultAndReturnsTheCompanyTapped() {
        // Only the company search talks to the server; the schedule test does not start it.
        StubServer.ensureStarted();
        Intent[] asked = new Intent[1];
        sol.findViewById(R.id.imgSearch).performClick();
        ActSearchBusiness act = opened(ActSearchBusiness.class, asked);
        ListView lst = act.findViewById(R.id.lstBusiness);
        TextView empty = act.findViewById(R.id.lblEmpty);
        // The first load, before any search, lists more than one company.
        TestLogin.await(() -> lst.getCount() > 1);

        search(act, "nenhuma assim");
        // With no match, the list is empty and the empty label is shown.
        TestLogin.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Nenhuma empresa encontrada.", empty.getText().toString());
        assertEquals(0, lst.getCount());

        search(act, "hospital");
        TestLogin.await(() -> lst.getCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        // Tapping the only match returns it with RESULT_OK. Once sol receives it, sol fills in
        // code "4040" and the company's name.
        shadowOf(lst).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        shadowOf(sol).receiveResult(asked[0], Activity.RESULT_OK, shadowOf(act).getResultIntent());
        assertEquals("4040", ((EditText) sol.findViewById(R.id.txtCode)).getText().toString());
        assertEquals("Hospital Santa Luzia", ((TextView) sol.findViewById(R.id.lblCodeName)).getText().toString());
    }

    @Test
    public void scheduleReturnsTheDateChosenAndReopensAtIt() {
        Intent[] asked = new Intent[1];
        EditText when = sol.findViewById(R.id.txtScheduled);
        when.performClick();
        ActDateTimePicker act = opened(ActDateTimePicker.class, asked);
        ((DatePicker) act.findViewById(R.id.dtpDate)).updateDate(2031, 1, 28);
        ((TimePicker) act.findViewById(R.id.tmpTime)).setCurrentHour(7);
        ((TimePicker) act.findViewById(R.id.tmpTime)).setCurrentMinute(5);
        act.findViewById(R.id.btnConfirmDateTime).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        shadowOf(sol).receiveResult(asked[0], Activity.RESULT_OK, shadowOf(act).getResultIntent());
        assertEquals("28/02/2031 07:05", when.getText().toString());

        // Reopening the picker passes the current value, so it starts at 2031 and 07 h.
        when.performClick();
        act = opened(ActDateTimePicker.class, asked);
        assertEquals(2031, ((DatePicker) act.findViewById(R.id.dtpDate)).getYear());
        assertEquals(7, (int) ((TimePicker) act.findViewById(R.id.tmpTime)).getCurrentHour());
    }
}
