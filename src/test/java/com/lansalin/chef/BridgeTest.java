package com.lansalin.chef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3, 5 and 6: the page's calls on the bridge that the launched MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("aoc_chef_prefs", Context.MODE_PRIVATE);
    private AoCBridge page;

    @Before
    public void launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        page = (AoCBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AoCBridge");
    }

    @Test
    public void startWatchStoresTheSettingsAndStartsTheService() {
        MainActivity top = Robolectric.buildActivity(MainActivity.class).get();
        MainActivity.top = top;
        page.startWatch(" http://site.test ", "4321", "dev-7", "tok-1");
        page.startWatch("http://other.test", " ");
        assertEquals("http://other.test", page.getApi());
        assertEquals("4321", prefs.getString("code", ""));
        assertEquals("dev-7", prefs.getString("relay_device", ""));
        assertEquals("tok-1", page.getToken());
        assertEquals("1", page.isWatching());
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(top).getLastRequestedPermission().requestedPermissions[0]);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OrderWatchService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void relayAccountSettings() {
        page.setToken(" tok-2 ");
        assertEquals("tok-2", page.getToken());
        page.setToken(" ");
        assertEquals("", page.getToken());

        prefs.edit().putLong("relay_cursor", 9).putString("relay_device", "dev-7")
                .putString("relay_token", "tok-3").putBoolean("relay_legacy", true).commit();
        page.resetRelay();
        assertFalse(prefs.contains("relay_cursor"));
        assertFalse(prefs.contains("relay_device"));
        assertEquals("", page.getToken());
        assertFalse(prefs.getBoolean("relay_legacy", true));
    }

    @Test
    public void batterySettingsOpenTheSystemScreenOrTheAppDetails() {
        page.openBatterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, info);
        page.openBatterySettings();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.lansalin.chef", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
