/*
 * Calls each BaseBridge action from a web page and checks its reply, the screens it opens and the
 * results it hands back. Most actions run from the home screen's current page, and openApp builds
 * a WebActivity for the approval application where an action needs an application page. Replies
 * are read back with answer, and results that arrive later, such as activity results, tenant
 * changes and downloads, are read from the last script run in the page, often after idle() or
 * waitFor has let the queued work finish.
 */
package com.zennomex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.zennomex.app.EmployeeDetailActivity;
import com.zennomex.app.HomeActivity;
import com.zennomex.baselibrary.activity.SelectInternationalCodeActivity;
import com.zennomex.baselibrary.bean.Application;
import com.zennomex.baselibrary.communication.IAppsProvider;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.testing.AppTestSupport;
import com.zennomex.webview.WebActivity;
import com.zennomex.webview.WebViewFragment;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseBridgeTest extends AppTestSupport {
    /**
     * Rebuilt before every test, so the state changed by one test, such as orientation or tab
     * badges, does not reach the next.
     */
    private HomeActivity home;
    private WebViewFragment homePage;

    @Before
    public void openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        homePage = home.getCurrentFragment();
    }

    /**
     * The approval application is looked up through ARouter's IAppsProvider service, and its
     * intent carries the arguments and push extra the page sees later.
     */
    private WebActivity openApp(String pushExtra, JSONObject args) {
        Application app = ARouter.getInstance().navigation(IAppsProvider.class).getApplicationByCode("approval");
        return Robolectric.buildActivity(WebActivity.class, WebActivity.newIntent(home, app, args, pushExtra)).setup().get();
    }

    /**
     * The home screen's organisation (0), page container (1) and tab bar (2).
     */
    private View homeView(int index) {
        return ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /**
     * Each tab's second child is its count badge; the first is its label.
     */
    private TextView badge(int tab) {
        return (TextView) ((ViewGroup) ((ViewGroup) homeView(2)).getChildAt(tab)).getChildAt(1);
    }

    private static String base(WebViewFragment page, String action, String args) {
        return call(page, "BaseBridge", action, args);
    }

    @Test
    public void getBaseInfoAnswersTheSessionTheAppAndItsExtras() throws Exception {
        WebActivity app = openApp("{\"type\":\"notice\"}", new JSONObject("{\"from\":\"home\"}"));
        JSONObject info = new JSONObject(answer(base(app.getWebViewFragment(), "getBaseInfo", "{}"), true));

        // Values come from the session and the approval application set up for the test server, so
        // a changed test login changes these expectations.
        assertEquals("1.0.0", info.getString("appVersion"));
        assertEquals(server.getBaseUrl(), info.getString("baseUrl"));
        assertEquals("token-1001", info.getString("token"));
        assertEquals("u-1001", info.getString("userId"));
        // The encrypted id must decrypt back to the plain user id with this key.
        assertEquals("u-1001", Utils.decrypt(info.getString("userIdEncrypted"), "hipspfm"));
        assertEquals("1001", info.getString("menuId"));
        assertEquals("审批", info.getString("menuName"));
        assertEquals("hfle/v1/files/avatar-u-1001.png", info.getString("imageUrl"));
        assertEquals("zhangsan", info.getString("loginAccount"));
        assertEquals("e-1001", info.getString("employeeId"));
        assertEquals("E1001", info.getString("employeeNum"));
        assertEquals("t-1", info.getString("tenantId"));
        assertEquals("总公司", info.getString("tenantName"));
        // The push extra and the arguments arrive as JSON objects, not as strings.
        assertEquals("notice", info.getJSONObject("pushExtra").getString("type"));
        assertEquals("home", info.getJSONObject("argsExtra").getString("from"));
        assertFalse(info.getString("Accept-hips-Language").isEmpty());
    }

    @Test
    public void closeWebViewClosesThePagesScreen() {
        WebActivity app = openApp(null, null);
        base(app.getWebViewFragment(), "closeWebView", "{}");
        assertTrue(app.isFinishing());
    }

    @Test
    public void gotoUserDetailOpensTheEmployeeWithTheServersDetails() throws Exception {
        // tenantId is checked first, so a call with only an employeeId fails on the tenant.
        assertEquals("tenantId should not null", answer(base(homePage, "gotoUserDetail", "{\"employeeId\":\"e-2002\"}"), false));
        assertEquals("need employeeNum or employeeId", answer(base(homePage, "gotoUserDetail", "{\"tenantId\":\"t-1\"}"), false));

        base(homePage, "gotoUserDetail", "{\"tenantId\":\"t-1\",\"employeeId\":\"e-2002\",\"employeeNum\":\"E2002\"}");
        // The detail screen is started from the application context, so its intent shows on the
        // application's shadow and not the home activity's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EmployeeDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("t-1", intent.getStringExtra("tenantId"));
        EmployeeDetailActivity detail = Robolectric.buildActivity(EmployeeDetailActivity.class, intent).setup().get();
        TextView text = (TextView) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        // The employee's details load from the server after the screen opens, hence the wait.
        waitFor(() -> text.getText().toString().contains("李四"));
        assertTrue(text.getText().toString().contains("产品经理"));
    }

    @Test
    public void checkAppExistAnswersWhetherThePackageIsInstalled() throws Exception {
        // The app's own package counts as installed; a missing bundleId fails instead of answering
        // "N".
        assertEquals("Y", new JSONObject(answer(base(homePage, "checkAppExist", "{\"bundleId\":\"com.zennomex.app\"}"), true)).getString("exist"));
        assertEquals("N", new JSONObject(answer(base(homePage, "checkAppExist", "{\"bundleId\":\"com.example.none\"}"), true)).getString("exist"));
        assertEquals("wrong bundleId", answer(base(homePage, "checkAppExist", "{}"), false));
    }

    @Test
    public void setOrientationTurnsTheScreen() {
        base(homePage, "setOrientation", "{\"orientation\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
        // "auto" maps to sensor orientation, not to unspecified.
        base(homePage, "setOrientation", "{\"orientation\":\"auto\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, home.getRequestedOrientation());
    }

    @Test
    public void startApplicationOpensTheAppAndHandsBackItsResult() {
        // With menuCode and an args object, the app page URL is app.html?app=<code> and the args
        // are passed on as a JSON string.
        base(homePage, "startApplication", "{\"menuCode\":\"attendance\",\"args\":{\"day\":\"monday\"}}");
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("file:///android_asset/pages/app.html?app=attendance", started.getStringExtra(WebViewFragment.ARG_URL));
        assertEquals("{\"day\":\"monday\"}", started.getStringExtra(WebViewFragment.ARG_ARGS));

        // A resultCallback makes the app start for a result; what that page sets with
        // setBackResult comes back as a call of the named function with the result as a JSON
        // string.
        base(homePage, "startApplication", "{\"menuId\":\"1003\",\"resultCallback\":\"onNoticeRead\"}");
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("1003", forResult.intent.getStringExtra(WebViewFragment.ARG_MENU_ID));
        WebActivity notice = Robolectric.buildActivity(WebActivity.class, forResult.intent).setup().get();
        base(notice.getWebViewFragment(), "setBackResult", "{\"result\":\"read\"}");
        shadowOf(home).receiveResult(forResult.intent, shadowOf(notice).getResultCode(), shadowOf(notice).getResultIntent());
        // The callback script runs on the looper, so it must be drained before the last script is
        // read.
        idle();
        assertEquals("onNoticeRead(\"read\")", lastScript(homePage));

        assertEquals("application not find!", answer(base(homePage, "startApplication", "{\"menuCode\":\"none\"}"), false));
        assertEquals("menuId and menuCode cannot be empty at the same time", answer(base(homePage, "startApplication", "{}"), false));
    }

    @Test
    public void selectCountryCodeAnswersThePickedCodeOrACancel() throws Exception {
        base(homePage, "selectCountryCode", "{}");
        ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        // The country code picker is started with request code 291.
        assertEquals(291, forResult.requestCode);
        SelectInternationalCodeActivity picker = Robolectric.buildActivity(SelectInternationalCodeActivity.class, forResult.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(1);
        shadowOf(home).receiveResult(forResult.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // The second list entry answers "+852"; a cancelled pick answers "user cancel" as an
        // error.
        assertEquals("+852", new JSONObject(answer(lastScript(homePage), true)).getString("countryCode"));

        base(homePage, "selectCountryCode", "{}");
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("user cancel", answer(lastScript(homePage), false));
    }

    @Test
    public void tabBarAndTabCountsActOnTheHomeScreenOnly() {
        assertEquals("ok", answer(base(homePage, "setTabBarVisible", "{\"show\":false}"), true));
        // The tab bar hides with GONE and comes back with show true.
        assertEquals(View.GONE, homeView(2).getVisibility());
        base(homePage, "setTabBarVisible", "{\"show\":true}");
        assertEquals(View.VISIBLE, homeView(2).getVisibility());

        // A pageCode picks its tab, so "im" sets the badge on tab 1, while index picks a tab by
        // position; a count of 0 hides the badge.
        assertEquals("success", answer(base(homePage, "setTabMessageCount", "{\"pageCode\":\"im\",\"count\":5}"), true));
        assertEquals("5", badge(1).getText().toString());
        base(homePage, "setTabMessageCount", "{\"index\":2,\"count\":3}");
        assertEquals("3", badge(2).getText().toString());
        base(homePage, "setTabMessageCount", "{\"index\":2,\"count\":0}");
        assertEquals(View.GONE, badge(2).getVisibility());

        // An application page has no tab bar, so the same call fails there.
        assertEquals("error", answer(base(openApp(null, null).getWebViewFragment(), "setTabBarVisible", "{\"show\":false}"), false));
    }

    @Test
    public void tenantChangesReachThePageUntilItStopsListening() throws Exception {
        assertEquals("缺少callBack参数", answer(base(homePage, "setTenantChangeListener", "{}"), false));
        base(homePage, "setTenantChangeListener", "{\"callBack\":\"onTenant\"}");
        homeView(0).performClick();
        // The organisation name opens a dialog listing the tenants, and item 1 switches to "t-2"
        // "华东分公司".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        String script = lastScript(homePage);
        assertTrue(script, script.startsWith("onTenant("));
        assertTrue(script, script.contains("t-2") && script.contains("华东分公司"));

        base(homePage, "removeTenantChangeListener", "{}");
        // getBaseInfo leaves a known script last, so the check below shows that the tenant switch
        // ran no onTenant call after the listener was removed.
        base(homePage, "getBaseInfo", "{}");
        homeView(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(lastScript(homePage).startsWith("HippiusBridge.onSuccess"));

        // Setting the listener again makes tenant switches reach the page once more.
        base(homePage, "setTenantChangeListener", "{\"callBack\":\"onTenant\"}");
        homeView(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(lastScript(homePage).startsWith("onTenant("));
    }

    @Test
    public void openWpsDownloadsTheFileAndOpensItInWps() throws Exception {
        assertEquals("参数不能为空", answer(base(homePage, "openWPS", "{}"), false));
        server.putFile("files/docs/plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
        // Write access is granted so the downloaded file can be saved.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String args = "{\"url\":\"files/docs/plan.docx\"}";

        base(homePage, "openWPS", args);
        // With WPS missing, the page is told "WPS未安装" and the store page for the WPS package is
        // opened.
        waitFor(() -> String.valueOf(lastScript(homePage)).contains("WPS未安装"));
        assertEquals("market://details?id=cn.wps.moffice_eng", shadowOf(home).getNextStartedActivity().getDataString());

        PackageInfo wps = new PackageInfo();
        wps.packageName = "cn.wps.moffice_eng";
        shadowOf(home.getPackageManager()).installPackage(wps);
        base(homePage, "openWPS", args);
        waitFor(() -> String.valueOf(lastScript(homePage)).contains("ok:"));
        // With the package present, the file opens in WPS through a content URI and the reply is
        // "ok:" plus the local path.
        Intent view = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("cn.wps.moffice_eng", view.getPackage());
        assertEquals("content", view.getData().getScheme());
        // substring(3) drops the "ok:" prefix, leaving the path of the downloaded file.
        String path = answer(lastScript(homePage), true).substring(3);
        assertEquals("plan", new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath()), StandardCharsets.UTF_8));

        base(homePage, "openWPS", "{\"url\":\"files/docs/missing.docx\"}");
        // A file the server does not have makes the page receive "下载失败".
        waitFor(() -> String.valueOf(lastScript(homePage)).contains("下载失败"));
    }

    @Test
    public void openImTabShowsTheUrlInTheImTab() {
        // The URL is loaded into the "im" tab, which also becomes the current tab; a call with no
        // url fails with "非法的url".
        base(homePage, "openIMTab", "{\"url\":\"file:///android_asset/pages/home.html?page=im&chat=u-2002\"}");
        assertEquals("ok", answer(lastScript(homePage), true));
        assertEquals("im", home.getCurrentFragment().getMenuId());
        assertEquals("file:///android_asset/pages/home.html?page=im&chat=u-2002",
                shadowOf(home.getCurrentFragment().getWebView()).getLastLoadedUrl());
        assertEquals("非法的url", answer(base(homePage, "openIMTab", "{}"), false));
    }
}
