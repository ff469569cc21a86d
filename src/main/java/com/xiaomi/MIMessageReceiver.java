/*
 * Receives MiPush callbacks for pass-through messages, notification arrival and clicks, and
 * command and registration results, and hands them to the app's own push and routing code.
 * Pass-through JSON becomes a PassThroughMessage forwarded to HPushClient. A click parses the
 * "args" extra, may store a "need_open_app" config through Hippius, and then either launches the
 * app or navigates to the home activity. A successful register command saves the registration id
 * in SPConfig and raises a re-register flag when it changed. The fields hold the most recent
 * values seen by this receiver instance.
 */
package com.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.arouter.launcher.ARouter;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.config.SPConfig;
import com.zennomex.baselibrary.utils.LogUtils;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.pushlibrary.HPushClient;
import com.zennomex.pushlibrary.NotificationMessage;
import com.zennomex.pushlibrary.PassThroughMessage;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MIMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "MIMessageReceiver";
    /**
     * Set from the first command argument after a successful register, in both onCommandResult and
     * onReceiveRegisterResult.
     */
    private String mRegId;
    private String mMessage;
    private long mResultCode = -1L;
    private String mReason;
    private String mAlias;
    private String mTopic;
    private String mStartTime;
    private String mEndTime;
    private String mUserAccount;
    private String mCommand;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        mMessage = miPushMessage.getContent();
        // Only the first non-empty source is recorded, in the order topic, alias, user account, so
        // a message with both a topic and an alias updates mTopic alone.
        if (!TextUtils.isEmpty(miPushMessage.getTopic())) {
            mTopic = miPushMessage.getTopic();
        } else if (!TextUtils.isEmpty(miPushMessage.getAlias())) {
            mAlias = miPushMessage.getAlias();
        } else if (!TextUtils.isEmpty(miPushMessage.getUserAccount())) {
            mUserAccount = miPushMessage.getUserAccount();
        }
        LogUtils.e(TAG, mMessage + "=======");
//透传消息转本地推送消息
        try {
            // The content must be a JSON object with string keys "extra", "type" and "body". A
            // missing key or unparsable content throws, the catch below logs it, and nothing is
            // forwarded to HPushClient.
            JSONObject jsonObject = new JSONObject(mMessage);
            String pushExtra = jsonObject.getString("extra");
            String type = jsonObject.getString("type");
            String body = jsonObject.getString("body");
            PassThroughMessage passThroughMessage = new PassThroughMessage();
            passThroughMessage.setBody(body);
            passThroughMessage.setExtra(pushExtra);
            passThroughMessage.setType(type);
            // The three values are copied as they stand, and the push client decides what to show.
            HPushClient.getInstance().onPassThroughMsgReceived(passThroughMessage);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        mMessage = miPushMessage.getContent();
        LogUtils.e(TAG, mMessage + "------");
        Map<String, String> mapExtra = miPushMessage.getExtra();

        if (!TextUtils.isEmpty(miPushMessage.getTopic())) {
            mTopic = miPushMessage.getTopic();
        } else if (!TextUtils.isEmpty(miPushMessage.getAlias())) {
            mAlias = miPushMessage.getAlias();
        } else if (!TextUtils.isEmpty(miPushMessage.getUserAccount())) {
            mUserAccount = miPushMessage.getUserAccount();
        }
        // This stays true only when args.type is exactly "IM". Missing args or a JSON parse failure
        // set it to false, so the click then routes to the message page.
        boolean isOpenIm = true;
        try {
            // The click payload is read only from the "args" extra. Its absence is turned into a
            // JSONException so it shares the failure path below.
            String argsString = mapExtra.get("args");
            if (argsString == null) {
                throw new JSONException("no args");
            }
            JSONObject argsObject = new JSONObject(argsString);
            JSONObject jsonObject = new JSONObject();
            String type = argsObject.optString("type", "");
            // For example, args {"type":"news","redirectSubmenuId":"12"} stores
            // {"toIM":false,"menuId":"12","pushExtra":<args>}. With an empty submenu id nothing is
            // stored, but the page is still "message".
            if (!"IM".equals(type)) {
                String redirectSubmenuId = argsObject.optString("redirectSubmenuId", "");
                jsonObject.put("toIM", false);
                jsonObject.put("menuId", redirectSubmenuId);
                jsonObject.put("pushExtra", argsObject.toString());
                if (!"".equals(redirectSubmenuId)) {
                    Hippius.putConfig("need_open_app", jsonObject);
                }
                isOpenIm = false;
            } else {
                // The IM case always stores its config, which holds only the toIM flag.
                jsonObject.put("toIM", true);
                Hippius.putConfig("need_open_app", jsonObject);
            }
        } catch (JSONException e) {
            isOpenIm = false;
            e.printStackTrace();
        }


        // When the app is in the background it is started through its launcher intent, which
        // carries no pageCode. Only the config stored above can then hold the click's target.
        if (Utils.isApplicationBroughtToBackground(context)) {

            Intent pushIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            context.startActivity(pushIntent);
        } else {
            ARouter.getInstance().build("/home/homeactivity")
                    .withString("pageCode", isOpenIm ? "im" : "message")
                    .navigation(context);

        }

    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        mMessage = miPushMessage.getContent();
        if (!TextUtils.isEmpty(miPushMessage.getTopic())) {
            mTopic = miPushMessage.getTopic();
        } else if (!TextUtils.isEmpty(miPushMessage.getAlias())) {
            mAlias = miPushMessage.getAlias();
        } else if (!TextUtils.isEmpty(miPushMessage.getUserAccount())) {
            mUserAccount = miPushMessage.getUserAccount();
        }
        LogUtils.e(TAG, mMessage + "------");
        // Only signals that a notification arrived. No content from the MiPush message is copied
        // into the NotificationMessage.
        HPushClient.getInstance().onNotificationMsgReceived(new NotificationMessage());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        LogUtils.e(TAG, miPushCommandMessage.getCommand() + "--"
                + miPushCommandMessage.getReason() + "--" + miPushCommandMessage.getResultCode());
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // Missing or short argument lists give null instead of throwing, so each branch below may
        // store null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 is treated as success, and every branch ignores failed commands.
            if (miPushCommandMessage.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // For example, a stored "A" and a new "B" set the re-register flag. No stored id,
                // or an unchanged one, leaves the flag as it was. The new id is then saved either
                // way.
                String token = SPConfig.getString("sp_xiaomi_reg_id", null);
                if (token != null && !token.equals(mRegId)) {
                    SPConfig.putBoolean("sp_re_register_push_token", true);
                }
                SPConfig.putString("sp_xiaomi_reg_id", mRegId);
                LogUtils.e(TAG, "This is xiaomi regId:" + mRegId);
            }
        } else if ("set-alias".equals(command)) {
            // Both set-alias and unset-alias store the command's alias argument, so after an unset
            // mAlias still names the alias that was removed.
            if (miPushCommandMessage.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // The accept-time command supplies its start and end as the first and second
            // arguments.
            if (miPushCommandMessage.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.e(TAG, mRegId);
            }
        }
    }
}
