package com.weltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** The app's start: run alone, it is the README's start command. */
public class MainActivityTest extends LaunchedAppTest {

    @Test
    public void startsTheBridgeWithTheAppsClientAndPlugin() {
        assertNotNull(bridge);
        ShadowWebView webView = shadowOf(bridge.getWebView());
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        assertTrue(webView.getWebViewClient() instanceof AppWebViewClient);
        assertNotNull(bridge.getPlugin("SaveImage"));
        // The printed line names the app, the loaded address and the client class, for someone
        // running this test alone.
        System.out.println("Started " + controller.get().getString(R.string.app_name) + ": " + webView.getLastLoadedUrl()
                + " in " + webView.getWebViewClient().getClass().getSimpleName() + ", plugin SaveImage");
    }
}
