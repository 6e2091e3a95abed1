package com.lansalin.chef;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/**
 * The `MainActivity` Java class is the entry point of the app.
 * <p>
 * It:
 * - requests the notification permission if it isn't granted yet
 * - registers the `AoCBridge` object under the name "AoCBridge" so the Javascript
 * can reach the Android native code
 * - forwards an order id carried by a launch Intent to the page
 */
public class MainActivity extends BridgeActivity {
    /* Intent extra carrying an order id to forward into the page. */
    public static final String EXTRA_ORDER_ID = "aocOrderId";

    // The live activity, used by AoCBridge to request permissions.
    public static MainActivity top;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so AoCBridge can reach the activity as early as possible.
        top = this;
        super.onCreate(savedInstanceState);
        // The bridge WebView exists only after super.onCreate. The page must use the name
        // "AoCBridge".
        getBridge().getWebView().addJavascriptInterface(
                new AoCBridge(this), "AoCBridge");
        /* Android 13+ needs a runtime grant to post notifications. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Same request code 101 as AoCBridge uses.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
        }
        captureOrderId(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls return this newest intent.
        setIntent(intent);
        captureOrderId(intent);
    }

    private void captureOrderId(Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra(EXTRA_ORDER_ID);
        if (id != null && !id.isEmpty()) AoCBridge.setPendingOrder(id);
    }

    @Override
    public void onDestroy() {
        // Clears only its own reference, so a newer instance that set top first keeps it.
        if (top == this) top = null;
        super.onDestroy();
    }
}
