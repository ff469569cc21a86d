package com.zennomex.baselibrary.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Answers one call of a page: onSuccess and onError reach the page's HippiusBridge with the call's
 * id, toJS calls a page function with the data as a string. Safe to use from any thread.
 */
public class CallbackContext {
    private final WebView webView;
    private final String callbackId;

    public CallbackContext(WebView webView, String callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    public void onSuccess(String message) {
        send("HippiusBridge.onSuccess(" + JSONObject.quote(callbackId) + "," + JSONObject.quote(message) + ")");
    }

    public void onError(String message) {
        send("HippiusBridge.onError(" + JSONObject.quote(callbackId) + "," + JSONObject.quote(message) + ")");
    }

    public void toJS(String function, String data) {
        send(function + "(" + JSONObject.quote(data) + ")");
    }

    private void send(String script) {
        new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
    }
}
