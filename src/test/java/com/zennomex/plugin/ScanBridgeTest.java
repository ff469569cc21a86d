package com.zennomex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.bingoogolapple.qrcode.ZbarScanActivity;
import cn.bingoogolapple.qrcode.ZbarScanActivityTest;

import com.google.zxing.client.android.CaptureActivity;
import com.zennomex.app.HomeActivity;
import com.zennomex.testing.AppTestSupport;
import com.zennomex.webview.WebViewFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanBridgeTest extends AppTestSupport {

    @Test
    public void aScanAsksForTheCameraThenAnswersTheCodePickedFromTheAlbum() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebViewFragment page = home.getCurrentFragment();
        // The script returned here is ignored, because the page gets its answer only after the
        // scan screen's result arrives.
        call(page, "ScanBridge", "scanner", "{\"isBoxScan\":true}");
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(18, shadowOf(home).getLastRequestedPermission().requestCode);

        // Robolectric's shadow application decides what permission checks report, so the grant
        // must be in place before the callback below is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code is the 18 asserted above; this is how home hands the grant back to the
        // waiting scan call.
        home.onRequestPermissionsResult(18, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The scan screen must be started for a result, since its answer returns through home's
        // result callback.
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ZbarScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The "isBoxScan" flag from the page's arguments is passed on as an intent extra.
        assertTrue(scan.intent.getBooleanExtra("isBoxScan", false));

        ZbarScanActivity screen = ZbarScanActivityTest.pickFromAlbum(scan.intent, ZbarScanActivityTest.qrCodePng("https://example.com/asset/42"));
        assertTrue(screen.isFinishing());
        // Delivers the finished screen's result code and data to home, as the system would after
        // the screen closes.
        shadowOf(home).receiveResult(scan.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // The success message is a JSON text whose "result" field holds the decoded string
        // unchanged.
        assertEquals("https://example.com/asset/42", new JSONObject(answer(lastScript(page), true)).getString("result"));
    }

    @Test
    public void zxingOpensTheCaptureScreenAndLeavingItIsACancel() {
        // The camera is granted before the call, so no permission request happens and the capture
        // screen is the next activity started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebViewFragment page = home.getCurrentFragment();
        call(page, "ScanBridge", "scanner", "{\"coreType\":\"zxing\"}");
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
        screen.onBackPressed();
        shadowOf(home).receiveResult(capture, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // The bridge turns that cancelled result into an error answer whose message is "user
        // Cancel".
        assertEquals("user Cancel", answer(lastScript(page), false));
    }
}
