/*
 * Stand-in for the WebView's JavaScript engine in the start command: no page script runs under
 * Robolectric, so each page load and each push that the app evaluates is printed, and the pushes
 * are kept in order for whoever runs the app.
 */
package start;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> PUSHES = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        System.out.println("[page] load " + url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        System.out.println("[page] " + script);
        PUSHES.add(script);
        super.evaluateJavascript(script, callback);
    }
}
