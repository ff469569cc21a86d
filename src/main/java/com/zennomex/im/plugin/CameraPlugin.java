/*
 * Camera plugin for the chat input extension. A click records the target conversation, requests
 * storage and camera permissions, and launches the system camera to write a new JPEG into the
 * public Pictures folder. The capture result then opens DoodleActivity to edit that photo into an
 * app-specific file. The editor's result sends the edited file as an image message to the recorded
 * conversation. tempDestDoodlePath carries the state between the two results: null means a camera
 * result is expected, and non-null means an editor result is.
 */
package com.zennomex.im.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zennomex.baselibrary.activity.DoodleActivity;
import com.zennomex.baselibrary.utils.PermissionCheckUtil;
import com.zennomex.im.HandIM;
import com.zennomex.im.R;
import com.zennomex.im.widget.HIMExtension;

import java.io.File;
import java.util.List;

public class CameraPlugin implements IPluginModule {

    private Uri mTakePictureUri;
    private Fragment mFragment;
    String mTargetId;
    int mConversationType;
    /**
     * Null between shots; it is set only when the editor is launched and cleared after sending or
     * on cancel.
     */
    private String tempDestDoodlePath = null;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.him_ext_plugin_camera_selector);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.him_camera);
    }

    @Override
    public void onClick(Fragment currentFragment, HIMExtension extension) {
        mFragment = currentFragment;
        mTargetId = extension.getTargetId();
        mConversationType = extension.getConversationType();
        // The camera opens right away only when the permission helper returns true; otherwise this
        // click does nothing more.
        if (PermissionCheckUtil.requestPermissions(currentFragment,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
            requestCamera(currentFragment);
        }
    }

    protected void requestCamera(Fragment fragment) {
        Context context = fragment.getContext();
        String recordPath = Environment.DIRECTORY_PICTURES;
        File filePath = Environment.getExternalStoragePublicDirectory(recordPath);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        Uri imageUri = null;
        String filename = System.currentTimeMillis() + ".jpg";
        File saveFile = new File(filePath, filename);
        mTakePictureUri = Uri.fromFile(saveFile);
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Resolved before launch so that every camera app able to handle the intent can be granted
        // access to the content uri below.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(openCameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        try {
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared in the manifest. A mismatch throws, and that is rethrown as a
            // RuntimeException.
            imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", saveFile);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Please check IMKit Manifest FileProvider config.");
        }
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The camera writes the full image to this content uri instead of returning only a
        // thumbnail in the result intent.
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Request code 1 is also used for the editor, and onActivityResult does not check it, so
        // the two results are told apart only by tempDestDoodlePath.
        fragment.startActivityForResult(openCameraIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // First result comes from the camera and opens the doodle editor; the second one sends the edited image
            if (mTakePictureUri != null && mFragment.getContext() != null && tempDestDoodlePath == null) {
                // The edited image goes into the app's external files directory, named by the
                // current millisecond count plus .jpg.
                tempDestDoodlePath = mFragment.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                Intent intent = new Intent(mFragment.getContext(), DoodleActivity.class);
                intent.putExtra("image_path_original", mTakePictureUri.getEncodedPath());
                intent.putExtra("image_path_after_crop", tempDestDoodlePath);
                mFragment.startActivityForResult(intent, 1);
            }else if(tempDestDoodlePath != null){
                HandIM.sentImageMessage(mTargetId, mConversationType, Uri.fromFile(new File(tempDestDoodlePath)));
                tempDestDoodlePath = null;
            }
        } else {
            // A cancelled camera or editor also ends the shot, so the next result is a new one.
            tempDestDoodlePath = null;
        }
    }
}
