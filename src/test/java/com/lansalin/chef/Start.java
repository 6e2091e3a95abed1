package com.lansalin.chef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, with Robolectric as its Android host; not part of the plain test run:
 * <pre>
 * mvn -q test -Dtest=Start -Dapi=http://127.0.0.1:8080 -Dcode=4321 -Dseconds=60 [-Ddevice=D -Dtoken=T] [-Dcalls="setToken abc;getToken"]
 * </pre>
 * It launches MainActivity and plays the page's part through the "AoCBridge" object that the
 * activity registers: the calls given in -Dcalls (name and arguments, ";" between calls), then
 * startWatch. It starts the service from the intent that startWatch sent, as Android would, and
 * runs its loop for the given seconds, the clock kept with real time. Each notification is printed
 * as it is posted and tapped, which hands its order id to the page. At the end it calls stopWatch.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launch.get();
        AoCBridge page = (AoCBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("AoCBridge");
        System.out.println("MainActivity launched; the page has AoCBridge " + page.getVersion());
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("asked for POST_NOTIFICATIONS; granted, as the user would");
            shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        }
        shadowOf(app).clearNextStartedActivities();
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.isBlank()) pageCall(page, call.trim().split("\\s+"));
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened != null) System.out.println("opened: " + opened.getAction() + " " + opened.getData());

        String api = System.getProperty("api", "http://127.0.0.1:8080");
        String code = System.getProperty("code", "");
        if (System.getProperty("device") != null || System.getProperty("token") != null) {
            page.startWatch(api, code, System.getProperty("device", ""), System.getProperty("token", ""));
        } else {
            page.startWatch(api, code);
        }
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<OrderWatchService> service =
                Robolectric.buildService(OrderWatchService.class, start).create().startCommand(0, 1);
        System.out.println("OrderWatchService started in the foreground for " + page.getApi()
                + "; isWatching " + page.isWatching());

        Looper looper = watchLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, Notification> shown = new HashMap<>();
        Map<Integer, String> texts = new HashMap<>();
        int logs = 0;
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60L);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(250);
            shadowOf(looper).idleFor(Duration.ofMillis(250));
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                String text = n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                boolean status = sbn.getId() == OrderWatchService.NOTIF_WATCH;
                if (shown.put(sbn.getId(), n) == n || status && text.equals(texts.get(sbn.getId()))) continue;
                texts.put(sbn.getId(), text);
                System.out.println("notification: " + text);
                if (status) continue;
                n.contentIntent.send();
                launch.newIntent(shadowOf(app).getNextStartedActivity());
                System.out.println("  tapped; the page opens order " + page.consumePendingOrder());
            }
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("AoCChef");
            for (; logs < items.size(); logs++) System.out.println("log: " + items.get(logs).msg);
        }
        page.stopWatch();
        if (shadowOf(app).getNextStoppedService() != null) service.destroy();
        System.out.println("stopWatch; isWatching " + page.isWatching() + "; relay token "
                + (page.getToken().isEmpty() ? "none (not enrolled)" : "held"));
    }

    /** Calls a bridge method by name with string arguments, as the page's JavaScript does. */
    private static void pageCall(AoCBridge page, String[] words) throws Exception {
        for (Method m : AoCBridge.class.getMethods()) {
            if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1) {
                Object[] args = java.util.Arrays.copyOfRange(words, 1, words.length, Object[].class);
                System.out.println("page: " + String.join(" ", words) + " -> " + m.invoke(page, args));
                return;
            }
        }
        System.out.println("page: no bridge method " + String.join(" ", words));
    }

    /** The looper of the service's "aoc-watch" thread, the newest if there were several. */
    static Looper watchLooper() {
        HandlerThread newest = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.isAlive() && "aoc-watch".equals(t.getName())
                    && (newest == null || t.getId() > newest.getId())) newest = (HandlerThread) t;
        }
        return newest.getLooper();
    }
}
