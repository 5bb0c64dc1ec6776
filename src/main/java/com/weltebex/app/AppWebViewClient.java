/*
 * Shows a bundled offline page when a top-level page fails to load, and recovers from a crashed
 * WebView renderer. onReceivedError filters the errors and hands main-frame failures to
 * showOffline, which fills a retry URL into the page's placeholder. onRenderProcessGone lets the
 * Capacitor base client try first, then rebuilds the activity.
 */
package com.weltebex.app;

import android.app.Activity;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

class AppWebViewClient extends BridgeWebViewClient {

    private final Bridge bridge;

    AppWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        CharSequence description = error.getDescription();
        // The platform's handler reads the description, so without one the base client is skipped.
        if (description != null) super.onReceivedError(view, request, error);
        // Failed images, scripts and frames leave the current page in place; only a failed
        // top-level navigation swaps in the offline page.
        if (!request.isForMainFrame()) return;
        // A description containing ERR_ABORTED keeps the current page; a missing description
        // counts as a real failure.
        if (description == null || !description.toString().contains("ERR_ABORTED")) {
            showOffline(view, request.getUrl().toString());
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true tells the WebView the app handled the crash; returning false lets the
        // platform end the app.
        if (super.onRenderProcessGone(view, detail)) return true;
        Activity activity = bridge.getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.recreate();
            return true;
        }
        return false;
    }

    private void showOffline(WebView view, String retryUrl) {
        String html;
        try (InputStream stream = view.getContext().getAssets().open("public/offline.html")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) buffer.write(chunk, 0, read);
            html = buffer.toString(StandardCharsets.UTF_8.name());
        } catch (IOException ignored) {
            return;
        }

        String url = retryUrl.startsWith("https://") ? retryUrl : bridge.getServerUrl();
        // Backslashes must be escaped first: for a"b this gives a\"b, but escaping quotes first
        // would give a\\"b.
        String encoded = url.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
        view.loadDataWithBaseURL(null, html.replace("__RETRY_URL__", encoded), "text/html", "UTF-8", null);
    }
}
