/*
 * Drives the real HomeActivity through Robolectric to check the launch wiring, the tab screen and
 * the bridge between web pages and native plugins. Each test builds the activity fresh, reaches
 * views by their position in the layout and not by id, and reads the started intents and loaded
 * URLs from Robolectric shadows. Page calls go through the call helper, and their replies are read
 * back with answer, whose flag is true where the call should succeed and false where it should
 * fail.
 */
package com.zennomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.testing.AppTestSupport;
import com.zennomex.webview.WebActivity;
import com.zennomex.webview.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTestSupport {

    @Test
    public void theApplicationSetsUpHippiusTheSessionAndTheRoutes() {
        // setup() runs create, start and resume, so by now the session and the current activity
        // are already registered with Hippius.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertSame(RuntimeEnvironment.getApplication(), Hippius.getApplicationContext());
        assertSame(home, Hippius.getCurrentActivity());
        assertNotNull(Hippius.getConfig("user_info"));

        // Routing by path must resolve to HomeActivity and carry the extra through; starting from
        // home lets the activity's shadow record the intent.
        ARouter.getInstance().build("/home/homeactivity").withString("pageCode", "im").navigation(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("im", intent.getStringExtra("pageCode"));
    }

    @Test
    public void homeShowsATabPerPageAndThePageCodesTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("pageCode", "im");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // The content frame holds one root layout, whose children are the organisation name (0),
        // the page container (1) and the tab bar (2).
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup tabBar = (ViewGroup) root.getChildAt(2);
        assertEquals(3, tabBar.getChildCount());
        assertEquals("总公司", ((TextView) root.getChildAt(0)).getText().toString());
        // Each tab is a group whose first child is its label, so tab 1 is the "im" tab in this
        // layout.
        assertEquals("沟通", ((TextView) ((ViewGroup) tabBar.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("im", home.getCurrentFragment().getMenuId());
        // The page URL is home.html with the page code as its page query value, so "im" gives
        // page=im.
        assertEquals("file:///android_asset/pages/home.html?page=im", shadowOf(home.getCurrentFragment().getWebView()).getLastLoadedUrl());

        // Clicking tab 2 switches the current fragment to the "work" page, and a later new intent
        // with a page code switches again without rebuilding the activity.
        tabBar.getChildAt(2).performClick();
        assertEquals("work", home.getCurrentFragment().getMenuId());
        home.onNewIntent(new Intent().putExtra("pageCode", "message"));
        assertEquals("message", home.getCurrentFragment().getMenuId());
    }

    @Test
    public void aPagesCallReachesItsPluginAndTheAnswerComesBack() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebViewFragment page = home.getCurrentFragment();
        // With no pageCode extra the home screen opens on the "message" page, which getBaseInfo
        // reports as its menuId.
        assertTrue(answer(call(page, "BaseBridge", "getBaseInfo", ""), true).contains("\"menuId\":\"message\""));
        // An unknown plugin name and an unparsable argument string ("{") each fail with their own
        // error text and are not thrown.
        assertEquals("no plugin NoSuchBridge", answer(call(page, "NoSuchBridge", "any", "{}"), false));
        assertEquals("wrong arguments", answer(call(page, "BaseBridge", "getBaseInfo", "{"), false));
    }

    @Test
    public void webActivityRunsOneAppWithItsTitleAndDarkLayer() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // After Java unescaping, the arguments are
        // {"menuCode":"approval","bannerSplashExtra":"{\"ad\":1}"}, so the extra is a JSON string
        // that must arrive unparsed as {"ad":1}.
        call(home.getCurrentFragment(), "BaseBridge", "startApplication", "{\"menuCode\":\"approval\",\"bannerSplashExtra\":\"{\\\"ad\\\":1}\"}");
        // The intent that startApplication fired is fed into a new WebActivity, so tenant,
        // organisation and extras have to travel in that intent.
        WebActivity app = Robolectric.buildActivity(WebActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("t-1", app.getTenantId());
        assertEquals("总公司", app.getOrganization().getCorpName());
        assertEquals("{\"ad\":1}", app.getBannerSplashExtras());
        WebViewFragment page = app.getWebViewFragment();
        assertEquals("file:///android_asset/pages/app.html?app=approval", shadowOf(page.getWebView()).getLastLoadedUrl());

        assertEquals("set success", answer(call(page, "BaseBridge", "setNativeTitle", "{\"title\":\"我的审批\"}"), true));
        // The WebActivity root's first child is the title bar, whose second child holds the title
        // text.
        ViewGroup titleBar = (ViewGroup) ((ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("我的审批", ((TextView) titleBar.getChildAt(1)).getText().toString());
        // The page view's second child is the dark layer; it starts visible and setConfig with
        // disableDarkLayer "Y" hides it with GONE.
        View darkLayer = ((ViewGroup) page.getView()).getChildAt(1);
        assertEquals(View.VISIBLE, darkLayer.getVisibility());
        call(page, "BaseBridge", "setConfig", "{\"disableDarkLayer\":\"Y\"}");
        assertEquals(View.GONE, darkLayer.getVisibility());
    }
}
