/*
 * Prints a remote file handed over by a JS bridge call: for the "filePrint" action it makes sure
 * storage read and write permissions are granted, downloads the URL into the external cache
 * directory, then sends the local file to PrintUtils according to its type. The callback,
 * arguments, action and file type are kept in fields so that the permission result and the
 * asynchronous download callbacks can finish the request later. Every outcome goes back through
 * the stored CallbackContext as a Gson-serialized PrintResponse.
 */
package com.zennomex.plugin;

import android.Manifest;
import android.util.Log;

import com.google.gson.Gson;
import com.zennomex.baselibrary.jsbridge.CallbackContext;
import com.zennomex.baselibrary.jsbridge.HippiusPlugin;
import com.zennomex.baselibrary.net.download.DownloadCallback;
import com.zennomex.baselibrary.net.download.RetrofitDownload2Client;
import com.zennomex.baselibrary.utils.StringUtils;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.plugin.bean.PrintResponse;
import com.zennomex.plugin.utils.PrintUtils;

import java.io.File;

import org.json.JSONObject;

public class FilePrintBridge extends HippiusPlugin {

    private static final String TAG="PdfPrintBridge";

    /**
     * jsbridge调用Native时候的功能
     */
    private static final String ACTION_FILE_PRINT = "filePrint";

    /**
     * jsbridge传值字段:url
     */
    private static final String EXTRA_URL = "url";

    /**
     * jsbridge传值字段:文件类型
     */
    private static final String EXTRA_FILE_TYPE = "fileType";

    /**
     * Ties the permission result in onRequestPermissionsResult back to the request made in
     * checkPermissions.
     */
    private static final int REQUEST_CODE_PERMISSION_EXTERNAL = 17;

    private static final String TYPE_FILE_PDF="pdf";
    private static final String TYPE_FILE_IMAGE="image";
    private static final String TYPE_FILE_HTML="html";

    /**
     * Each call to execute replaces these fields, so a second request arriving before the first
     * download finishes changes which callback and file type the first one uses.
     */
    private CallbackContext mCallbackContext;

    private String mAction;

    /**
     * Set in filePrint and later read by getExt and doPrint, so it must be assigned before the
     * download starts.
     */
    private String fileType;

    private JSONObject mArgs;

    private final Gson mGson = new Gson();

    /**
     * Other actions are stored but do nothing, and the method always returns null; results arrive
     * only through the callback.
     */
    @Override
    public String execute(String action, JSONObject args, CallbackContext callbackContext) {
        mCallbackContext=callbackContext;

        mArgs=args;

        mAction = action;

        if(ACTION_FILE_PRINT.equals(action)){
            checkPermissions(args);
        }
        return null;
    }

    /**
     * When permissions are missing, printing resumes from onRequestPermissionsResult using the
     * stored mArgs instead of this parameter.
     */
    private void checkPermissions(final JSONObject args){
        if (hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)) {
            filePrint(args);
        }else{
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_PERMISSION_EXTERNAL);
        }
    }

    @Override
    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(REQUEST_CODE_PERMISSION_EXTERNAL==requestCode){
            if (hasPermissions(permissions)) {
                filePrint(mArgs);
            }else{
                onErrorCallback(mAction, "请打开读写权限");
            }
        }
    }

    private void filePrint(JSONObject jsonArgs){
        String url=jsonArgs.optString(EXTRA_URL, "");
        // A missing fileType defaults to pdf, while a missing url becomes an empty string that is
        // rejected just below.
        fileType=jsonArgs.optString(EXTRA_FILE_TYPE, TYPE_FILE_PDF);

        if(StringUtils.isEmpty(url)){
            onErrorCallback(mAction, "url不能为空");
            return;
        }

        downloadFile(url);
    }

    private void downloadFile(String url){
        // The extension is computed before downloading, from the file type that filePrint has just
        // set.
        String ext = getExt();
        showLoading();
        RetrofitDownload2Client.getInstance().downloadFile(url, Utils.getExternalCacheDir().getAbsolutePath(),new DownloadCallback() {
            @Override
            public void onProgress(String url, int progress) {

            }

            // A pause only hides the loading indicator and sends nothing back to JS.
            @Override
            public void onPause(String url) {
                dismissLoading();
            }

            @Override
            public void onCompleted(String url, String fileLocalUrl) {
                dismissLoading();
                Log.i(TAG, "onCompleted: ////filePath="+fileLocalUrl);
                //下载完成进行相关逻辑操作
                File file=new File(fileLocalUrl);
                // A file named without an extension gets the one of its type.
                if (!file.getName().contains(".")) {
                    File named = new File(fileLocalUrl + ext);
                    // If the rename fails, the extensionless path is printed, which for pdf then
                    // fails the ".pdf" check in doPrint.
                    if (file.renameTo(named)) {
                        file = named;
                    }
                }
                doPrint(file.getAbsolutePath());
            }

            @Override
            public void onError(String url, String errorMsg) {
                dismissLoading();
                onErrorCallback(mAction, "下载失败");
            }
        });
    }

    private String getExt(){
        String ext=null;
        if(TYPE_FILE_HTML.equals(fileType)){
            ext="html";
        }else if(TYPE_FILE_PDF.equals(fileType)){
            ext="pdf";
        }else if(TYPE_FILE_IMAGE.equals(fileType)){
            ext="jpg";
        }

        // Maps pdf to ".pdf", image to ".jpg" and html to ".html"; any other type gets an empty
        // suffix, so the file keeps its name.
        return StringUtils.isEmpty(ext)?"":("."+ext);
    }

    private void doPrint(String filePath){
        boolean isSuccess=true;
        switch (fileType) {
            case TYPE_FILE_PDF: {
                // A downloaded name such as "report.doc" with type pdf is rejected here, before
                // PrintUtils is ever called.
                if(!filePath.endsWith(".pdf")){
                    onErrorCallback(ACTION_FILE_PRINT, "不是pdf文件");
                    return;
                }

                isSuccess = PrintUtils.doPdfPrint(filePath);
            }
            break;
            case TYPE_FILE_IMAGE: {
                isSuccess = PrintUtils.doImagePrint(filePath);
            }
            break;
            // The HTML print call returns nothing to check, so this branch always counts as
            // success.
            case TYPE_FILE_HTML:
                PrintUtils.doHTMLPrint(filePath);
                isSuccess=true;
                break;
            // An unrecognized fileType prints nothing, yet isSuccess stays true and the success
            // callback is sent.
            default: break;
        }

        if(!isSuccess){
            onErrorCallback(mAction, "打印失败");
        }else{
            onSuccessCallback(mAction, "打印成功");
        }
    }

    private void onSuccessCallback(String action, Object object){
        mCallbackContext.onSuccess(mGson.toJson(getResponse(true, action, object)));
    }

    private void onErrorCallback(String action, Object object){
        mCallbackContext.onError(mGson.toJson(getResponse(false, action, object)));
    }

    /**
     * The action becomes the response's function field, so JS can match the reply to the call it
     * made.
     */
    private PrintResponse<Object> getResponse(boolean success, String action, Object object){
        PrintResponse<Object> response=new PrintResponse<>();
        response.setSuccess(success);
        response.setFunction(action);
        response.setData(object);
        return response;
    }
}
