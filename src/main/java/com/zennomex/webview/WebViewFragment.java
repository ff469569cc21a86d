/*
 * Hosts a web page and bridges it to native plug-ins. The page calls exec on the object registered
 * as HippiusNative, and the call is posted to the UI thread. There the plug-in class is looked up
 * by name, created and initialised on first use, and cached for this fragment. It then runs with
 * the parsed JSON args and a CallbackContext bound to the page's callback id. The host activity
 * forwards activity and permission results to the last plug-in run, and every cached plug-in is
 * told when the view is destroyed. The IWebViewFragment methods let plug-ins open other
 * applications, return results and change the native title.
 */
package com.zennomex.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.zennomex.baselibrary.bean.Application;
import com.zennomex.baselibrary.fragment.IWebViewFragment;
import com.zennomex.baselibrary.jsbridge.CallbackContext;
import com.zennomex.baselibrary.jsbridge.HippiusPlugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one web page. The page calls HippiusNative.exec(plugin, action, args, callbackId); the
 * plug-in com.zennomex.plugin.<plugin> is created once and answers through a CallbackContext.
 * The host activity hands on the results of what the plug-ins ask for.
 */
public class WebViewFragment extends Fragment implements IWebViewFragment {
    public static final String ARG_URL = "url";
    public static final String ARG_MENU_ID = "menuId";
    public static final String ARG_MENU_NAME = "menuName";
    public static final String ARG_ARGS = "args";
    /**
     * Request code for openApplicationForResult; onActivityResult matches it to pass the opened
     * page's result back to JavaScript.
     */
    private static final int REQUEST_OPEN_APPLICATION = 0x2001;

    /**
     * Plug-ins by name, one instance per fragment, so a plug-in keeps its state between calls from
     * the same page.
     */
    private final Map<String, HippiusPlugin> plugins = new HashMap<>();
    /**
     * Set by execute to the plug-in that ran most recently, and forwarded results go only to it.
     * If plug-in A starts an activity and plug-in B runs before that activity returns, B receives
     * A's result.
     */
    private HippiusPlugin activePlugin;
    private WebView webView;
    private View darkLayer;
    /**
     * Name of the JavaScript function that receives the opened application's result. Only one is
     * kept at a time, so a second openApplicationForResult replaces it.
     */
    private String resultCallback;

