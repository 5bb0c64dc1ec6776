/*
 * Checks how the app's WebView client reacts to failed loads and to renderer crashes. Each test
 * calls the client that the launched bridge's WebView holds directly, then reads what the shadow
 * WebView recorded. A failed main-frame load must replace the page with an offline page whose
 * script retries the address, escaped for a JavaScript string. Aborted loads and subresources must
 * load nothing. A renderer crash recreates the activity unless the activity is already finishing.
 */
package com.weltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class AppWebViewClientTest extends LaunchedAppTest {

    /** Fails a load of url with the given description, as the WebView reports it; returns the page shown instead. */
    private ShadowWebView.LoadDataWithBaseURL fail(String url, boolean mainFrame, String description) {
        WebView view = bridge.getWebView();
        // A minimal request in which only the URL and the main-frame flag vary, and the rest is a
        // plain GET with no headers.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        };
        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
        // Null when nothing has been loaded as data since launch, which is how the abort and
        // subresource cases show that the page was left alone.
        return shadowOf(view).getLastLoadDataWithBaseURL();
    }

    @Test
    public void aFailedMainPageShowsTheOfflinePageThatRetriesIt() {
        ShadowWebView.LoadDataWithBaseURL page = fail("https://localhost/a\"b<c\\d", true, "net::ERR_INTERNET_DISCONNECTED");
        assertTrue(page.data, page.data.contains("location.href = \"https://localhost/a\\\"b\\u003cc\\\\d\";"));
        assertTrue(page.data.contains("offline"));
        assertEquals("text/html", page.mimeType);
    }

    @Test
    public void aNonHttpsAddressRetriesTheServerUrl() {
        // A null description and a plain http address still show the offline page, but that page
        // retries the server root instead of the failed address.
        assertTrue(fail("http://example.com/", true, null).data.contains("location.href = \"https://localhost\";"));
    }

    @Test
    public void abortedLoadsAndSubresourcesLeaveThePage() {
        assertNull(fail("https://localhost/", true, "net::ERR_ABORTED"));
        assertNull(fail("https://localhost/style.css", false, "net::ERR_INTERNET_DISCONNECTED"));
    }

    @Test
    public void aCrashedRendererRecreatesALiveActivity() {
        MainActivity before = controller.get();
        WebView view = bridge.getWebView();
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
        // Runs what the crash handling queued on the main thread, before checking that the old
        // activity was destroyed and replaced.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(before.isDestroyed());
        assertNotSame(before, controller.get());
    }

    @Test
    public void aCrashedRendererOfAFinishingActivityIsLeftToThePlatform() {
        controller.get().finish();
        WebView view = bridge.getWebView();
        // Returning false leaves the crash to the platform's default handling.
        assertFalse(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
    }
}
