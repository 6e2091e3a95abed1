package com.lansalin.chef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.lansalin.site.RestaurantSite;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 4, 8, 9, 10 and 11: the service against the site stand-in, started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = app.getSharedPreferences("aoc_chef_prefs", Context.MODE_PRIVATE);
    private RestaurantSite site;
    private ActivityController<MainActivity> launch;
    private AoCBridge page;
    private ServiceController<OrderWatchService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (site != null) site.stop();
    }

    /** Launches the app, calls startWatch as the page does and starts the service it asked for. */
    private ShadowLooper watch(boolean relay, String code) throws Exception {
        site = new RestaurantSite(0, "4321", relay, 200);
        launch = Robolectric.buildActivity(MainActivity.class).setup();
        page = (AoCBridge) shadowOf(launch.get().getBridge().getWebView()).getJavascriptInterface("AoCBridge");
        page.startWatch("http://127.0.0.1:" + site.port() + "/", code);
        service = Robolectric.buildService(OrderWatchService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        ShadowLooper looper = shadowOf(Start.watchLooper());
        looper.idle();
        return looper;
    }

    private List<Notification> posted(String channel) {
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (n.getChannelId().equals(channel)) found.add(n);
        }
        return found;
    }

    private static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

    private static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

    private String status() { return text(shadowOf(nm).getNotification(OrderWatchService.NOTIF_WATCH)); }

    @Test
    public void relayPostsEachEventOnItsChannelOnceAndATapOpensTheOrder() throws Exception {
        ShadowLooper looper = watch(true, "4321");
        assertEquals("device-1", prefs.getString("relay_device", ""));
        assertFalse(page.getToken().isEmpty());
        assertEquals("Order Watch Active", title(shadowOf(service.get()).getLastForegroundNotification()));
        for (String ch : new String[] {"aoc_new_orders", "aoc_new_requests", "aoc_reminders", "aoc_watch"}) {
            assertEquals(ch, nm.getNotificationChannel(ch).getId());
        }

        site.addOrder("{\"total\":12.5,\"lines\":[{\"itemName\":\"Jollof\"}]}");
        site.publish("{\"kind\":\"request\",\"title\":\"Quote\",\"body\":\"80 guests\",\"refId\":\"Q7\"}");
        site.publish("{\"kind\":\"status\",\"title\":\"Order 1 ready\",\"refId\":\"S1\"}");
        site.publish("{\"kind\":\"reminder\",\"title\":\"Not accepted\",\"body\":\"#9 waits\",\"refId\":\"9\"}");
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals("New Order #1", title(posted("aoc_new_orders").get(0)));
        assertEquals("Jollof — $12.50", text(posted("aoc_new_orders").get(0)));
        assertEquals("Quote", title(posted("aoc_new_requests").get(0)));
        assertEquals("Not accepted", title(posted("aoc_reminders").get(0)));
        assertEquals(4, shadowOf(nm).size());
        assertEquals(4L, prefs.getLong("relay_cursor", -1));
        assertTrue(status().startsWith("Relay live · last check "));

        Notification order = posted("aoc_new_orders").get(0);
        nm.cancelAll();
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(nm).size());

        order.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        launch.newIntent(tap);
        assertEquals("1", page.consumePendingOrder());
    }

    @Test
    public void wrongPairingCodeLeavesTheDeviceUnenrolled() throws Exception {
        watch(true, "0000");
        assertEquals("", page.getToken());
        assertEquals("", prefs.getString("relay_device", ""));
        assertEquals(-1L, prefs.getLong("relay_cursor", -1));
    }

    @Test
    public void rejectedTokenIsDroppedAndTheDeviceReEnrolls() throws Exception {
        ShadowLooper looper = watch(true, "4321");
        page.setToken("stale");
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals("", page.getToken());
        assertEquals("Re-linking this device…", status());
        looper.idleFor(Duration.ofSeconds(1));
        assertNotEquals("", page.getToken());
        assertNotEquals("stale", page.getToken());
        assertEquals("device-1", prefs.getString("relay_device", ""));
    }

    @Test
    public void unreachableSiteShowsReconnectingAndBacksOff() throws Exception {
        ShadowLooper looper = watch(true, "4321");
        site.stop();
        site = null;
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals("Reconnecting to the relay…", status());
        assertEquals(2000L, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }

    @Test
    public void siteWithoutTheRelayIsPolledAndOnlyLaterOrdersArePosted() throws Exception {
        ShadowLooper looper = watch(false, "4321");
        assertTrue(prefs.getBoolean("relay_legacy", false));
        site.addOrder("{\"id\":\"A1\",\"total\":8}");
        looper.idleFor(Duration.ofSeconds(30));
        assertTrue(posted("aoc_new_orders").isEmpty());

        site.addOrder("{\"id\":\"A2\",\"total\":12.5,\"isUrgent\":true,\"status\":\"Paid\",\"lines\":["
                + "{\"itemName\":\"A\"},{\"itemName\":\"B\"},{\"itemName\":\"C\"},{\"itemName\":\"D\"}]}");
        looper.idleFor(Duration.ofSeconds(30));
        List<Notification> orders = posted("aoc_new_orders");
        assertEquals(1, orders.size());
        assertEquals("New Order #A2 [URGENT]", title(orders.get(0)));
        assertEquals("A, B, C — $12.50 · Paid", text(orders.get(0)));
    }

    @Test
    public void stopWatchAndTheStopActionEndTheWatch() throws Exception {
        watch(true, "4321");
        page.stopWatch();
        assertEquals("0", page.isWatching());
        assertEquals(OrderWatchService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        service.startCommand(0, 2);
        assertEquals("1", page.isWatching());
        service.withIntent(new Intent(app, OrderWatchService.class).setAction("STOP")).startCommand(0, 3);
        assertEquals("0", page.isWatching());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