    public static WebViewFragment newInstance(String url, String menuId, String menuName, String args) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_URL, url);
        bundle.putString(ARG_MENU_ID, menuId);
        bundle.putString(ARG_MENU_NAME, menuName);
        bundle.putString(ARG_ARGS, args);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Exposes this fragment's @JavascriptInterface methods, here only exec, to the page as
        // window.HippiusNative.
        webView.addJavascriptInterface(this, "HippiusNative");
        root.addView(webView);
        darkLayer = new View(requireContext());
        // A 20% black overlay (alpha 0x33 of 0xFF) lies over the page until disableDarkLayer hides
        // it.
        darkLayer.setBackgroundColor(Color.argb(0x33, 0, 0, 0));
        root.addView(darkLayer);
        // requireArguments throws if the fragment has no arguments, so it must be built with
        // newInstance.
        webView.loadUrl(requireArguments().getString(ARG_URL));
        return root;
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Called by the page, on the web view's thread; the plug-in runs on the main thread.
     */
    @JavascriptInterface
    public void exec(String plugin, String action, String args, String callbackId) {
        // JavaScript-interface calls arrive off the UI thread; posting to the WebView runs execute
        // on the UI thread, where WebView calls are allowed.
        webView.post(() -> execute(plugin, action, args, callbackId));
    }

    private void execute(String name, String action, String args, String callbackId) {
        // Bound to the page's callbackId, so success or error goes back to the JavaScript callback
        // of this call.
        CallbackContext callbackContext = new CallbackContext(webView, callbackId);
        HippiusPlugin plugin = getPlugin(name);
        if (plugin == null) {
            // An unknown name, or a class that is not a plug-in, is answered with an error
            // callback instead of an exception.
            callbackContext.onError("no plugin " + name);
            return;
        }
        JSONObject json;
        try {
            // Null or empty args become an empty object, so exec("Foo", "bar", "", id) gives the
            // plug-in {}. Text that is not a JSON object, such as "[1]", ends in an error
            // callback.
            json = args == null || args.isEmpty() ? new JSONObject() : new JSONObject(args);
        } catch (JSONException e) {
            callbackContext.onError("wrong arguments");
            return;
        }
        // Recorded before the plug-in runs, so results of anything this call starts are routed to
        // it.
        activePlugin = plugin;
        plugin.execute(action, json, callbackContext);
    }

    private HippiusPlugin getPlugin(String name) {
        HippiusPlugin plugin = plugins.get(name);
        if (plugin == null) {
            try {
                // The name is appended to the package, so "sub.Foo" reaches
                // com.zennomex.plugin.sub.Foo; newInstance needs an accessible no-argument
                // constructor.
                plugin = (HippiusPlugin) Class.forName("com.zennomex.plugin." + name).newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                // A missing class, one that cannot be instantiated, or one that is not a
                // HippiusPlugin is not cached, so the lookup is tried again on the next call.
                return null;
            }
            // Initialised once with this fragment as its host, before first use and before being
            // cached.
            plugin.initialize(this);
            plugins.put(name, plugin);
        }
        return plugin;
    }

    /**
     * An activity result of what the last plug-in called started.
     */
    public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
        if (activePlugin != null) {
            activePlugin.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPluginRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activePlugin != null) {
            activePlugin.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroyView() {
        // Each cached plug-in hears of the view's end before super tears it down. The cache itself
        // stays, so the same instances serve a recreated view.
        for (HippiusPlugin plugin : plugins.values()) {
            plugin.dispatchDestroyView();
        }
        super.onDestroyView();
    }

    @Override
    public void toJS(String function, String data) {
        // A CallbackContext with no callback id, used only to call a named JavaScript function
        // with data.
        new CallbackContext(webView, null).toJS(function, data);
    }

    @Override
    public String getArgs() {
        return requireArguments().getString(ARG_ARGS);
    }

    @Override
    public String getMenuId() {
        return requireArguments().getString(ARG_MENU_ID);
    }

    @Override
    public String getMenuName() {
        return requireArguments().getString(ARG_MENU_NAME);
    }

    @Override
    public void openApplication(Application application, JSONObject args) {
        // Opens the other application in a new WebActivity under the current organisation, with no
        // push extra.
        startActivity(WebActivity.newIntent(requireContext(), application, args, null));
    }

    @Override
    public void openApplicationForResult(Application application, JSONObject args, String resultCallback) {
        // Kept until the opened activity returns; onActivityResult then calls this function with
        // that activity's result.
        this.resultCallback = resultCallback;
        startActivityForResult(WebActivity.newIntent(requireContext(), application, args, null), REQUEST_OPEN_APPLICATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data reaches the page. A cancel, such as the user
        // pressing back without setBackResult having been called, calls nothing.
        if (requestCode == REQUEST_OPEN_APPLICATION && resultCode == Activity.RESULT_OK && data != null) {
            // The opened page's setBackResult stored this string under the key "result".
            toJS(resultCallback, data.getStringExtra("result"));
        }
    }

    @Override
    public void setBackResult(String result) {
        // Sets what this page's activity returns to its opener under the key "result"; the opener
        // receives it when this activity finishes.
        requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("result", result));
    }

    @Override
    public void disableDarkLayer() {
        // GONE also removes the overlay from the layout, and nothing in this class shows it again.
        darkLayer.setVisibility(View.GONE);
    }

    @Override
    public void setNativeTitle(String title) {
        // Outside a WebActivity the title request is ignored.
        if (getActivity() instanceof WebActivity) {
            ((WebActivity) getActivity()).setNativeTitle(title);
        }
    }
}
