/*
 * Runs a foreground Android service that, on a background HandlerThread, repeatedly asks a web
 * site for new order events and posts each one as a notification. Each round of the poller
 * runnable calls tick. Tick reads the stored API base and code from shared preferences, enrolls
 * for a device token if none is stored, and takes a baseline cursor once. It then long-polls the
 * wait endpoint and advances the stored cursor past each event it notifies about. If a relay
 * endpoint answers 404, 405 or 501, a persisted flag sends later rounds to legacy polling, which
 * diffs the order list against a stored set of seen ids. The preferences file holds all of this
 * state, so progress survives process death; onCreate must run before onStartCommand because the
 * handler it builds is used there.
 */
package com.lansalin.chef;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that watches for new orders.
 *
 * Connects to the site's event relay (/api/push/wait, long-poll) and turns each
 * event (a new order, a quote request, an unaccepted-order reminder) into a native
 * Android notification.
 *
 * Enrolls the device once with the stored API code, persists the device token +
 * cursor, long-polls for new events, and falls back to legacy order-diffing if the
 * site doesn't support the relay. The loop runs on a HandlerThread.
 */
public class OrderWatchService extends Service {

    private static final String TAG = "AoCChef";
    /**
     * Name of the one preferences file every read and write below uses in private mode; the keys
     * are public so other code can reach the same values.
     */
    public static final String PREF = "aoc_chef_prefs";
    public static final String KEY_API = "api";
    public static final String KEY_CODE = "code";
    public static final String KEY_SEEN = "seen_ids"; // legacy fallback only
    /**
     * Read with a default of true, so watching counts as enabled until an explicit STOP stores
     * false.
     */
    public static final String KEY_WATCH = "watch_enabled";
    /**
     * Marks that a baseline exists; written by enroll, takeBaseline, each parsed relay response
     * and each legacy round.
     */
    public static final String KEY_INIT = "baseline_done";

    // Relay state keys (persisted so the watcher survives process death).
    public static final String KEY_TOKEN = "relay_token";
    /**
     * Highest event sequence already handled; when absent, the read falls back to CURSOR_NONE,
     * which forces a baseline before the first wait.
     */
    public static final String KEY_CURSOR = "relay_cursor";
    /**
     * Server-assigned device id, sent in register bodies and URL-encoded on each wait request.
     */
    public static final String KEY_DEVICE = "relay_device";
    /**
     * Once true, tick skips the relay and goes straight to legacyTick, and nextDelay switches to
     * the fixed legacy interval.
     */
    public static final String KEY_LEGACY = "relay_legacy";

    /**
     * Shared id for the foreground notification and every status update, so setWatchStatus
     * replaces that entry rather than adding one.
     */
    public static final int NOTIF_WATCH = 1001;
    /**
     * notifyEvent routes request kinds to CH_REQ, reminder kinds to CH_REM and all other kinds to
     * CH_NEW.
     */
    public static final String CH_NEW = "aoc_new_orders";
    public static final String CH_REQ = "aoc_new_requests";
    public static final String CH_REM = "aoc_reminders";
    /**
     * Used only for the ongoing status notification.
     */
    public static final String CH_WATCH = "aoc_watch";

    /** Legacy fallback poll interval (only used if the relay endpoint is unavailable). */
    private static final long LEGACY_POLL_MS = 30000L;
    /** Server long-poll hold time. */
    private static final long RELAY_WAIT_MS = 30000L;
    /** HTTP read timeout used for the long-poll (must exceed RELAY_WAIT_MS). */
    private static final long RELAY_READ_TIMEOUT = RELAY_WAIT_MS + 5000L;
    /** Reconnect backoff range after a relay failure. */
    private static final long RECONNECT_MS = 1000L;
    /**
     * Upper bound for backoffMs after repeated relay failures.
     */
    private static final long BACKOFF_MAX_MS = 60000L;

    /** Sentinel for "no cursor yet — take a baseline". */
    private static final int CURSOR_NONE = -1;

    /**
     * Looper thread that runs every tick, keeping the blocking HTTP calls off the main thread.
     */
    private HandlerThread thread;
    private Handler handler;
    /**
     * Delay before the next relay round; reset to RECONNECT_MS after a 200 reply with a body,
     * raised on failures.
     */
    private long backoffMs = RECONNECT_MS;

