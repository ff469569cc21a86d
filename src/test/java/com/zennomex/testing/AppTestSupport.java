package com.zennomex.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.zennomex.baselibrary.config.SPConfig;
import com.zennomex.standin.PlatformServer;
import com.zennomex.webview.WebViewFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the app's Robolectric tests: ARouter set up for this test's application, the server
 * stand-in started and SPConfig "base_url" pointing at it, and a page's way to call plug-ins.
 */
public abstract class AppTestSupport {
    protected PlatformServer server;

    @Before
    public void setUpApp() throws Exception {
        // Robolectric keeps static state between tests while it makes a new application for each.
        ARouter.openDebug();
        ARouter.getInstance().destroy();
        ARouter.init(RuntimeEnvironment.getApplication());
        // As on a device, the public folders lie in the external storage that FileProvider shares;
        // FileProvider keeps the folders of the first test's application otherwise.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = PlatformServer.start(new File("stubs/server-data.json"), 0);
        SPConfig.putString("base_url", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Calls a plug-in as the page does and answers the last script the app sent to the page.
     */
    public static String call(WebViewFragment fragment, String plugin, String action, String args) {
        fragment.exec(plugin, action, args, "7");
        idle();
        return lastScript(fragment);
    }

    /**
     * The message of a script that answered call's onSuccess (or onError); fails on any other.
     */
    public static String answer(String script, boolean success) {
        String prefix = "HippiusBridge." + (success ? "onSuccess" : "onError") + "(\"7\",";
        assertTrue(script, script != null && script.startsWith(prefix));
        try {
            return (String) new JSONTokener(script.substring(prefix.length(), script.length() - 1)).nextValue();
        } catch (JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    public static String lastScript(WebViewFragment fragment) {
        return shadowOf(fragment.getWebView()).getLastEvaluatedJavascript();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
