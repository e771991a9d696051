/*
 * Holds the app-wide static state (device id, version, fiscal device name, database name, server
 * address) and the helpers the screens share. loadSettings takes the server address from a string
 * resource and the database name from shared preferences, and saveSettings writes only the name
 * back, so loadSettings has to run before getSERVER_URL gives a usable address. The dialog and
 * toast helpers hand their work to the main thread, so background code can call them. The other
 * helpers check typed input, format amounts the same way on every locale, and convert text to and
 * from Windows-1251 bytes.
 */
package com.alralia.bcashmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State and helpers shared by the whole app.
 */
public class Global {

    /**
     * Built once, when the class loads, from the external storage path.
     */
    public static String FOLDER_bCashMobile = Environment.getExternalStorageDirectory().getPath() + "/bCashMobile/";

    public static String DEVICE_ID = "";
    public static String APP_VERSION = "";
    // Empty until login names the device, since postPars encodes it in every request.
    public static String FISCAL_DEVICE_NAME = "";
    // The database name on the server, edited in the settings dialog.
    public static String COMPANY_NAME = "";

    /**
     * Set only by loadSettings; until then getSERVER_URL gives just COMPANY_NAME.
     */
    private static String SERVER_URL = "";
    private static final String PREFERENCES = "bCashMobile";
    // The fiscal device speaks Windows-1251.
    private static final Charset ANSI = Charset.forName("windows-1251");

    public static class UserInfo {
        public static String g_UserName = "none";
        public static String g_Password = "none";
    }

    /**
     * myDialog passes true for the yes button and false for the no button.
     */
    public interface OnDialogResult {
        void OnDialogResult(boolean res);
    }

    /**
     * A missing COMPANY_NAME preference gives an empty name.
     */
    public static void loadSettings(Activity activity) {
        SERVER_URL = activity.getString(R.string.server_url);
        COMPANY_NAME = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("COMPANY_NAME", "");
    }

    public static void saveSettings(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString("COMPANY_NAME", COMPANY_NAME);
        // apply writes in the background. SERVER_URL is not stored because loadSettings always
        // reads it again from resources.
        editor.apply();
    }

    /**
     * The server's address with the database name after it.
     */
    public static String getSERVER_URL() {
        // No separator is added, so the name joins SERVER_URL exactly as the two strings stand.
        return SERVER_URL + COMPANY_NAME;
    }

    /**
     * Runs r on the main thread: at once when called there, else posted to it.
     */
    private static void onMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            // The posted runnable runs later, so the caller returns before the dialog or toast
            // appears.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * An alert whose message is read as HTML.
     */
    public static void messageBox(final Context context, final String title, final String message) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(Html.fromHtml(message))
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    public static void myToast(final Context context, final String text) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A yes/no question; the answer goes to result.
     */
    public static void myDialog(final Context context, final String title, final String message, final OnDialogResult result) {
        // Closing the dialog with back or by touching outside it calls neither listener, so result
        // may never be called.
        onMainThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.OnDialogResult(true);
                            }
                        })
                        .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.OnDialogResult(false);
                            }
                        })
                        .show();
            }
        });
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Lets an edit through while the text it gives matches the pattern or can still grow into a
     * match, so "12." may be typed on the way to "12.50".
     */
    public static class PartialRegexInputFilter implements InputFilter {

        private Pattern pattern;

        public PartialRegexInputFilter(String regex) {
            pattern = Pattern.compile(regex);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Rebuilds the field's text as it would be after the edit: the text before dstart, the
            // new characters, then the text after dend.
            String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            Matcher matcher = pattern.matcher(text);
            // hitEnd is true when the matcher ran into the end of the text, meaning more
            // characters could still change the outcome. With the pattern \d+\.\d{2}, "12." fails
            // matches() but hits the end, so it passes. "12x" fails at the x, before the end, so
            // it is refused.
            if (matcher.matches() || matcher.hitEnd()) {
                return null;
            }
            // An empty result replaces the inserted characters with nothing, so the typed text
            // never reaches the field.
            return "";
        }
    }

    /**
     * The value with that many decimals and '.' as separator; grouping puts a space between
     * thousands ("1 234.50"), without it the plain form is given ("1234.50").
     */
    public static String doubleToStr(double value, int decimals, boolean grouping) {
        // Fixed symbols make the output the same on every device locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        symbols.setMinusSign('-');
        // "#,##0" sets groups of three digits. Equal minimum and maximum fraction digits always
        // give exactly decimals digits, rounded half-even. Example: doubleToStr(1234.5, 0, true)
        // gives "1 234", and doubleToStr(-1215, 2, true) gives "-1 215.00".
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        format.setGroupingUsed(grouping);
        return format.format(value);
    }

    /**
     * Writes the Windows-1251 bytes of s into buf from offset, never past its end.
     */
    public static void toAnsi(String s, byte[] buf, int offset) {
        if (s == null) return;
        // Characters with no Windows-1251 byte are encoded as '?'. That includes U+0098, which the
        // loop below turns back into 0x98.
        byte[] bytes = s.getBytes(ANSI);
        // Byte i matches char i because the charset uses one byte per character.
        for (int i = 0; i < bytes.length && i < s.length(); i++) {
            if (s.charAt(i) == '\u0098') bytes[i] = (byte) 0x98;
        }
        // The count is cut to the room left. Example: buf of 10 bytes, offset 8 and 5 bytes of
        // text copies only 2. arraycopy still checks the position, so offset must be within 0 to
        // buf.length. The bytes after the copied ones are left as they were.
        System.arraycopy(bytes, 0, buf, offset, Math.max(0, Math.min(bytes.length, buf.length - offset)));
    }

    /**
     * Byte 0x98 has no character in Windows-1251: it is kept as U+0098, so that toAnsi gives the
     * same bytes back.
     */
    public static String toUnicode(byte[] buf, int offset, int len) {
        // The decoder turns the undefined byte 0x98 into U+FFFD, and the replace turns that into
        // U+0098.
        return new String(buf, offset, len, ANSI).replace('\uFFFD', '\u0098');
    }
}