    /**
     * One watch round that reschedules itself, so only one copy should be pending; onStartCommand
     * removes any pending copy before posting.
     */
    private final Runnable poller = new Runnable() {
        @Override public void run() {
            try {
                tick();
            } catch (Exception e) {
                // Catching here keeps an unexpected error from ending the loop; the round is still
                // rescheduled below.
                Log.w(TAG, "watch tick error: " + e.getMessage());
            }
            // Re-read from preferences each round, so a stored false ends the chain at this point.
            if (isEnabled()) {
                // The long-poll itself waits server-side, so the next round only
                // waits for the current backoff (or the legacy interval).
                handler.postDelayed(this, nextDelay());
            } else {
                stopSelf();
            }
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // Channels must exist before startAsForeground posts on CH_WATCH on Android O and later.
        createChannels();
        thread = new HandlerThread("aoc-watch");
        thread.start();
        // Posting poller to this handler runs tick on the new thread.
        handler = new Handler(thread.getLooper());
        // Entering the foreground here as well as in onStartCommand puts the ongoing notification
        // up before the first round.
        startAsForeground();
    }

    private boolean isEnabled() {
        return getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(KEY_WATCH, true);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Explicit stop request.
        if (intent != null && "STOP".equals(intent.getAction())) {
            // Storing false before stopping means a round still running reads isEnabled as false
            // and does not reschedule.
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean(KEY_WATCH, false).apply();
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating the service after this stop.
            return START_NOT_STICKY;
        }
        // Any other start, including the null intent of a sticky restart, re-enables watching.
        getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean(KEY_WATCH, true).apply();
        startAsForeground();
        // Removing first keeps a repeated start from running two poller chains side by side.
        handler.removeCallbacks(poller);
        // Fire immediately so a fresh enable checks instantly.
        handler.post(poller);
        // START_STICKY lets the system restart the service after it is killed, delivering a null
        // intent that the branch above treats as enable.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private long nextDelay() {
        // Read after tick, so a round that just switched to legacy already gets the 30 s spacing.
        boolean legacy = getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(KEY_LEGACY, false);
        // The long-poll already blocks server-side, so no artificial spacing needed;
        // legacy polling uses its fixed interval.
        return legacy ? LEGACY_POLL_MS : backoffMs;
    }

    private void startAsForeground() {
        Notification n = new NotificationCompat.Builder(this, CH_WATCH)
                .setSmallIcon(R.drawable.ic_stat_chef)
                .setContentTitle("Order Watch Active")
                .setContentText("Instant relay connected — you'll be alerted the moment an order lands.")
                .setOngoing(true)
                .setContentIntent(openAppPendingIntent())
                .build();
        // On Android Q and later the foreground service type is passed explicitly as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_WATCH, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_WATCH, n);
        }
    }

    private void createChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later; older versions ignore the channel ids given
        // to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CH_NEW, "New Orders", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Fires the instant an order is placed on the website.");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);

            NotificationChannel req = new NotificationChannel(
                    CH_REQ, "Custom Requests", NotificationManager.IMPORTANCE_HIGH);
            req.setDescription("Fires when a catering quote request comes in.");
            req.enableVibration(true);
            nm.createNotificationChannel(req);

            NotificationChannel rem = new NotificationChannel(
                    CH_REM, "Order Reminders", NotificationManager.IMPORTANCE_HIGH);
            rem.setDescription("Nudges about orders that haven't been accepted yet.");
            rem.enableVibration(true);
            nm.createNotificationChannel(rem);

