/*
 * Gives each test a fresh MainActivity, taken through setup, along with its Capacitor bridge, and
 * closes the activity afterwards. A plugin call goes in as a JSON message posted to the WebView's
 * androidBridge interface. The work queued on the plugin thread and the main thread is then run by
 * hand. The reply is read back from the last script evaluated on the WebView.
 */
package com.weltebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Launches MainActivity as the app starts, and calls its plugins as the web page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedAppTest {

    ActivityController<MainActivity> controller;
    Bridge bridge;

    @Before
    public void launch() {
        // setup takes the activity through create, start and resume, so the bridge exists and has
        // loaded before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    @After
    public void close() {
        controller.close();
    }

    /** Posts a plugin call on the WebView's bridge interface and returns the answer that reaches the page. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("callbackId", "1").put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).put("type", "message");
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return answer();
    }

    /** Runs what waits on Capacitor's plugin thread and the main thread; returns the last answer sent to the page, if any. */
    JSONObject answer() throws Exception {
        // The bridge keeps its plugin thread in a private field, so the thread is read by
        // reflection to run its queued work.
        HandlerThread plugins = ReflectionHelpers.getField(bridge, "handlerThread");
        shadowOf(plugins.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Strips the fromNative( prefix and the closing parenthesis, leaving the JSON the page
        // would receive.
        return script == null ? null : new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
    }
}
