/*
 * Lets the user scan a QR code or barcode with the camera, or decode one from an image picked in
 * the gallery, and hands the decoded text back to the caller as the "result" extra with RESULT_OK.
 * onBindView picks one of two ZBarView layouts by the "isBoxScan" extra and stores it in
 * mZBarView. Every later lifecycle method and click handler uses that field, and the camera runs
 * between onStart and onStop. The view reports back through the QRCodeView.Delegate callbacks for
 * a decoded result, a camera failure and low light, and each flash click hides its own icon and
 * shows the other.
 */
package cn.bingoogolapple.qrcode;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.R;
import cn.bingoogolapple.qrcode.zbar.R2;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.zennomex.baselibrary.activity.BaseActivity;
import com.zennomex.baselibrary.activity.BasePresenter;
import com.zennomex.baselibrary.activity.IBaseActivity;
import com.zennomex.baselibrary.utils.LogUtils;
import com.zennomex.baselibrary.utils.Utils;

/**
 * <p>
 * 二维码/条形码识别界面<br>
 * </p>
 */
public class ZbarScanActivity extends BaseActivity implements QRCodeView.Delegate {

    private static final String TAG = "ZbarScanActivity";

    @BindView(R2.id.iv_flashoff)
    ImageView imageOff;
    @BindView(R2.id.iv_flashon)
    ImageView imageOn;
    /**
     * 判断是否为盒码扫描
     */
    private boolean isBoxScan;


    @Override
    protected int setStatusBarView() {
        return R.id.status_bar_view;
    }

    @Override
    protected Object setLayout() {
        return R.layout.zarbar_activity_scan;
    }

    @Override
    protected void onBindView(Bundle savedInstanceState) {
        // A caller that omits the extra gets false, so the full-screen scanner is the default; the
        // other ZBarView is set to GONE so it takes no layout space.
        isBoxScan = getIntent().getBooleanExtra("isBoxScan", false);
        ZBarView halfScreenView = findViewById(R.id.zbarviewNotFullScreen);
        ZBarView fullScreenView = findViewById(R.id.zbarview);
        LogUtils.e(TAG, isBoxScan + "====");
        // Both branches register this activity as the delegate, so callbacks arrive here whichever
        // view is active.
        if (isBoxScan) {
            mZBarView = halfScreenView;
            fullScreenView.setVisibility(View.GONE);
            mZBarView.setDelegate(this);

        } else {
            mZBarView = fullScreenView;
            halfScreenView.setVisibility(View.GONE);
            mZBarView.setDelegate(this);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // This relies on onBindView having already set mZBarView. The camera is started again on
        // every start, and onStop stops it.
        mZBarView.startCamera(); // 打开摄像头开始预览，但是并未开始识别
        mZBarView.startSpotAndShowRect(); // 显示扫描框，并且开始识别
    }

    @Override
    protected void onStop() {
        // The camera is stopped before super.onStop, which releases it whenever the activity stops
        // being visible; onStart opens it again.
        mZBarView.stopCamera();
        super.onStop();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // A non-null result vibrates, returns the text and closes the screen; a null result only
        // shows a toast and leaves the scanner open.
        if (null != result) {
            //返回结果.
            vibrate();
            Intent intent = new Intent();
            intent.putExtra("result", result);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, Utils.getString(R.string.zbar_no_result), Toast.LENGTH_SHORT).show();
        }
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // Vibrates for 200 ms as feedback just before the activity finishes.
        vibrator.vibrate(200);
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // 这里是通过修改提示文案来展示环境是否过暗的状态，接入方也可以根据 isDark 的值来实现其他交互效果
        String tipText = mZBarView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        // The tip is appended at most once and, once light returns, cut at its first occurrence,
        // so repeated callbacks with the same value change nothing. Example: "Scan the code"
        // becomes "Scan the code" plus the low-light line when dark, and back to "Scan the code"
        // when bright.
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                mZBarView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                mZBarView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast("can't open camera");
    }

    @OnClick(R2.id.iv_back)
    void onBack(View view) {
        onBackPressedSupport();
    }

    @OnClick(R2.id.iv_flashoff)
    void onOpenFlash(View view) {
        mZBarView.openFlashlight();
        imageOff.setVisibility(View.GONE);
        imageOn.setVisibility(View.VISIBLE);
    }

    @OnClick(R2.id.iv_flashon)
    void onCloseFlash(View view) {
        mZBarView.closeFlashlight();
        imageOn.setVisibility(View.GONE);
        imageOff.setVisibility(View.VISIBLE);
    }

    @OnClick(R2.id.iv_album)
    void onAlbum(View view) {
        String[] permissions = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 3 links the permission answer to onRequestPermissionsResult, which opens
        // the gallery only if hasPermissions then reports all three as held.
        if (hasPermissions(permissions)) {
            goAlbum();
        } else {
            requestPermissions(3, permissions);
        }
    }

    /**
     * 打开相册
     */
    private void goAlbum() {
        // Request code 2 routes the picked image to onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked image's file path is read from the MediaStore DATA column. Any exception on
        // the way, such as null data, a null cursor or no row, is printed and the user is told
        // that no code was found.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            try {
                Uri imageUri = data.getData();
                String imgPath;
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                try (Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null)) {
                    cursor.moveToFirst();
                    int columnindex = cursor.getColumnIndex(filePathColumn[0]);
                    imgPath = cursor.getString(columnindex);
                }
                mZBarView.decodeQRCode(imgPath);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, Utils.getString(R.string.zbar_no_result), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The check reads the permissions echoed back in the result, not grantResults, so a denial
        // is detected through hasPermissions.
        if (requestCode == 3 && hasPermissions(permissions)) {
            goAlbum();
        }
    }


    @Override
    protected void onPause() {
        // Passing null works because onCloseFlash never reads its view argument; this turns the
        // flashlight off and resets the icons each time the activity leaves the foreground.
        onCloseFlash(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The null check covers a destroy that happens before onBindView has set the field.
        if (mZBarView != null) {
            mZBarView.stopCamera(); // 关闭摄像头预览，并且隐藏扫描框
        }
        super.onDestroy();
    }

    /**
     * Set once in onBindView to the ZBarView matching the scan mode; all camera, flash and decode
     * calls go through it.
     */
    private ZBarView mZBarView;

    @Override
    protected BasePresenter createPresenter() {
        // This screen has no presenter or view contract, so both factory methods return null.
        return null;
    }

    @Override
    protected IBaseActivity createView() {
        return null;
    }
}
