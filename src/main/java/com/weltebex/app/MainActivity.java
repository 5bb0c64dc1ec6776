/*
 * Starts the Capacitor bridge activity with the SaveImage plugin registered, then puts an
 * AppWebViewClient in place once the bridge has loaded.
 */
package com.weltebex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, because the bridge and its plugins are built there.
        registerPlugin(SaveImagePlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void load() {
        // Capacitor builds the bridge here, once; its WebView keeps the client it was given until
        // the new one is set on the WebView too.
        super.load();
        AppWebViewClient client = new AppWebViewClient(bridge);
        bridge.setWebViewClient(client);
        bridge.getWebView().setWebViewClient(client);
    }
}
