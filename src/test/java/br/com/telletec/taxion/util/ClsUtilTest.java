/*
 * Fixes ClsUtil's text, phone and number helpers to example values, including the live formatting
 * that setPhoneTextWatcher gives an EditText.
 */
package br.com.telletec.taxion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClsUtilTest {

    /** Rules ActSolicitation's validation and ActDispatch's details rest on. */
    @Test
    public void textAndPhoneRules() {
        // These cases show the rule: the same letter repeated, in any case, is false, and two
        // different letters are true.
        assertFalse(ClsUtil.checkTextRepeated("aaaa"));
        assertFalse(ClsUtil.checkTextRepeated("Aaa"));
        assertTrue(ClsUtil.checkTextRepeated("aab"));
        assertTrue(ClsUtil.checkTextRepeated("Centro"));

        // Ten digits give a four-digit first part and eleven digits give five; a short number such
        // as 190 stays as it is.
        assertEquals("(31) 3333-4444", ClsUtil.formatPhone("3133334444"));
        assertEquals("(31) 99999-4444", ClsUtil.formatPhone("31999994444"));
        assertEquals("190", ClsUtil.formatPhone("190"));

        EditText txt = new EditText(RuntimeEnvironment.getApplication());
        ClsUtil.setPhoneTextWatcher(txt);
        txt.setText("31999994444");
        assertEquals("(31) 99999-4444", txt.getText().toString());
        // Partial input is formatted as it is typed: four digits give the area code and the start
        // of the number.
        txt.setText("3133");
        assertEquals("(31) 33", txt.getText().toString());

        assertTrue(ClsUtil.isNumeric("0123"));
        assertFalse(ClsUtil.isNumeric("12a"));
        // The value is rounded, not cut: the seventh decimal 7 lifts 456 to 457, and the delta of
        // 0 demands exact equality.
        assertEquals(-19.123457, ClsUtil.limitedNumber(-19.1234567, 6), 0);
    }
}
