/*
 * SKELETON (to be written): the launcher activity.
 */
package com.quavezo.intertool.android.app;

import android.app.Activity;
import android.webkit.WebView;

public final class MainActivity extends Activity {
    private WebView webView;

    public WebView webView() {
        return webView;
    }

    public void setEmulationActive(boolean active) {
    }

    public void saveApduLog() {
    }
}
