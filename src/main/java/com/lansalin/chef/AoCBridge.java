package com.lansalin.chef;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The `AoCBridge` Java class is the bridge between the web frontend and the native Android code.
 * <p>
 * It starts and stops the order watch service and stores the API address, pairing code and
 * relay settings in SharedPreferences.
 */
public class AoCBridge {

    /**
     * Returned to the page by getVersion().
     */
    public static final String APP_VERSION = "1.6";
    private final Context ctx;

    // Set when a launch Intent carries an order id; the page reads & clears
    // it via consumePendingOrder().
    private static volatile String pendingOrderId;
    /**
     * Null or empty ids are ignored, so they never clear an id still waiting. A newer id replaces
     * one the page hasn't consumed yet.
     */
    public static void setPendingOrder(String id) {
        if (id != null && !id.isEmpty()) pendingOrderId = id;
    }

    /**
     * Holds the application context, so the bridge doesn't keep an activity alive.
     */
    public AoCBridge(Context c) { this.ctx = c.getApplicationContext(); }

    @JavascriptInterface
    public void startWatch(String api, String code, String relayDevice, String relayToken) {
        SharedPreferences.Editor editor = prefs().edit();
        // The API address is always overwritten, with "" for null. Code and relay values below are
        // only written when non-blank, so a blank argument keeps the stored value.
        editor.putString(OrderWatchService.KEY_API, api == null ? "" : api.trim());
        if (code != null && !code.trim().isEmpty())
            editor.putString(OrderWatchService.KEY_CODE, code.trim());
        if (relayDevice != null && !relayDevice.trim().isEmpty())
            editor.putString(OrderWatchService.KEY_DEVICE, relayDevice.trim());
        if (relayToken != null && !relayToken.trim().isEmpty())
            editor.putString(OrderWatchService.KEY_TOKEN, relayToken.trim());
        editor.putBoolean(OrderWatchService.KEY_WATCH, true);
        // apply() writes asynchronously. The values are committed to memory before the service is
        // started.
        editor.apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Requesting a permission needs an Activity, so this goes through the live
            // MainActivity. Request code 101 matches MainActivity's own request.
            ActivityCompat.requestPermissions(MainActivity.top,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
        }
        Intent si = new Intent(ctx, OrderWatchService.class);
        // From API 26, starting a service from the background needs startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(si); else ctx.startService(si);
    }

    @JavascriptInterface
    public void startWatch(String api, String code) {
        // Passing "" keeps any stored relay device and token.
        startWatch(api, code, "", "");
    }

    @JavascriptInterface
    public void stopWatch() {
        prefs().edit().putBoolean(OrderWatchService.KEY_WATCH, false).apply();
        ctx.stopService(new Intent(ctx, OrderWatchService.class));
    }

    @JavascriptInterface
    public String isWatching() {
        // Reports "0" until startWatch (or the service) first writes watch_enabled.
        return prefs().getBoolean(OrderWatchService.KEY_WATCH, false) ? "1" : "0";
    }

    @JavascriptInterface
    public String getApi() { return prefs().getString(OrderWatchService.KEY_API, ""); }

    /** Drop the stored relay cursor, device id and token, and clear the
     *  legacy flag. For a full relay sign-out, call stopWatch() too. */
    @JavascriptInterface
    public void resetRelay() {
        prefs().edit().remove(OrderWatchService.KEY_CURSOR).remove(OrderWatchService.KEY_DEVICE)
               .remove(OrderWatchService.KEY_TOKEN)
               .putBoolean(OrderWatchService.KEY_LEGACY, false)
               .apply();
    }

    /** The relay account token (empty string if none is stored). */
    @JavascriptInterface
    public String getToken() { return prefs().getString(OrderWatchService.KEY_TOKEN, ""); }

    /** Store the relay account token. */
    @JavascriptInterface
    public void setToken(String t) {
        // Unlike startWatch, a null or blank token is stored as "", which clears it.
        prefs().edit().putString(OrderWatchService.KEY_TOKEN, t == null ? "" : t.trim()).apply();
    }

    /** Returns the order id captured from a launch Intent (if any) and clears
     *  it so it's only acted on once. Empty string = nothing pending. */
    @JavascriptInterface
    public String consumePendingOrder() {
        // Read then clear, so the page acts on each id once.
        String id = pendingOrderId;
        pendingOrderId = null;
        return id == null ? "" : id;
    }

    /** Open the system screen where the user can exempt AoC Chef from battery
        optimization. Falls back to the app's details page if that fails. */
    @JavascriptInterface
    public void openBatterySettings() {
        try {
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // NEW_TASK is required because ctx is an application context, not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", ctx.getPackageName(), null));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Exception inner) { Log.w("AoCChef", "could not open battery settings: " + inner.getMessage()); }
        }
    }

    /** Native app version. */
    @JavascriptInterface
    public String getVersion() {
        return APP_VERSION;
    }

    @JavascriptInterface
    public void log(String tag) {
        // A null tag is logged as "null".
        Log.i("AoCChef", String.valueOf(tag));
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(OrderWatchService.PREF, Context.MODE_PRIVATE);
    }
}
