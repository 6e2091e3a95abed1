/*
 * Stand-in for Capacitor's com.getcapacitor.BridgeActivity, which no Maven registry serves.
 * Only what this app calls: a plain Activity that makes a WebView with JavaScript on, shows it
 * and wraps it in a Bridge. The web page itself is not part of this repo.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
    }

    public Bridge getBridge() { return bridge; }
}
