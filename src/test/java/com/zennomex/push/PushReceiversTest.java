/*
 * Calls the Xiaomi and Meizu push receivers directly with SDK message objects and checks what the
 * app does in response. Pass-through content becomes a local notification, and arriving
 * notifications raise the count on the first tab's badge. Clicks are routed by the "type" in their
 * arguments. In the foreground a click starts HomeActivity with a pageCode. In the background a
 * click starts a plain launch, and a "need_open_app" config entry tells HomeActivity where to go
 * and is cleared once used. Xiaomi registration results are kept in SPConfig, and the Meizu
 * register status is logged.
 */
package com.zennomex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnovia.FlymeMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.xiaomi.MIMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.zennomex.app.HomeActivity;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.config.SPConfig;
import com.zennomex.pushlibrary.HPushClient;
import com.zennomex.testing.AppTestSupport;
import com.zennomex.webview.WebActivity;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest extends AppTestSupport {
    /**
     * Robolectric builds a fresh application for each test. The receivers and the preference
     * checks all use this same one.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaces the running-process list with a single entry for this package. The receivers'
     * foreground or background choice then follows the importance set here.
     */
    private void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Click arguments go under the extra key "args". A null args still puts the key with a null
     * value, which the last click in the background test relies on.
     */
    private static MiPushMessage xiaomiMessage(String content, String args) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        message.setTopic("all");
        message.getExtra().put("args", args);
        return message;
    }

    @Test
    public void aPassThroughMessageBecomesALocalNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Content that is not JSON is dropped without a notification.
        new MIMessageReceiver().onReceivePassThroughMessage(app, xiaomiMessage("not json", null));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // The "extra" field is itself a JSON string; "body" becomes the notification text and
        // "type" and "extra" travel on the tap intent.
        new MIMessageReceiver().onReceivePassThroughMessage(app, xiaomiMessage(
                "{\"extra\":\"{\\\"redirectSubmenuId\\\":\\\"1003\\\"}\",\"type\":\"notice\",\"body\":\"会议改到三点\"}", null));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("会议改到三点", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HPushClient.CHANNEL_ID, notification.getChannelId());
        assertTrue(manager.getNotificationChannel(HPushClient.CHANNEL_ID) != null);
        // getSavedIntent exposes the Intent wrapped in the notification's PendingIntent.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("notice", tapped.getStringExtra(HPushClient.EXTRA_PUSH_TYPE));
        // The extra reaches the intent as the same string it had in the message, not as re-encoded
        // JSON.
        assertEquals("{\"redirectSubmenuId\":\"1003\"}", tapped.getStringExtra(HPushClient.EXTRA_PUSH_EXTRA));
    }

    @Test
    public void arrivingNotificationsMarkTheMessageTab() {
        // The activity is built first, because the count lands in the badge of a view it has
        // already laid out.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        new MIMessageReceiver().onNotificationMessageArrived(app, xiaomiMessage("hi", null));
        new FlymeMessageReceiver().onNotificationArrived(app, new MzPushMessage("t", "hi", 0));
        // Walks the view tree by position: the content root's first child, then that view's third
        // child, which is the tab bar. A change of layout order breaks this path.
        ViewGroup tabBar = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        TextView badge = (TextView) ((ViewGroup) tabBar.getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // One Xiaomi and one Meizu arrival each add one, giving "2".
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void clickingAnImPushOpensTheImTab() throws Exception {
        inForeground(true);
        new MIMessageReceiver().onNotificationMessageClicked(app, xiaomiMessage("hi", "{\"type\":\"IM\"}"));
        // Even in the foreground, an IM click records toIM true in "need_open_app" before starting
        // the activity.
        assertTrue(((JSONObject) Hippius.getConfig("need_open_app")).getBoolean("toIM"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("im", intent.getStringExtra("pageCode"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Building HomeActivity from that intent opens the "im" tab and consumes the config entry.
        assertEquals("im", home.getCurrentFragment().getMenuId());
        assertNull(Hippius.getConfig("need_open_app"));

        // Meizu carries the arguments as an "args" JSON string inside the message content. Type
        // "Im" leads to the IM tab as "IM" does.
        new FlymeMessageReceiver().onNotificationClicked(app, new MzPushMessage("t", "{\"args\":\"{\\\"type\\\":\\\"Im\\\"}\"}", 0));
        assertTrue(((JSONObject) Hippius.getConfig("need_open_app")).getBoolean("toIM"));
        assertEquals("im", shadowOf(app).getNextStartedActivity().getStringExtra("pageCode"));
    }

    @Test
    public void clickingAnAppPushInTheBackgroundLaunchesTheAppThenOpensThatApp() throws Exception {
        inForeground(false);
        new FlymeMessageReceiver().onNotificationClicked(app, new MzPushMessage("t",
                "{\"args\":\"{\\\"type\\\":\\\"notice\\\",\\\"redirectSubmenuId\\\":\\\"1003\\\"}\"}", 0));
        // In the background the target menu comes from redirectSubmenuId, and toIM is false for a
        // type other than IM.
        JSONObject needOpenApp = (JSONObject) Hippius.getConfig("need_open_app");
        assertFalse(needOpenApp.getBoolean("toIM"));
        assertEquals("1003", needOpenApp.getString("menuId"));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        // The launch intent carries no pageCode; the destination travels only in the config entry.
        assertFalse(launch.hasExtra("pageCode"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // On start, home reads the entry and starts a WebActivity for menu 1003.
        WebActivity notice = Robolectric.buildActivity(WebActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("1003", notice.getWebViewFragment().getMenuId());
        // The page of that activity can read the push arguments back through BaseBridge
        // getBaseInfo under "pushExtra".
        JSONObject info = new JSONObject(answer(call(notice.getWebViewFragment(), "BaseBridge", "getBaseInfo", "{}"), true));
        assertEquals("1003", info.getJSONObject("pushExtra").getString("redirectSubmenuId"));
        assertNull(Hippius.getConfig("need_open_app"));

        inForeground(true);
        new MIMessageReceiver().onNotificationMessageClicked(app, xiaomiMessage("hi", "{\"type\":\"notice\"}"));
        // In the foreground a notice click leaves no config entry and goes straight to the
        // "message" page.
        assertNull(Hippius.getConfig("need_open_app"));
        assertEquals("message", shadowOf(app).getNextStartedActivity().getStringExtra("pageCode"));
        new MIMessageReceiver().onNotificationMessageClicked(app, xiaomiMessage("hi", null));
        assertEquals("message", shadowOf(app).getNextStartedActivity().getStringExtra("pageCode"));
    }

    @Test
    public void xiaomiRegistrationStoresTheIdAndFlagsAChange() {
        MIMessageReceiver receiver = new MIMessageReceiver();
        // A nonzero result code with a failure reason stores no registration id.
        receiver.onCommandResult(app, new MiPushCommandMessage("register", Arrays.asList("reg-1"), 1L, "failed"));
        assertNull(SPConfig.getString("sp_xiaomi_reg_id", null));
        receiver.onCommandResult(app, new MiPushCommandMessage("register", Arrays.asList("reg-1"), 0L, null));
        assertEquals("reg-1", SPConfig.getString("sp_xiaomi_reg_id", null));
        // The first id stored does not raise the re-register flag in the "hippius_config"
        // preferences.
        assertFalse(app.getSharedPreferences("hippius_config", 0).getBoolean("sp_re_register_push_token", false));
        // Commands other than "register" leave the stored id alone, even when they succeed.
        receiver.onCommandResult(app, new MiPushCommandMessage("set-alias", Arrays.asList("reg-9"), 0L, null));
        assertEquals("reg-1", SPConfig.getString("sp_xiaomi_reg_id", null));
        receiver.onCommandResult(app, new MiPushCommandMessage("register", Arrays.asList("reg-2"), 0L, null));
        assertEquals("reg-2", SPConfig.getString("sp_xiaomi_reg_id", null));
        // A different id replaces the stored one and sets the flag asking for the push token to be
        // registered again.
        assertTrue(app.getSharedPreferences("hippius_config", 0).getBoolean("sp_re_register_push_token", false));
    }

    @Test
    public void meizuRegisterStatusIsLogged() {
        new FlymeMessageReceiver().onRegisterStatus(app, new RegisterStatus("push-77", "success"));
        // The status is logged under the receiver's tag as fields joined by "==".
        assertEquals("push-77==success==success", ShadowLog.getLogsForTag("FlymeMessageReceiver").get(0).msg);
    }
}
