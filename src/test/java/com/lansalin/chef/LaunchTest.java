package com.lansalin.chef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1, 2 and 7: the launch, the order id handed to the page, version and log. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchRegistersTheBridgeAndAsksForNotifications() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AoCBridge");
        assertTrue(bridge instanceof AoCBridge);
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(activity, MainActivity.top);
    }

    @Test
    public void orderIdFromLaunchAndNewIntentIsGivenOnce() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_ORDER_ID, "41")).setup();
        AoCBridge bridge = new AoCBridge(c.get());
        assertEquals("41", bridge.consumePendingOrder());
        assertEquals("", bridge.consumePendingOrder());

        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_ORDER_ID, "42"));
        c.newIntent(new Intent().putExtra(MainActivity.EXTRA_ORDER_ID, ""));
        assertEquals("42", bridge.consumePendingOrder());
        assertEquals("", bridge.consumePendingOrder());
    }

    @Test
    public void versionAndLog() {
        AoCBridge bridge = new AoCBridge(Robolectric.setupActivity(MainActivity.class));
        assertEquals("1.6", bridge.getVersion());
        bridge.log("page ready");
        ShadowLog.LogItem last = ShadowLog.getLogsForTag("AoCChef").get(0);
        assertEquals(Log.INFO, last.type);
        assertEquals("page ready", last.msg);
    }
}
