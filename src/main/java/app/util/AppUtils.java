package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.callback.ActionListener;
import app.chooser.BaseUpdateDialog;
import app.chooser.ForceUpdateDialog;
import app.chooser.OptionalUpdateDialog;
import app.diagnosis.Logger;

import com.dalraria.CustomApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The app's own static helpers: the saved settings, the device serial, texts for sizes and
 * speeds, and the upgrade dialog.
 */
public final class AppUtils {

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final String[] SPEED_UNITS = {"bps", "Kbps", "Mbps", "Gbps"};

    private AppUtils() {
    }

    private static SharedPreferences store() {
        return CustomApplication.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** A saved setting. */
    public static String getSetting(String key, String def) {
        return store().getString(key, def);
    }

    /** Saves one setting. */
    public static void saveSetting(String key, String value) {
        // commit writes to disk before returning, so a later read in the same process sees the
        // value.
        store().edit().putString(key, value).commit();
    }

    /** Every saved setting. */
    public static Map<String, String> getSavedParams() {
        HashMap<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : store().getAll().entrySet()) {
            // Values saved by other types are turned into text, such as a Boolean true into
            // "true".
            all.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return all;
    }

    /** Saves several settings at once. */
    public static void saveSettings(Map<String, String> values) {
        SharedPreferences.Editor editor = store().edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // All values land in one commit, so they are saved together or not at all.
        editor.commit();
    }

    /** Whether the account signed in through a third party rather than a user name. */
    public static boolean isOuterAuth() {
        // Only the exact text "1" counts; a missing setting reads as "0".
        return "1".equals(getSetting("OUTERAUTH", "0"));
    }

    /** Forgets the saved password. */
    public static void forgetPassword() {
        store().edit().remove("PASSWORD").commit();
    }

    /**
     * Ends the saved session: the password goes, so the login screen does not sign in again
     * by itself, and with clearToken the token too. Without it the token stays for the login
     * screen's sign-out.
     */
    public static void endSession(boolean clearToken) {
        SharedPreferences.Editor editor = store().edit().remove("PASSWORD");
        if (clearToken) {
            editor.remove("TOKEN");
        }
        editor.commit();
    }

    /** The device's serial: 32 upper-case hex digits, the same on every run. */
    public static String getDeviceSerial(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an ANDROID_ID the build fingerprint is hashed instead; the 16-byte MD5 gives 32
        // hex digits.
        return md5(id == null ? Build.FINGERPRINT : id).toUpperCase(Locale.US);
    }

    /** MD5 of the text in hex; "" for none. */
    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte gives two digits even when negative, such as 0xF0 as "f0".
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.error(e.getMessage());
            return "";
        }
    }

    /** A byte count with its unit, such as "12.3 MB". */
    public static String formatBytes(double bytes) {
        int unit = 0;
        // Steps of 1024 up to TB, so 1536 gives "1.5 KB" and 2048 TB stays "2048.0 TB"; negative
        // counts stay in B.
        while (bytes >= 1024 && unit < BYTE_UNITS.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", bytes, BYTE_UNITS[unit]);
    }

    /** A speed in bits per second as its number and its unit. */
    public static String[] splitSpeed(double bitsPerSecond) {
        int unit = 0;
        // Speeds step by 1000, not 1024: 1500000 gives "1.5" and "Mbps".
        while (bitsPerSecond >= 1000 && unit < SPEED_UNITS.length - 1) {
            bitsPerSecond /= 1000;
            unit++;
        }
        return new String[]{String.format(Locale.US, "%.1f", bitsPerSecond), SPEED_UNITS[unit]};
    }

    /** A speed in bits per second with its unit, such as "1.2 Mbps". */
    public static String formatSpeed(double bitsPerSecond) {
        String[] parts = splitSpeed(bitsPerSecond);
        return parts[0] + " " + parts[1];
    }

    /** The upgrade dialog: the forced one or the optional one. Shown by the caller. */
    public static BaseUpdateDialog createUpgradeDialog(Context context, boolean fromLogin, boolean force, String description,
                                 String version, String downloadUrl, ActionListener listener) {
        if (force) {
            return new ForceUpdateDialog(context, true, description, version, downloadUrl, listener);
        }
        return new OptionalUpdateDialog(context, false, description, version, downloadUrl, listener);
    }

    /** The app's version name. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The value of one query parameter of an address; "" when it has none. */
    public static String getQueryParameter(String address, String key) {
        // The query starts at '?', or at '#' only when there is no '?'; pairs split on both, so
        // "a?x=1#y=2" with key y gives "2".
        int start = address.indexOf('?');
        if (start < 0) {
            start = address.indexOf('#');
        }
        if (start < 0 || key.isEmpty()) {
            return "";
        }
        for (String pair : address.substring(start + 1).split("[&#]")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped.
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                try {
                    // Decoding turns '+' into a space; a malformed escape falls back to the raw
                    // text.
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return "";
    }

    /** dp to pixels. */
    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Runs the dispatch tool for a host and gives back what it printed. */
    public static String runDispatch(String host, Context context) {
        // Same rule as the engine: from Android 10 the tool is taken from the native library
        // folder.
        String tool = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? context.getApplicationInfo().nativeLibraryDir + "/libdispatch.so"
                : context.getFilesDir() + "/dispatch";
        StringBuilder out = new StringBuilder();
        try {
            // stderr is merged into stdout, so error text comes back with the output.
            Process process = new ProcessBuilder(tool, host).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
            process.waitFor();
        } catch (Exception e) {
            // The exception's message is added to the output, which may then end in "null".
            out.append(e.getMessage());
        }
        return out.toString();
    }

    /** Puts an unexpected I/O error into logcat, where the diagnosis collects it. */
    public static void logIoError(String message) {
        Log.w("dalraria", "I/O error: " + message);
    }

    /** The host of a server address, without scheme, path or port. */
    public static String getHost(String address) {
        String host = address;
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int path = host.indexOf('/');
        if (path >= 0) {
            host = host.substring(0, path);
        }
        int port = host.lastIndexOf(':');
        if (port >= 0 && host.indexOf(':') == port) {
            host = host.substring(0, port);
        }
        return host;
    }

    /** The MTU of the active network; 0 when it is not known. */
    public static int getActiveMtu(Context context, boolean log) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        LinkProperties link = network == null ? null : cm.getLinkProperties(network);
        // LinkProperties.getMtu exists only from Android 10, so older devices always get 0.
        int mtu = link == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? 0 : link.getMtu();
        if (log) {
            Logger.debug("mtu " + mtu);
        }
        return mtu;
    }
}