            // Low importance keeps the persistent status from sounding or popping up.
            NotificationChannel watch = new NotificationChannel(
                    CH_WATCH, "Order Watch", NotificationManager.IMPORTANCE_LOW);
            watch.setDescription("Persistent status while the relay is connected.");
            nm.createNotificationChannel(watch);
        }
    }

    // ---------- Relay poll ----------

    private void tick() {
        // apply writes asynchronously but updates the in-memory values at once, so later reads in
        // the same round, such as the token after enroll, see them.
        SharedPreferences prefs = getSharedPreferences(PREF, MODE_PRIVATE);
        String apiBase = prefs.getString(KEY_API, "").trim();
        String code = prefs.getString(KEY_CODE, "").trim();
        if (apiBase.isEmpty() || code.isEmpty()) return; // not registered yet
        // Dropping one trailing slash keeps joined paths from doubling it; a base ending in /shop/
        // becomes /shop, giving /shop/api/push/wait.
        if (apiBase.endsWith("/")) apiBase = apiBase.substring(0, apiBase.length() - 1);

        // Legacy mode bypasses the token, the baseline and the long-poll entirely.
        boolean legacy = prefs.getBoolean(KEY_LEGACY, false);
        if (legacy) {
            legacyTick(prefs, apiBase, code);
            return;
        }

        // Establish (or refresh) the device token.
        String token = prefs.getString(KEY_TOKEN, "");
        // If enrollment succeeds but the reply carried no token, the round ends and the next round
        // enrolls again.
        if (token.isEmpty()) {
            if (!enroll(prefs, apiBase, code)) return;
            token = prefs.getString(KEY_TOKEN, "");
            if (token.isEmpty()) return;
        }

        // Take a baseline once so existing/old events never fire as alerts.
        long cursor = prefs.getLong(KEY_CURSOR, CURSOR_NONE);
        // Since enroll also writes a cursor, this branch runs when a token is stored but no cursor
        // is.
        if (cursor == CURSOR_NONE) {
            if (!takeBaseline(prefs, apiBase, token)) return;
            cursor = prefs.getLong(KEY_CURSOR, 0L);
        }

        // Long-poll for events since the cursor.
        String device = prefs.getString(KEY_DEVICE, "");
        // With cursor 42 the request is /api/push/wait?since=42, plus &device= and the encoded id
        // when one is stored.
        StringBuilder url = new StringBuilder(apiBase).append("/api/push/wait?since=").append(cursor);
        if (!device.isEmpty()) {
            // UTF-8 is always available in Java, so the catch only satisfies the checked
            // exception.
            try { url.append("&device=").append(URLEncoder.encode(device, "UTF-8")); }
            catch (Exception ignore) { }
        }

        // The read timeout exceeds the server hold by 5 s, so a hold that ends with no events
        // returns a reply instead of timing out.
        HttpResult res = httpGet(url.toString(), code, token, RELAY_READ_TIMEOUT);
        // httpGet returns null on any exception, so this covers network errors and timeouts.
        if (res == null) {
            // Transient failure — back off.
            backoffMs = Math.min(BACKOFF_MAX_MS, Math.max(2000L, backoffMs * 2));
            setWatchStatus("Reconnecting to the relay…");
            return;
        }

        // Site doesn't support the relay (404/405/501 on the new endpoint) — fall back.
        if (res.status == 404 || res.status == 405 || res.status == 501) {
            Log.i(TAG, "relay unsupported (" + res.status + "), using legacy polling");
            // The flag persists, so later rounds go straight to legacyTick.
            prefs.edit().putBoolean(KEY_LEGACY, true).apply();
            // Runs a legacy round now so this round still checks for orders.
            legacyTick(prefs, apiBase, code);
            return;
        }
        if (res.status == 401) {
            // Token rejected — drop it so the next tick re-enrolls.
            Log.i(TAG, "device token rejected, re-enrolling");
            // Only the token is removed; the next enroll sends the stored device id and replaces
            // the cursor with the server's.
            prefs.edit().remove(KEY_TOKEN).apply();
            setWatchStatus("Re-linking this device…");
            return;
        }
        // Any other status, such as 500, is treated like a network failure and backs off.
        if (res.status != 200 || res.body == null) {
            backoffMs = Math.min(BACKOFF_MAX_MS, Math.max(2000L, backoffMs * 2));
            setWatchStatus("Reconnecting to the relay…");
            return;
        }

        backoffMs = RECONNECT_MS; // healthy — reset reconnect backoff
        try {
            JSONObject resp = new JSONObject(res.body);
            long newCursor = resp.optLong("cursor", cursor);
            JSONArray events = resp.optJSONArray("events");
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    JSONObject ev = events.getJSONObject(i);
                    // Events without seq keep the current value; with cursor 40 and events of seq
                    // 41 and 43, the stored cursor becomes 43.
                    newCursor = Math.max(newCursor, ev.optLong("seq", newCursor));
                    notifyEvent(ev);
                }
            }
            // Written only after every event is notified; if parsing fails midway the cursor is
            // not saved, so those events come back next round and may notify again.
            prefs.edit().putLong(KEY_CURSOR, newCursor).putBoolean(KEY_INIT, true).apply();
        } catch (Exception e) {
            Log.w(TAG, "relay parse error: " + e.getMessage());
        }
        // Runs even after a parse error, so the status still shows a fresh check time.
        updateWatchStatus();
    }

    /** Enroll this device with the relay (stores token + cursor). Returns true on success. */
    private boolean enroll(SharedPreferences prefs, String apiBase, String code) {
        // Empty before the first enrollment; the server's deviceId is stored from the reply.
        String did = prefs.getString(KEY_DEVICE, "");
        String label = prefs.getString("device_label", "Avery Lane · Android");
        // The JSON is built by hand, so every value passes through escape to keep quotes,
        // backslashes and line breaks from breaking the string.
        String body = "{\"deviceId\":\"" + escape(did) + "\",\"label\":\"" + escape(label)
                + "\",\"platform\":\"android\",\"appVersion\":\"" + escape(AoCBridge.APP_VERSION) + "\"}";
        // Passing an empty token makes applyAuth send the code as X-Auth-Code.
        HttpResult res = httpPostJson(apiBase + "/api/push/register", code, "", body);
        // A 404, 405 or 501 here turns on legacy mode and ends the round; the next round runs
        // legacyTick.
        if (handleUnsupported(prefs, res)) return false;
        // Neither a network failure nor a 401 changes backoffMs, so the next round retries after
        // the current delay.
        if (res == null || res.status == 401) {
            Log.w(TAG, "enrollment needs the one-time passcode");
            return false;
        }
        if (res.status < 200 || res.status >= 300 || res.body == null) return false;
        try {
            JSONObject resp = new JSONObject(res.body);
            SharedPreferences.Editor ed = prefs.edit();
            String tk = resp.optString("token", "");
            // A missing token leaves the stored one as it is; tick then sees an empty token and
            // ends the round.
            if (!tk.isEmpty()) ed.putString(KEY_TOKEN, tk);
            String dev = resp.optString("deviceId", "");
            if (!dev.isEmpty()) ed.putString(KEY_DEVICE, dev);
            // A reply without a cursor stores 0, so the next wait asks for every event since 0.
            ed.putLong(KEY_CURSOR, resp.optLong("cursor", 0L)).putBoolean(KEY_INIT, true);
            ed.apply();
            Log.i(TAG, "enrolled as " + dev);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Register with the device token to take a server-side baseline cursor. */
    private boolean takeBaseline(SharedPreferences prefs, String apiBase, String token) {
        String did = prefs.getString(KEY_DEVICE, "");
        String body = "{\"deviceId\":\"" + escape(did) + "\"}";
        // The code is passed empty, so only the device token authenticates this call.
        HttpResult res = httpPostJson(apiBase + "/api/push/register", "", token, body);
        if (handleUnsupported(prefs, res)) return false;
        // Unlike enroll, only a status of exactly 200 counts as success here.
        if (res == null || res.status != 200 || res.body == null) return false;
        try {
            JSONObject resp = new JSONObject(res.body);
            SharedPreferences.Editor ed = prefs.edit();
            String dev = resp.optString("deviceId", "");
            if (!dev.isEmpty()) ed.putString(KEY_DEVICE, dev);
            // A reply without a cursor stores 0.
            ed.putLong(KEY_CURSOR, resp.optLong("cursor", 0L)).putBoolean(KEY_INIT, true);
            ed.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** If the relay endpoint is missing, switch to legacy polling. */
    private boolean handleUnsupported(SharedPreferences prefs, HttpResult res) {
        // Same three statuses tick checks for the wait endpoint; a null result returns false so
        // callers handle it themselves.
        if (res != null && (res.status == 404 || res.status == 405 || res.status == 501)) {
            Log.i(TAG, "relay unsupported (" + res.status + "), using legacy polling");
            prefs.edit().putBoolean(KEY_LEGACY, true).apply();
            return true;
        }
        return false;
    }

    /** Render a relayed event as a native notification. */
    private void notifyEvent(JSONObject ev) {
        // A missing kind reads as empty and falls through to the new-order channel.
        String kind = ev.optString("kind", "");
        // Status updates don't get their own notification.
        if ("status".equals(kind) || "reqstatus".equals(kind)) return;

        String title = ev.optString("title", "New Order");
        String body = ev.optString("body", "");
        String refId = ev.optString("refId", "");

        String channel = "request".equals(kind) ? CH_REQ
                : "reminder".equals(kind) ? CH_REM : CH_NEW;

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_stat_chef)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory("request".equals(kind) ? NotificationCompat.CATEGORY_EMAIL
                        : NotificationCompat.CATEGORY_MESSAGE)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 300, 150, 300})
                .setAutoCancel(true)
                .setContentIntent(openOrderPendingIntent(refId));

        // A refId gives a stable id, so a later notification for the same order replaces the
        // earlier one, using the same scheme as notifyLegacyOrder. Without a refId, masking the
        // clock to 31 bits gives a non-negative id.
        int nid = refId.isEmpty() ? (int) (System.currentTimeMillis() & 0x7FFFFFFF)
                : ("order-" + refId).hashCode();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(nid, b.build());
    }

    // ---------- Legacy polling fallback ----------

    private void legacyTick(SharedPreferences prefs, String apiBase, String code) {
        // Sends the stored token if any, else the code, with a 12 s read timeout because this
        // request is not held by the server.
        HttpResult res = httpGet(apiBase + "/api/orders", code,
                prefs.getString(KEY_TOKEN, ""), 12000L);
        // Failures only update the status text; backoffMs stays as it is, since legacy spacing is
        // fixed at LEGACY_POLL_MS.
        if (res == null || res.status < 200 || res.status >= 300) {
            setWatchStatus("Reconnecting…");
            return;
        }
        String body = res.body;
        if (body == null) { setWatchStatus("Reconnecting…"); return; }

        // Copied because Android forbids changing the set that getStringSet returns.
        Set<String> seen = new HashSet<>(prefs.getStringSet(KEY_SEEN, new HashSet<String>()));
        // The relay path also sets KEY_INIT, so a legacy baseline also needs a saved seen set.
        boolean baselineDone = prefs.getBoolean(KEY_INIT, false) && prefs.contains(KEY_SEEN);
        try {
            JSONArray arr = new JSONArray(body);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String id = o.optString("id", "");
                if (id.isEmpty()) continue;
                // On the first legacy round every id is recorded without alerting, so orders that
                // already exist do not fire.
                if (baselineDone) {
                    if (!seen.contains(id)) notifyLegacyOrder(o);
                }
                // Ids are never removed, so the set only grows, even for orders missing from later
                // responses.
                seen.add(id);
            }
        } catch (Exception e) {
            Log.w(TAG, "parse error: " + e.getMessage());
        }
        // Saved even after a parse error, keeping the ids gathered before it.
        prefs.edit().putStringSet(KEY_SEEN, seen).putBoolean(KEY_INIT, true).apply();
        updateWatchStatus();
    }

    private void notifyLegacyOrder(JSONObject o) {
        String id = o.optString("id", "");
        String status = o.optString("status", "Received");
        boolean urgent = o.optBoolean("isUrgent", false);
        String summary = orderSummary(o);
        // Falls back to subtotal, then 0; Locale.US forces a dot, so 12.5 becomes $12.50.
        String totalStr = "$" + String.format(Locale.US, "%.2f",
                o.optDouble("total", o.optDouble("subtotal", 0)));

        // Id 17 marked urgent gives "New Order #17 [URGENT]".
        String title = "New Order #" + id + (urgent ? " [URGENT]" : "");
        StringBuilder text = new StringBuilder();
        // The text reads summary — total · status, or just total · status when there are no lines.
        if (summary != null && !summary.isEmpty()) text.append(summary).append(" — ");
        text.append(totalStr).append(" · ").append(status);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_NEW)
                .setSmallIcon(R.drawable.ic_stat_chef)
                .setContentTitle(title)
                .setContentText(text.toString())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text.toString()))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openOrderPendingIntent(id));

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(("order-" + id).hashCode(), b.build());
    }

    private String orderSummary(JSONObject o) {
        try {
            JSONArray lines = o.optJSONArray("lines");
            if (lines == null) return null;
            StringBuilder sb = new StringBuilder();
            // At most the first three item names, joined with commas; an unnamed line shows as
            // Item.
            for (int i = 0; i < Math.min(3, lines.length()); i++) {
                JSONObject l = lines.getJSONObject(i);
                if (sb.length() > 0) sb.append(", ");
                sb.append(l.optString("itemName", "Item"));
            }
            return sb.toString();
        } catch (Exception e) {
            // A malformed line returns null, and the caller then leaves the summary out.
            return null;
        }
    }

    private void setWatchStatus(String text) {
        Notification n = new NotificationCompat.Builder(this, CH_WATCH)
                .setSmallIcon(R.drawable.ic_stat_chef)
                .setContentTitle("Order Watch Active")
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(openAppPendingIntent())
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reusing NOTIF_WATCH updates the foreground notification in place.
        nm.notify(NOTIF_WATCH, n);
    }

    private void updateWatchStatus() {
        // Short time format in the device locale, showing when this check finished.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        setWatchStatus("Relay live · last check " + time);
    }

    private PendingIntent openAppPendingIntent() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent openOrderPendingIntent(String orderId) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(MainActivity.EXTRA_ORDER_ID, orderId == null ? "" : orderId);
        // A request code per order id keeps PendingIntents apart; with one shared code,
        // FLAG_UPDATE_CURRENT would rewrite the order extra in earlier notifications.
        return PendingIntent.getActivity(this, ("pi-" + orderId).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---------- HTTP (sends X-Device-Token or X-Auth-Code) ----------

    private static final class HttpResult {
        /**
         * Status plus body text; for 4xx and 5xx the body comes from the error stream, or is empty
         * when there is none.
         */
        final int status;
        final String body;
        HttpResult(int s, String b) { status = s; body = b; }
    }

    /**
     * Sends at most one auth header, and none when both values are empty.
     */
    private static void applyAuth(HttpURLConnection conn, String code, String token) {
        // Prefer the device token; fall back to the auth code.
        if (token != null && !token.isEmpty()) conn.setRequestProperty("X-Device-Token", token);
        else if (code != null && !code.isEmpty()) conn.setRequestProperty("X-Auth-Code", code);
    }

    /**
     * Returns null on any exception, which callers treat as a transient failure; HTTP error
     * statuses still come back as results.
     */
    private static HttpResult httpGet(String url, String code, String token, long readTimeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            // The int cast fits the 35000 and 12000 ms values passed in.
            conn.setReadTimeout((int) readTimeoutMs);
            applyAuth(conn, code, token);
            conn.setRequestProperty("Accept", "application/json");
            int status = conn.getResponseCode();
            return new HttpResult(status, readBody(conn, status));
        } catch (Exception e) {
            Log.w(TAG, "http error: " + e.getMessage());
            return null;
        } finally {
            // Disconnect runs on success and failure, after the body has been fully read.
            if (conn != null) conn.disconnect();
        }
    }

    private static HttpResult httpPostJson(String url, String code, String token, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            // Fixed 15 s read timeout for register calls.
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            applyAuth(conn, code, token);
            conn.setRequestProperty("Accept", "application/json");
            OutputStream os = conn.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.flush();
            os.close();
            int status = conn.getResponseCode();
            return new HttpResult(status, readBody(conn, status));
        } catch (Exception e) {
            Log.w(TAG, "http post error: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readBody(HttpURLConnection conn, int status) throws Exception {
        // Error statuses read the error stream, so a 404 body does not throw; that stream can be
        // null, which gives an empty body.
        InputStream is = (status >= 200 && status < 400)
                ? conn.getInputStream() : conn.getErrorStream();
        if (is == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }

    private static String escape(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the ones added for quotes are not doubled again;
        // carriage returns and newlines become spaces.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }

    @Override public void onDestroy() {
        // Drops the pending poller so no round is queued after destruction; quitSafely then lets a
        // running round finish before the thread ends.
        handler.removeCallbacksAndMessages(null);
        thread.quitSafely();
        super.onDestroy();
    }
}
