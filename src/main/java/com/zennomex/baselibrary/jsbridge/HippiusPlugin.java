package com.zennomex.baselibrary.jsbridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zennomex.baselibrary.R;
import com.zennomex.baselibrary.fragment.IWebViewFragment;
import com.zennomex.baselibrary.utils.PermissionCheckUtil;

import org.json.JSONObject;

/**
 * A native function that web pages call by name. The web view fragment creates each plug-in once,
 * hands it every action of its page, and passes it the results of what it asked for.
 */
public abstract class HippiusPlugin {
    private Fragment fragment;
    private ProgressDialog loading;

    public void initialize(Fragment webViewFragment) {
        fragment = webViewFragment;
    }

    public abstract String execute(String action, JSONObject args, CallbackContext callbackContext);

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public IWebViewFragment getWebViewFragment() {
        return (IWebViewFragment) fragment;
    }

    public boolean hasPermissions(String... permissions) {
        return PermissionCheckUtil.hasPermissions(getActivity(), permissions);
    }

    /**
     * Asked on the activity; the answer comes back through onRequestPermissionsResult.
     */
    public void requestPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
    }

    /**
     * Started from the activity; the result comes back through onActivityResult.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    public void close() {
        getActivity().finish();
    }

    public void showLoading() {
        getActivity().runOnUiThread(() -> {
            if (loading == null) {
                loading = new ProgressDialog(getActivity());
                loading.setMessage(getActivity().getString(R.string.base_loading));
            }
            loading.show();
        });
    }

    public void dismissLoading() {
        getActivity().runOnUiThread(() -> {
            if (loading != null) {
                loading.dismiss();
            }
        });
    }

    public final void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    public final void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public final void dispatchDestroyView() {
        onDestroyView();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void onDestroyView() {
    }
}
