package com.ixveza.visakapital;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: preferences and the keychain, network and server address, dates and times,
 * amounts and the device's fingerprint support.
 */
public class Utils {

    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

    // Preferences: every value is stored as text, so a key written as text can be read as a
    // number or a flag; a missing key reads as "" (0, false).

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void savePref(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void savePref(Context context, String key, boolean value) {
        savePref(context, key, String.valueOf(value));
    }

    public static void savePref(Context context, String key, long value) {
        savePref(context, key, String.valueOf(value));
    }

    public static String getPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static boolean getBoolPref(Context context, String key) {
        return "true".equals(getPref(context, key));
    }

    public static long getLongPref(Context context, String key) {
        return parceLong(getPref(context, key));
    }

    /**
     * The secrets "password" and "pin", kept in a private preferences file of their own; a missing
     * one reads as "".
     */
    public static void keychainSet(Context context, String key, String value) {
        context.getSharedPreferences(context.getPackageName() + "_keychain", Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }

    public static String keychainGet(Context context, String key) {
        return context.getSharedPreferences(context.getPackageName() + "_keychain", Context.MODE_PRIVATE)
                .getString(key, "");
    }

    /** The chosen language, "ru" until one is chosen. */
    public static String getLang(Context context) {
        String lang = getPref(context, "lang");
        return lang.isEmpty() ? "ru" : lang;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The server's base address, ending in "/", from the system property "visakapital.url". The
     * callers' try blocks catch ParseException, so it is declared here.
     */
    public static String getURL() throws ParseException {
        return System.getProperty("visakapital.url", "http://127.0.0.1:8080/");
    }

    /** The response body as UTF-8 text. */
    public static String getResponseBody(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    public static String ObjectToJson(Object object) {
        return new Gson().toJson(object);
    }

    /** The number in the text, or 0 when it is not one (null, "", "abc"). */
    public static int parceInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The number in the text, or 0 when it is not one (null, "", "abc"). */
    public static long parceLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Seconds since the epoch. */
    public static long currentSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** Today as dd.MM.yyyy. */
    public static String today() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /** Now as dd.MM.yyyy HH:mm:ss. */
    public static String todayWithSeconds() {
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Seconds gone since a time written by todayWithSeconds. An empty or null text counts as
     * long ago (the seconds since the epoch); other text that is no such time throws.
     */
    public static long secondsGoneFromDate(String date) throws ParseException {
        if (date == null || date.isEmpty()) {
            return currentSeconds();
        }
        Date then = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(date);
        return currentSeconds() - then.getTime() / 1000;
    }

    /** Seconds as mm:ss, for example 65 gives "01:05". */
    public static String secondsToString(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Seconds left of the wait for a code: the prefs "waiting" (seconds) less the time gone since
     * "register_timestamp" (epoch seconds); 0 when there is none left.
     */
    public static long timeLeftToConfirm(Context context) {
        long left = getLongPref(context, "waiting")
                - (currentSeconds() - getLongPref(context, "register_timestamp"));
        return left > 0 ? left : 0;
    }

    /**
     * A session id is stored and the last server answer (param "lastConnectionTime") is less than
     * five minutes old.
     */
    public static boolean isSessionValid(Context context) {
        if (getPref(context, "sid").isEmpty()) {
            return false;
        }
        try {
            return secondsGoneFromDate(new DBHelper(context).getParam("lastConnectionTime")) < 300;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * A typed amount in whole units with up to two decimals to tiyin (hundredths): "500.5" gives
     * 50050; empty or unparsable text gives 0, further decimals are dropped.
     */
    public static long strToTiyin(String value) {
        try {
            return new BigDecimal(value.trim()).movePointRight(2).setScale(0, RoundingMode.DOWN).longValue();
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * The number with its whole part in groups of three joined by the separator. With tiyin the
     * value is in hundredths and shows as units with two decimals ("123456" gives "1 234.56");
     * without, it shows as it is ("1000000" gives "1 000 000"). An empty or null value gives "",
     * a value that is not a number comes back as it is.
     */
    public static String correctSumma(String separator, String value, boolean tiyin) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        BigDecimal number;
        try {
            number = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }
        if (tiyin) {
            number = number.movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
        }
        String plain = number.abs().toPlainString();
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);

        StringBuilder sb = new StringBuilder(number.signum() < 0 ? "-" : "");
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                sb.append(separator);
            }
            sb.append(whole.charAt(i));
        }
        if (dot >= 0) {
            sb.append(plain.substring(dot));
        }
        return sb.toString();
    }

    /**
     * The digits in groups of size from the right, the first group padded with leading zeros:
     * "1234" and 3 give {{0,0,1},{2,3,4}}.
     */
    public static byte[][] groups(String digits, int size) {
        int count = (digits.length() + size - 1) / size;
        int pad = count * size - digits.length();
        byte[][] groups = new byte[count][size];
        for (int i = 0; i < digits.length(); i++) {
            int at = pad + i;
            groups[at / size][at % size] = (byte) (digits.charAt(i) - '0');
        }
        return groups;
    }

    /** Upper-cases, in place, the first character that is a letter. */
    public static void toUpperCaseFirstLetter(StringBuilder sb) {
        for (int i = 0; i < sb.length(); i++) {
            if (Character.isLetter(sb.charAt(i))) {
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                return;
            }
        }
    }

    /** The device has fingerprint hardware with at least one fingerprint enrolled. */
    public static boolean checkFingerprintCompatibility(Context context) {
        FingerprintManager fm = context.getSystemService(FingerprintManager.class);
        return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }
}
