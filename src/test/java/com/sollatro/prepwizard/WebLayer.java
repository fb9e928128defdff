package com.sollatro.prepwizard;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: starts the app as Android does and talks to its plugins as the web layer does,
 * posting calls to the bridge's "androidBridge" interface and reading the answers that the bridge
 * evaluates in the WebView.
 */
public final class WebLayer {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    public final BridgeActivity activity;
    public final Bridge bridge;
    private final MessageHandler messages;
    private final Map<String, List<JSObject>> answers = new HashMap<>();
    private String lastScript;
    private int lastCallbackId;

    public WebLayer() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        bridge = activity.getBridge();
        messages = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Posts a plugin call as native-bridge.js does; returns its callback id. */
    public String call(String pluginId, String methodName, JSObject options) {
        String callbackId = String.valueOf(++lastCallbackId);
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", options);
        message.put("type", "message");
        messages.postMessage(message.toString());
        return callbackId;
    }

    /** Waits (3 s at most) until the call has count answers; returns all it has by then. */
    public List<JSObject> answers(String callbackId, int count) {
        await(() -> answersOf(callbackId).size() >= count);
        return answersOf(callbackId);
    }

    /** The call's latest answer, once it has count answers. */
    public JSObject answer(String callbackId, int count) {
        List<JSObject> got = answers(callbackId, count);
        if (got.size() < count) {
            throw new AssertionError("call " + callbackId + " got " + got.size() + " of " + count + " answers: " + got);
        }
        return got.get(count - 1);
    }

    /** Waits until the plugin thread has run every call posted before. */
    public void awaitPluginThread() {
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        await(() -> done.getCount() == 0);
    }

    /** Runs the main looper, one task at a time, until the condition holds or 3 s pass. */
    public boolean await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 3000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // An answer that the main looper ran before this call, as in idleFor, is still seen.
        collect();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            if (main.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            while (!main.isIdle()) {
                main.runOneTask();
                collect();
            }
        }
        return true;
    }

    private void collect() {
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Each evaluation is a new string, so identity tells a new answer from the one seen before.
        if (script == lastScript || script == null || !script.startsWith(ANSWER)) {
            return;
        }
        lastScript = script;
        try {
            JSObject answer = new JSObject(script.substring(ANSWER.length(), script.length() - 1));
            answersOf(answer.getString("callbackId")).add(answer);
        } catch (org.json.JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    private List<JSObject> answersOf(String callbackId) {
        return answers.computeIfAbsent(callbackId, id -> new ArrayList<>());
    }
}
