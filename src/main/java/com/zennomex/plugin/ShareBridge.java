/*
 * Handles the "share" action from the JavaScript bridge. It reads a title, summary, redirect URL
 * and image from the JSON arguments, builds a web-link share, and opens the share panel with a
 * platform list chosen from the QQ and Weixin checks. execute stores the callback context in a
 * field that share later reads to report bad arguments, so execute must run before share. Results
 * of the share itself go only to the log through the listener, and activity results are passed on
 * to the share SDK.
 */
package com.zennomex.plugin;

import android.content.Intent;

import com.zennomex.baselibrary.jsbridge.CallbackContext;
import com.zennomex.baselibrary.jsbridge.HippiusPlugin;
import com.zennomex.baselibrary.utils.LogUtils;
import com.zennomex.baselibrary.utils.StringUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareBridge extends HippiusPlugin {

    private static final String TAG = "ShareBridge";
    /**
     * Overwritten on each execute call, so it refers to the most recent request; share uses it
     * only to report the argument error.
     */
    private CallbackContext callbackContext;
    private static final String ACTION_SHARE = "share";

    @Override
    public String execute(String action, JSONObject args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if (ACTION_SHARE.equals(action)) {
            share(args);
        }

        return null;
    }

    /**
     * 检验应用微信信息配置是否成功
     */
    private boolean isWeixinShareEnable() {

        return (!(StringUtils.isEmpty("YOUR_WEIXIN_APP_ID") || StringUtils.isEmpty("YOUR_WEIXIN_APP_SECRET")));
    }

    /**
     * 检验应用QQ信息配置是否成功
     */
    private boolean isQQShareEnable() {
        return (!(StringUtils.isEmpty("null") || StringUtils.isEmpty("null")));
    }


    /**
     * All four keys are required: getString throws JSONException when one is missing, which
     * reports "wrong arguments" and returns without opening the panel.
     */
    public void share(JSONObject args) {
        UMWeb umWeb;
        try {
            String title = args.getString("title");
            String body = args.getString("summary");
            String redirectUrl = args.getString("redirectUrl");
            String img = args.getString("image");
            umWeb = new UMWeb(redirectUrl, title, body, new UMImage(getActivity(), img));
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.onError("wrong arguments");
            return;
        }

        // SMS and EMAIL appear in every branch; QQ adds QQ and QZONE, and Weixin adds its three
        // targets. For example, QQ enabled and Weixin not gives QQ, QZONE, SMS, EMAIL.
        SHARE_MEDIA[] platforms = isQQShareEnable() && isWeixinShareEnable() ? new SHARE_MEDIA[]{SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL}
                : isQQShareEnable() ? new SHARE_MEDIA[]{SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL}
                : isWeixinShareEnable() ? new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL}
                : new SHARE_MEDIA[]{SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL};

        new ShareAction(getActivity()).withMedia(umWeb)
                .setDisplayList(platforms)
                .setCallback(umShareListener).open();
    }

    /**
     * Each event is only logged under TAG at error level; nothing is sent back through
     * callbackContext.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            LogUtils.e(TAG,share_media.getName()+"----:"+"onStart");
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            LogUtils.e(TAG,share_media.getName()+"----:"+"onResult");

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            LogUtils.e(TAG,share_media.getName()+"----:"+"onError"+"---"+throwable.getLocalizedMessage()+"---"+throwable.getMessage());

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            LogUtils.e(TAG,share_media.getName()+"----:"+"onCancel");

        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results of activities started during sharing on to the share SDK so it can finish
        // the platform flow.
        UMShareAPI.get(getActivity()).onActivityResult(requestCode, resultCode, data);
    }
}
