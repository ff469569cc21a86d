/*
 * Receives push SDK callbacks and, when the user taps a notification, records where the app should
 * open and then brings the app forward. onNotificationClicked parses the content as JSON, reads
 * its "args" string as a second JSON object, and stores a "need_open_app" entry via Hippius. IM
 * messages store toIM true; others store toIM false, menuId and the full extra, but only when
 * menuId is non-empty. It then starts the launch intent if Utils.isApplicationBroughtToBackground
 * returns true, and otherwise routes to /home/homeactivity with pageCode "im" or "message".
 */
package com.alnovia;

import android.content.Context;
import android.content.Intent;

import com.alibaba.android.arouter.launcher.ARouter;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.utils.LogUtils;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.pushlibrary.HPushClient;
import com.zennomex.pushlibrary.NotificationMessage;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class FlymeMessageReceiver extends MzPushMessageReceiver {

    private static final String TAG = "FlymeMessageReceiver";

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        LogUtils.e(TAG, registerStatus.getPushId() + "==" + registerStatus.getMessage() + "==" + registerStatus.getMessage());
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }

    @Override
    public void onNotifyMessageArrived(Context context, String s) {
        super.onNotifyMessageArrived(context, s);
        LogUtils.e(TAG, s + "====");
    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        super.onNotificationClicked(context, mzPushMessage);
        String content = mzPushMessage.getContent();
        boolean isIM = false;

        try {
            // Example: args {"type":"Im"} stores {"toIM":true}; args
            // {"type":"x","redirectSubmenuId":"7"} stores toIM false, menuId "7" and pushExtra
            // holding those args. A parse failure is only printed, isIM stays false, and
            // navigation still runs with pageCode "message".
            String pushMessage = new JSONObject(content).getString("args");
            JSONObject pushExtraJSON = new JSONObject(pushMessage);
            JSONObject tempJson = new JSONObject();
            String type = pushExtraJSON.optString("type", "");
            if ("Im".equals(type)) {
                tempJson.put("toIM", true);
                isIM = true;
                Hippius.putConfig("need_open_app", tempJson);
            } else {
                String menuId = pushExtraJSON.optString("redirectSubmenuId", "");
                tempJson.put("toIM", false);
                tempJson.put("menuId", menuId);
                tempJson.put("pushExtra", pushExtraJSON.toString());
                // With no submenu id, this click writes no need_open_app entry.
                if(!"".equals(menuId)){
                    Hippius.putConfig("need_open_app", tempJson);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (Utils.isApplicationBroughtToBackground(context)) {
            String packageName = context.getPackageName();
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(launchIntent);
        } else {
            //跳转消息中心
            ARouter.getInstance()
                    .build("/home/homeactivity")
                    .withString("pageCode", isIM ? "im" : "message")
                    .navigation(context);
        }
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        super.onNotificationArrived(context, mzPushMessage);
        LogUtils.e(TAG, mzPushMessage.getContent() + "===" + mzPushMessage.getTitle() + "===" + mzPushMessage.getPushType());
        // The object passed on is a newly created NotificationMessage; none of the arrived
        // message's fields are set on it here.
        NotificationMessage message = new NotificationMessage();
        HPushClient.getInstance().onNotificationMsgReceived(message);
    }
}
