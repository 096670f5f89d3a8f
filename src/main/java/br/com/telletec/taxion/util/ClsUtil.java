/*
 * Static helpers with no state of their own, used across screens and controllers. They cover
 * locale switching from the stored configuration, device id lookup, and formatting of dates,
 * numbers and phone numbers with a two-digit area code. They also cover bitmap and dp conversions,
 * keyboard control and small text checks. The only helper that reads shared state is setLanguage,
 * which needs App's status and AppSingleton's context.
 */
package br.com.telletec.taxion.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppSingleton;

/**
 * Helpers shared by the screens and controllers.
 */
public class ClsUtil {

    /**
     * Applies the language of the configuration (pt, en, es) to the app's resources. Without a
     * configured language nothing changes.
     */
    public static void setLanguage() {
        if (App.getAppStatus() == null || App.getAppStatus().getConf() == null) return;
        ClsConfig.TypeLanguage language = App.getAppStatus().getConf().getLanguage();
        if (language == null) return;
        // The enum constant's name becomes the language code. Locale.setDefault also changes the
        // locale that convertDateTimeToString formats with.
        Locale locale = new Locale(language.name());
        Locale.setDefault(locale);
        Resources res = AppSingleton.getContext().getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // Updates the application's resources, so only views inflated after this call use the new
        // language. That is why the screens call it before setContentView.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The device id of the phone; where the system refuses it (no permission, newer Android) the
     * ANDROID_ID.
     */
    public static String getIMEIDevice(Context ctx) {
        String id = null;
        try {
            id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            // sem permissão: usa o ANDROID_ID
        }
        // A null id, as on a device without telephony, also falls back to ANDROID_ID.
        return id != null ? id : Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Each hex digit becomes its 4 bits, most significant first. Example: "A3" -> "10100011".
     */
    public static String hexToBin(String hex) {
        StringBuilder bin = new StringBuilder();
        for (char c : hex.toCharArray()) {
            String bits = Integer.toBinaryString(Integer.parseInt(String.valueOf(c), 16));
            // Left-pads each digit to 4 bits: '3' gives "11", padded to "0011". A non-hex
            // character throws NumberFormatException; an empty string gives "".
            bin.append("0000".substring(bits.length())).append(bits);
        }
        return bin.toString();
    }

    public static String convertDateTimeToString(Date date, String format) {
        // Uses the default locale, so month and day names follow the language that setLanguage
        // chose.
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * The current date and time in the given pattern.
     */
    public static String dateTime(String format) {
        return convertDateTimeToString(new Date(), format);
    }

    public static byte[] convertBitmapToBytes(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap convertBytesToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static int convertDpToPixel(float dp, Context ctx) {
        // Truncates rather than rounds: 3 dp at density 1.5 is 4.5, returned as 4.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Rounds to the given number of decimal places. Example: (-19.1234567, 6) -> -19.123457.
     */
    public static double limitedNumber(double value, int places) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so (2.675, 2) gives
        // 2.68, where rounding the raw binary value would give 2.67.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Phone numbers of 10 or 11 digits (with area code) as "(31) 3333-4444" / "(31) 99999-4444";
     * any other text is returned as it is.
     */
    public static String formatPhone(String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("\\D", "");
        // Non-digits are stripped only to count them. "31 3333-4444" has 10 digits and becomes
        // "(31) 3333-4444", while "3333-4444" has 8 and is returned unchanged.
        return (digits.length() == 10 || digits.length() == 11) ? maskPhone(digits) : phone;
    }

    /**
     * The phone mask applied as the digits are typed: "(31", "(31) 3333", "(31) 3333-4444",
     * "(31) 99999-4444". Up to 11 digits are kept.
     */
    private static String maskPhone(String digits) {
        if (digits.length() > 11) digits = digits.substring(0, 11);
        if (digits.length() == 0) return "";
        if (digits.length() <= 2) return "(" + digits;
        String number = digits.substring(2);
        // Nine digits after the area code put the hyphen after five, otherwise after four. So
        // "31999994444" gives "(31) 99999-4444" and "313333" gives "(31) 3333".
        int cut = number.length() > 8 ? 5 : 4;
        if (number.length() > cut) number = number.substring(0, cut) + "-" + number.substring(cut);
        return "(" + digits.substring(0, 2) + ") " + number;
    }

    /**
     * Keeps the field masked as a phone number while the user types.
     */
    public static void setPhoneTextWatcher(final EditText txt) {
        txt.addTextChangedListener(new TextWatcher() {
            private boolean changing;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // s.replace fires afterTextChanged again, and this flag makes that nested call
                // return at once.
                if (changing) return;
                String masked = maskPhone(s.toString().replaceAll("\\D", ""));
                // Replacing only when the text differs leaves an already masked value untouched,
                // so typing a valid mask does not rewrite it.
                if (!masked.equals(s.toString())) {
                    changing = true;
                    s.replace(0, s.length(), masked);
                    changing = false;
                }
            }
        });
    }

    public static void showKeyboard(Activity act, View view) {
        // The view must have focus for showSoftInput to open the keyboard for it.
        view.requestFocus();
        ((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity act, View view) {
        ((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True for a non-empty text of digits only.
     */
    public static boolean isNumeric(String text) {
        // Java's \d here matches only ASCII 0-9. So "" and null give false, and "12a" gives false.
        return text != null && text.matches("\\d+");
    }

    /**
     * False when the text is one character repeated ("aaa", "Aaa", "111") or empty; true when it
     * has at least two different characters.
     */
    public static boolean checkTextRepeated(String text) {
        // The text must not be null. Lower-casing first makes "Aaa" count as one repeated
        // character.
        String lower = text.toLowerCase(Locale.getDefault());
        for (int i = 1; i < lower.length(); i++) {
            if (lower.charAt(i) != lower.charAt(0)) return true;
        }
        return false;
    }
}
