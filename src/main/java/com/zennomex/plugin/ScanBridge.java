/*
 * Opens a barcode scanning screen for the scanner action and returns the scanned text to the
 * caller as JSON, first obtaining camera permission where the platform requires it. coreType
 * chooses the screen: zxing opens CaptureActivity, and any other value opens ZbarScanActivity with
 * the isBoxScan flag. The result comes back in onActivityResult under request code 2.
 */
package com.zennomex.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.bingoogolapple.qrcode.ZbarScanActivity;

import com.google.zxing.client.android.CaptureActivity;
import com.zennomex.baselibrary.jsbridge.CallbackContext;
import com.zennomex.baselibrary.jsbridge.HippiusPlugin;
import com.zennomex.baselibrary.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描插件
 */

public class ScanBridge extends HippiusPlugin {

    private static final String TAG = "ScanBridge";
    public static final String ACTION_SCAN = "scanner";

    private CallbackContext mCallbackContext;
    private String coreType;
    private boolean isBoxScan;

    @Override
    public String execute(String action, JSONObject args, CallbackContext callbackContext) {
        mCallbackContext = callbackContext;
        if (ACTION_SCAN.equals(action)) {
            coreType = args.optString("coreType");
            isBoxScan = args.optBoolean("isBoxScan");
            // Below Android 6.0 no runtime check is needed. Otherwise, a missing camera permission
            // defers the scan to onRequestPermissionsResult under request code 18.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermission();
            } else {
                startScan();
            }
        }
        return null;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 18);
    }

    public void startScan(){
        if ("zxing".equals(coreType)) {
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            startActivityForResult(intent, 2);
        } else {
            //这里调用扫描页面
            Intent intent = new Intent(getActivity(), ZbarScanActivity.class);
            intent.putExtra("isBoxScan",isBoxScan);
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the permission is refused, the scan never starts and no callback is sent.
        if (requestCode == 18 && hasPermissions(permissions)) {
            startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG, "LogUtils.e(TAG,result+\"=======\");");

        // Any other request code, or a result other than OK such as a back press, is reported as
        // user Cancel.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            //接收扫描页面返回的二维码数据
            String result = data.getStringExtra("result");
            LogUtils.e(TAG, result + "=======");

            JSONObject json = new JSONObject();
            try {
                // The payload has one key, result, holding the text the scan screen returned in
                // its result extra.
                json.put("result", result);
                mCallbackContext.onSuccess(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                mCallbackContext.onError(json.toString());
                e.printStackTrace();
            }
        }else{
            mCallbackContext.onError("user Cancel");
        }
    }

}
