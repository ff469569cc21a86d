/*
 * Runs a JavaScript-bridge plugin that takes a named action from a web page, with a JSON argument
 * object and a callback handle, and carries it out on the native side. The actions close or title
 * the web view, report session and user details, check installed apps, change orientation, open
 * other sub-applications, drive the home activity's tab bar and badges, and download a file to
 * open in an external viewer. execute is the single entry point: it dispatches on the action
 * string to a private handler, which answers the page through the callback's onSuccess or onError.
 * Actions that wait on the system (a permission prompt or an activity result) park their arguments
 * and callback in the shared mArgs and mCallbackContext fields, so the later override can finish
 * them. A tenant-change listener registered with the home activity forwards tenant switches to a
 * page-supplied JavaScript function until it is removed or the view is destroyed.
 */
package com.zennomex.plugin;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.zennomex.baselibrary.R;
import com.zennomex.baselibrary.activity.IBaseHomeActivity;
import com.zennomex.baselibrary.activity.SelectInternationalCodeActivity;
import com.zennomex.baselibrary.bean.Application;
import com.zennomex.baselibrary.bean.Organization;
import com.zennomex.baselibrary.bean.TenantUserInfo;
import com.zennomex.baselibrary.bean.UserInfo;
import com.zennomex.baselibrary.communication.IAppsProvider;
import com.zennomex.baselibrary.config.Constants;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.config.SPConfig;
import com.zennomex.baselibrary.fragment.IShortCutAppFragment;
import com.zennomex.baselibrary.fragment.IWebViewFragment;
import com.zennomex.baselibrary.jsbridge.CallbackContext;
import com.zennomex.baselibrary.jsbridge.HippiusPlugin;
import com.zennomex.baselibrary.net.download.DownloadCallback;
import com.zennomex.baselibrary.net.download.RetrofitDownload2Client;
import com.zennomex.baselibrary.rxbus.IMTabEvent;
import com.zennomex.baselibrary.rxbus.RxBus;
import com.zennomex.baselibrary.utils.DeviceUtil;
import com.zennomex.baselibrary.utils.LogUtils;
import com.zennomex.baselibrary.utils.StringUtils;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.webview.WebActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseBridge extends HippiusPlugin {

    private static final String TAG = "BaseBridge";
    /**
     * Action names the page sends to execute; each must match exactly, because dispatch compares
     * with equals.
     */
    private static final String ACTION_CLOSE_WEB_VIEW = "closeWebView";
    private static final String ACTION_GET_BASE_INFO = "getBaseInfo";
    private static final String ACTION_USER_DETAIL = "gotoUserDetail";
    private static final String ACTION_CHECK_APP_EXIST = "checkAppExist";
    private static final String ACTION_SET_ORIENTATION = "setOrientation";
    private static final String ACTION_START_APPLICATION = "startApplication";
    private static final String ACTION_SELECT_COUNTRYCODE = "selectCountryCode";
    private static final String ACTION_SET_TAB_BAR_VISIBLE = "setTabBarVisible";
    private static final String ACTION_SET_TAB_MESSAGE_COUNT = "setTabMessageCount";
    private static final String ACTION_SET_BACK_RESULT = "setBackResult";

    private static final String ACTION_SET_CONFIG = "setConfig";

    private static final String ACTION_SET_NATIVE_TITLE = "setNativeTitle";

    private static final String ACTION_OPEN_WPS = "openWPS";

    private static final String ACTION_OPEN_IM_TAB = "openIMTab";

    /**
     * Name of the JavaScript function the page registered through setTenantChangeListener;
     * onTenantChange calls it with the new tenant, and each new registration replaces the previous
     * name.
     */
    private String onTenantChangeCallback;

    private static final String ACTION_SET_TENANT_CHANGE_LISTENER = "setTenantChangeListener";

    private static final String ACTION_REMOVE_TENANT_CHANGE_LISTENER = "removeTenantChangeListener";


    /**
     * Dispatches by exact string match, and an unknown action falls through with no callback at
     * all. It always returns null, so any reply reaches the page only through callbackContext,
     * sometimes later from a UI-thread task or an activity result.
     */
    @Override
    public String execute(String action, JSONObject args, CallbackContext callbackContext) {
        if (ACTION_CLOSE_WEB_VIEW.equals(action)) {
            closeWebView();
        } else if (ACTION_GET_BASE_INFO.equals(action)) {
            getBaseInfo(callbackContext);
        } else if (ACTION_USER_DETAIL.equals(action)) {
            gotoUserDetail(args, callbackContext);
        } else if (ACTION_CHECK_APP_EXIST.equals(action)) {
            checkAppExist(args, callbackContext);
        } else if (ACTION_SET_ORIENTATION.equals(action)) {
            setOrientation(args, callbackContext);
        } else if (ACTION_START_APPLICATION.equals(action)) {
            // Fills the @Autowired appsProvider field through ARouter before startApplication uses
            // it; only this branch injects, so appsProvider is not filled by any other action.
            ARouter.getInstance().inject(this);
            startApplication(args, callbackContext);
        } else if (ACTION_SELECT_COUNTRYCODE.equals(action)) {
            selectCountryCode(args, callbackContext);
        } else if (ACTION_SET_TAB_BAR_VISIBLE.equals(action)) {
            setTabBarVisible(args, callbackContext);
        } else if (ACTION_SET_TAB_MESSAGE_COUNT.equals(action)) {
            setTabMessageCount(args, callbackContext);
        } else if (ACTION_SET_BACK_RESULT.equals(action)) {
            setBackResult(args, callbackContext);
        } else if (ACTION_SET_CONFIG.equals(action)) {
            setConfig(args, callbackContext);
        } else if (ACTION_SET_NATIVE_TITLE.equals(action)) {
            setNativeTitle(args, callbackContext);
        } else if (ACTION_SET_TENANT_CHANGE_LISTENER.equals(action)) {
            setTenantChangedListener(args, callbackContext);
        } else if (ACTION_REMOVE_TENANT_CHANGE_LISTENER.equals(action)) {
            removeTenantChangedListener(args, callbackContext);
        } else if (ACTION_OPEN_WPS.equals(action)) {
            // Also stored here in the shared field that onRequestPermissionsResult reads when the
            // storage prompt returns.
            mCallbackContext = callbackContext;
            openWPS(args, callbackContext);
        } else if (ACTION_OPEN_IM_TAB.equals(action)) {
            openIMTab(args, callbackContext);
        }
        return null;
    }

    /**
     * Brings the home activity forward on its im page first, then posts the page's url on the
     * RxBus event stream as an IMTabEvent.
     */
    private void openIMTab(JSONObject args, CallbackContext callbackContext) {
        ARouter.getInstance().build("/home/homeactivity")
                .withString("pageCode", "im").navigation(getActivity());
        try {
            // A missing url key makes getString throw; the error reply then comes after the
            // navigation has already happened.
            RxBus.get().post(new IMTabEvent(args.getString("url")));
            callbackContext.onSuccess("ok");
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.onError("非法的url");
        }
    }

    /**
     * Created lazily on the first progress report and reused for later ones; dismissed when the
     * download completes or fails.
     */
    private ProgressDialog progressDialog;

    /**
     * Validates the url, makes sure storage write permission is held, downloads into the public
     * Downloads folder, then hands the file to the external viewer through a view intent. A blank
     * or whitespace-only url fails at once, before any permission prompt.
     */
    private void openWPS(JSONObject args, CallbackContext callbackContext) {
        String url = args.optString("url", "");
        if (url.trim().isEmpty()) {
            callbackContext.onError("参数不能为空");
            return;
        }

        // Without the permission, the arguments and callback are parked so
        // onRequestPermissionsResult can rerun this method with them; request code 12 is the value
        // that override checks.
        if (!hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mArgs = args;
            mCallbackContext = callbackContext;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            return;
        }

        // Download callbacks are not assumed to arrive on the main thread, so every UI change
        // below is posted to the main looper or run on the UI thread.
        RetrofitDownload2Client.getInstance().downloadFile(url, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), new DownloadCallback() {
            @Override
            public void onProgress(String url, final int progress) {
                LogUtils.e(TAG, "url=" + url + " progress=" + progress);

                new Handler(Looper.getMainLooper()).post(() -> {
                    if (progressDialog == null)
                        progressDialog = new ProgressDialog(getActivity());

                    // A negative progress means the total is unknown, so the dialog shows an
                    // indeterminate spinner with a loading message. Otherwise a horizontal bar
                    // shows the value, for example progress 40 fills the bar to 40 of its default
                    // maximum of 100.
                    if (progress < 0) {
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(Utils.getString(R.string.base_loading));
                    } else {
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(progress);
                    }

                    // Shown only once; later progress reports just update the already visible
                    // dialog.
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                });


            }

            @Override
            public void onCompleted(String url, String path) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    progressDialog.dismiss();
                    // Swaps the external storage root at the start of the path for a readable
                    // label in the toast. If the root were /storage/emulated/0, the path
                    // /storage/emulated/0/Download/a.docx would show as the label followed by
                    // /Download/a.docx. replaceFirst treats the root as a regular expression.
                    String file = path.replaceFirst(Environment.getExternalStorageDirectory().getPath(), "外部存储");
                    Toast.makeText(getActivity(), "文件已经下载到：" + file, Toast.LENGTH_LONG).show();


                    // Builds the list of installed package names to test whether the viewer's
                    // package is present; a null list leaves it empty and so counts as not
                    // installed.
                    PackageManager pm = getActivity().getPackageManager();
                    List<PackageInfo> packageList = pm.getInstalledPackages(0);
                    List<String> packages = new ArrayList<>();

                    if (packageList != null) {
                        for (int i = 0; i < packageList.size(); i++) {
                            packages.add(packageList.get(i).packageName);
                        }
                    }
                    // When the viewer is missing, the store's market: link is tried first, and the
                    // web page opens in a browser if no activity can handle that link; either way
                    // the page is told the open failed and nothing is launched for the file.
                    if (!packages.contains("cn.wps.moffice_eng")) {
                        //没有安装WPS
                        try {
                            String str = "market://details?id=" + "cn.wps.moffice_eng";
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(str));
                            getActivity().startActivity(intent);

                        } catch (Exception e) {
                            Uri uri = Uri.parse("https://www.wps.cn/");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            getActivity().startActivity(it);
                        }
                        Toast.makeText(getActivity(), "尚未安装WPS，请安装后重试", Toast.LENGTH_LONG).show();
                        callbackContext.onError("WPS未安装");
                        return;
                    }

                    LogUtils.e(TAG, "url=" + url + " filePath=" + path);
                    File initialFile = new File(path);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(Hippius.getApplicationContext(),
                                Hippius.getApplicationContext().getPackageName() + ".provider"
                                , initialFile);
                    } else {
                        uri = Uri.fromFile(initialFile);
                    }
                    intent.setData(uri);
                    // Restricting the intent to the viewer's package means only that app can
                    // receive it.
                    intent.setPackage("cn.wps.moffice_eng");

                    // Success is reported right after launching, not when the viewer closes;
                    // request code 0 is not examined in onActivityResult.
                    startActivityForResult(intent, 0);
                    callbackContext.onSuccess("ok:" + path);
                });
            }

            @Override
            public void onPause(String url) {

            }

            // Closes any open dialog, reports the message to the page, and shows a generic failure
            // toast, all on the UI thread.
            @Override
            public void onError(String url, String msg) {
                LogUtils.e(TAG, url + ":::" + msg);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (callbackContext != null) {
                            callbackContext.onError("下载失败：" + msg);
                        }
                        Toast.makeText(getActivity(), Utils.getString(R.string.base_download_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    /**
     * Answers the storage request made in openWPS. When the first result is granted it reruns
     * openWPS with the parked arguments, which now passes the permission check and starts the
     * download; an empty or denied result reports an error through the parked callback.
     */
    @Override
    protected void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openWPS(mArgs, mCallbackContext);
            } else {
                Toast.makeText(getActivity(), "请手动到应用设置页打开存储权限", Toast.LENGTH_SHORT).show();
                mCallbackContext.onError("没有存储权限");
            }
        }
    }

    /**
     * Kept so one listener is registered per plugin instance and the same object can be passed to
     * removeTenantChangeListener.
     */
    private IBaseHomeActivity.OnTenantChangeListener onTenantChangeListener;
    /**
     * Works only when hosted by the home activity and not inside a shortcut-app fragment. A repeat
     * call just replaces the callback name; the listener is added once, so each tenant switch is
     * delivered a single time.
     */
    private void setTenantChangedListener(JSONObject args, CallbackContext callbackContext) {
        if (getActivity() == null || !(getActivity() instanceof IBaseHomeActivity) || getWebViewFragment().getParentFragment() instanceof IShortCutAppFragment) {
            callbackContext.onError("该方法仅应用于模版组件类型子应用");
            return;
        }
        onTenantChangeCallback = args.optString("callBack");
        if (StringUtils.isEmpty(onTenantChangeCallback)) {
            callbackContext.onError("缺少callBack参数");
            return;
        }
        if (onTenantChangeListener == null) {
            onTenantChangeListener = (tenantId, tenantName) -> {
                onTenantChange(tenantId, tenantName);
            };
            ((IBaseHomeActivity) getActivity()).addTenantChangeListener(onTenantChangeListener);
        }
    }

    /**
     * Ignores the event when no callback name is set or either value is null. Otherwise it sends a
     * JSON string to the registered function: tenant t1 named Sales gives
     * {"tenantId":"t1","tenantName":"Sales"}.
     */
    private void onTenantChange(String tenantId, String tenantName) {
        if (!StringUtils.isEmpty(onTenantChangeCallback) && tenantId != null && tenantName != null) {
            JSONObject params = new JSONObject();
            try {
                params.put("tenantId", tenantId);
                params.put("tenantName", tenantName);
                getWebViewFragment().toJS(onTenantChangeCallback, params.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters and clears the listener so a later setTenantChangeListener registers a fresh
     * one; the stored callback name stays, but nothing calls it while no listener is registered.
     */
    private void removeTenantChangedListener(JSONObject args, CallbackContext callbackContext) {
        if (getActivity() == null || !(getActivity() instanceof IBaseHomeActivity)) {
            callbackContext.onError("该方法仅应用于模版组件类型子应用");
            return;
        }
        if (onTenantChangeListener != null) {
            ((IBaseHomeActivity) getActivity()).removeTenantChangeListener(onTenantChangeListener);
            onTenantChangeListener = null;
        }
    }

    /**
     * Request code that ties the result in onActivityResult back to selectCountryCode.
     */
    private int REQUEST_CODE_FOR_COUNTRY_CODE = 291;

    /**
     * Opens the picker and stores the callback so the result handler can answer the page; the
     * reply arrives only when the picker returns.
     */
    private void selectCountryCode(JSONObject args, CallbackContext callbackContext) {
        startActivityForResult(new Intent(getActivity(), SelectInternationalCodeActivity.class), REQUEST_CODE_FOR_COUNTRY_CODE);
        mCallbackContext = callbackContext;
    }

    /**
     * Acts only on the country picker's request code. No returned intent, an empty code, or any
     * exception while reading the extra or building the reply counts as a cancel; otherwise the
     * page gets {"countryCode": value}.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_FOR_COUNTRY_CODE) {
            if (intent == null) {
                mCallbackContext.onError("user cancel");
                return;
            }
            try {
                String countryCode = intent.getStringExtra(SelectInternationalCodeActivity.INTERNATIONAL_CODE);
                if (mCallbackContext == null || countryCode.isEmpty()) {
                    mCallbackContext.onError("user cancel");
                } else {
                    JSONObject jo = new JSONObject();
                    jo.put("countryCode", countryCode);
                    mCallbackContext.onSuccess(jo.toString());
                }
            } catch (Exception e) {
                mCallbackContext.onError("user cancel");
                e.printStackTrace();
            }
        }
    }

    /**
     * Replies with exist set to Y or N for the given package id; a missing or empty bundleId is
     * rejected before the lookup.
     */
    private void checkAppExist(JSONObject args, CallbackContext callbackContext) {
        String bundleId = args.optString("bundleId", null);
        if (StringUtils.isEmpty(bundleId)) {
            callbackContext.onError("wrong bundleId");
            return;
        }
        JSONObject result = new JSONObject();
        try {
            if (Utils.isAppExist(getActivity(), bundleId)) {
                result.put("exist", "Y");
            } else {
                result.put("exist", "N");
            }
            callbackContext.onSuccess(result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the base plugin's close; no reply goes to the page.
     */
    private void closeWebView() {
        super.close();
    }

    /**
     * Shared by actions that finish later: only the most recent caller's arguments and callback
     * are kept, so an overlapping request replaces the earlier one.
     */
    JSONObject mArgs;
    CallbackContext mCallbackContext;

    /**
     * Collects session context and replies with one JSON object. Tenant, organization and all
     * three extras come from a hosting WebActivity; under a shortcut-app fragment parent only
     * tenant and organization are read.
     */
    private void getBaseInfo(CallbackContext callbackContext) {
        String tenantId = null;
        Organization organization = null;
        String pushExtras = null;
        String argsExtras = null;
        String bannerSplashExtras = null;
        if (getActivity() instanceof WebActivity) {
            tenantId = ((WebActivity) getActivity()).getTenantId();
            organization = ((WebActivity) getActivity()).getOrganization();
            pushExtras = ((WebActivity) getActivity()).getPushExtras();
            argsExtras = ((WebActivity) getActivity()).getArgsExtras();
            bannerSplashExtras = ((WebActivity) getActivity()).getBannerSplashExtras();
        } else if (getWebViewFragment().getParentFragment() instanceof IShortCutAppFragment) {
            tenantId = ((IShortCutAppFragment) getWebViewFragment().getParentFragment()).getTenantId();
            organization = ((IShortCutAppFragment) getWebViewFragment().getParentFragment()).getOrganization();
        }
        // The fragment's own arguments fill argsExtras whenever the host supplied none, including
        // when the host is neither of the two kinds above.
        if (StringUtils.isEmpty(argsExtras))
            argsExtras = getWebViewFragment().getArgs();
        //根据tenantId从Hippius.getConfig("tenant_user_info")中找到已加入的TenantUserInfo
        ArrayList<TenantUserInfo> tenantUserInfos = (ArrayList<TenantUserInfo>) Hippius.getConfig("tenant_user_info");
        TenantUserInfo realTenantUserInfo = null;
        // Looks for a stored tenant-user entry with the same tenant id and haveJoin Y. If several
        // match, the last one in the list wins; if none match, the employee fields are left out.
        if (tenantId != null && tenantUserInfos != null) {
            for (TenantUserInfo tenantUserInfo : tenantUserInfos) {
                if (tenantId.equals(tenantUserInfo.getTenantId()) && "Y".equals(tenantUserInfo.getHaveJoin()))
                    realTenantUserInfo = tenantUserInfo;
            }
        }
        try {
            UserInfo userInfo = (UserInfo) Hippius.getConfig("user_info");
            JSONObject jo = new JSONObject();
            jo.put("appVersion", DeviceUtil.getAppVersion());
            jo.put("baseUrl", SPConfig.getString("base_url", Constants.BASE_URL));
            jo.put("token", Hippius.getAccessToken());
            String userId = SPConfig.getString("sp_userid","");
            jo.put("userId", userId);
            // Identifiers are sent both plain and passed through Utils.encrypt with a fixed key
            // string, giving the page both forms.
            jo.put("userIdEncrypted", Utils.encrypt(userId, "hipspfm"));
            jo.put("menuId", getWebViewFragment().getMenuId());
            jo.put("menuIdEncrypted", Utils.encrypt(getWebViewFragment().getMenuId(), "hipsam"));
            jo.put("menuName", getWebViewFragment().getMenuName());
            if (userInfo != null)
                jo.put("imageUrl", userInfo.getImageUrl());
            jo.put("loginAccount", SPConfig.getString("sp_login_account",""));
            if (realTenantUserInfo != null) {
                // The stored employee id is passed through decrypt for the plain field and through
                // encrypt for the encrypted field.
                jo.put("employeeId", Utils.decrypt(realTenantUserInfo.getEmployeeId(), "hipspfm"));
                jo.put("employeeIdEncrypted", Utils.encrypt(realTenantUserInfo.getEmployeeId(), "hipspfm"));
                jo.put("employeeName", realTenantUserInfo.getEmployeeName());
                jo.put("employeeNum", realTenantUserInfo.getEmployeeNum());
            } else {
                // JSONObject.put with a null value removes the mapping, so these keys are simply
                // absent when no joined tenant entry is found.
                jo.put("employeeId", null);
                jo.put("employeeName", null);
            }
            if (organization != null) {
                jo.put("tenantId", organization.getOrganizationId());
                jo.put("tenantName", organization.getCorpName());
            }
            //推送信息
            if (!StringUtils.isEmpty(pushExtras)) {
                // Each extras string becomes a nested object if it parses as JSON, or stays a
                // plain string otherwise.
                jo.put("pushExtra", getExtra(pushExtras));
            }
            if (!StringUtils.isEmpty(argsExtras)) {
                // Before parsing, every backslash is doubled, and then each doubled backslash
                // before a quote gains another escaped backslash. A backslash-quote pair thus
                // becomes three backslashes and a quote, which JSON parsing reads back as a
                // backslash followed by a quote. If parsing fails, the escaped text, not the
                // original, is what gets sent.
                jo.put("argsExtra", getExtra(argsExtras.replace("\\", "\\\\").replace("\\\\\"", "\\\\\\\"")));
            }
            if (!StringUtils.isEmpty(bannerSplashExtras)) {
                jo.put("bannerSplashExtra", getExtra(bannerSplashExtras));
            }
            jo.put("Accept-hips-Language", Utils.getLanguageForHeader());
            LogUtils.e(TAG, jo.toString());
            callbackContext.onSuccess(jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.onError(e.getMessage());
        }
    }

    /**
     * Returns a JSONObject when the text parses as one, else the same text unchanged; a JSON array
     * or any other non-object text stays a string.
     */
    private Object getExtra(String pushExtras) {
        try {
            return new JSONObject(pushExtras);
        } catch (JSONException je) {
            return pushExtras;
        }
    }

    /**
     * Requires tenantId and at least one of employeeNum or employeeId. All four values go to the
     * employee-detail route, with absent ones passed as empty strings because optString defaults
     * to empty.
     */
    private void gotoUserDetail(JSONObject args, CallbackContext callbackContext) {
        final String userId = args.optString("userId");
        final String employeeId = args.optString("employeeId");
        final String tenantId = args.optString("tenantId");
        final String employeeNum = args.optString("employeeNum");
        if (StringUtils.isEmpty(tenantId)) {
            callbackContext.onError("tenantId should not null");
            return;
        }
        if (StringUtils.isEmpty(employeeNum) && StringUtils.isEmpty(employeeId)) {
            callbackContext.onError("need employeeNum or employeeId");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ARouter.getInstance()
                        .build("/contact/employeedetail")
                        .withString("tenantId", tenantId)
                        .withString("employeeId", employeeId)
                        .withString("employeeNum", employeeNum)
                        .withString("userId", userId)
                        .navigation();
            }
        });
    }

    /**
     * Changes orientation only when the request differs from the current one: landscape or
     * portrait locks the screen, and auto follows the sensor. A missing value defaults to
     * portrait; unknown values and no-op requests change nothing and send no reply.
     */
    private void setOrientation(JSONObject args, CallbackContext callbackContext) {
        String orientation = args.optString("orientation", "portrait");
        if (orientation.equals("landscape") && getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation.equals("portrait") && getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("auto".equals(orientation)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Injected by ARouter in execute just before startApplication; it looks up Application entries
     * by menu code or id.
     */
    @Autowired
    IAppsProvider appsProvider;

    /**
     * menuCode takes precedence over menuId when both are given, and a non-empty bannerSplashExtra
     * is attached to the found application. With resultCallback the name is passed to
     * openApplicationForResult; without it the app opens through openApplication.
     */
    private void startApplication(JSONObject args, CallbackContext callbackContext) {
        String menuId = args.optString("menuId", null);
        String menuCode = args.optString("menuCode", null);
        //用于传递回包
        String resultCallback = args.optString("resultCallback", null);
        String bannerSplashExtra = args.optString("bannerSplashExtra", null);
        if ((StringUtils.isEmpty(menuId) && StringUtils.isEmpty(menuCode))) {
            callbackContext.onError("menuId and menuCode cannot be empty at the same time");
            return;
        }
        JSONObject appArgs = args.optJSONObject("args");
        Application application;
        if (!StringUtils.isEmpty(menuCode)) {
            application = appsProvider.getApplicationByCode(menuCode);
        } else {
            application = appsProvider.getApplicationById(menuId);
        }
        if (application != null) {
            IWebViewFragment webViewFragment = getWebViewFragment();
            if (bannerSplashExtra != null && !bannerSplashExtra.isEmpty()) {
                application.setBannerSplashExtra(bannerSplashExtra);
            }
            if (resultCallback != null)
                webViewFragment.openApplicationForResult(application, appArgs, resultCallback);
            else
                webViewFragment.openApplication(application, appArgs);
        } else {
            callbackContext.onError("application not find!");
        }
    }

    /**
     * A missing result key makes getString throw and is reported as an error; otherwise the value
     * goes to the fragment's setBackResult.
     */
    private void setBackResult(JSONObject args, CallbackContext callbackContext) {
        try {
            String result = args.getString("result");
            getWebViewFragment().setBackResult(result);
            callbackContext.onSuccess("success");
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.onError("no argument found for result");
        }
    }

    /**
     * A missing show flag defaults to false, so omitting it hides the bar. Outside the home
     * activity the page gets a bare error.
     */
    private void setTabBarVisible(JSONObject args, CallbackContext callbackContext) {
        boolean show = args.optBoolean("show", false);
        if (getActivity() instanceof IBaseHomeActivity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((IBaseHomeActivity) getActivity()).setTabBarVisible(show);
                    callbackContext.onSuccess("ok");
                }
            });
        } else {
            callbackContext.onError("error");
        }
    }

    /**
     * Chooses the tab by pageCode when one is given, otherwise by index (default 0); count
     * defaults to 0. For example, {index:2,count:5} calls the index overload with 2 and 5. Outside
     * the home activity no reply is sent.
     */
    private void setTabMessageCount(JSONObject args, CallbackContext callbackContext) {
        String pageCode = args.optString("pageCode", "");
        int count = args.optInt("count", 0);
        if (!StringUtils.isEmpty(pageCode)) {
            if (getActivity() instanceof IBaseHomeActivity) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((IBaseHomeActivity) getActivity()).setBadgeViewCount(pageCode, count);
                        callbackContext.onSuccess("success");
                    }
                });
            }
        } else {
            int index = args.optInt("index", 0);
            if (getActivity() instanceof IBaseHomeActivity) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((IBaseHomeActivity) getActivity()).setBadgeViewCount(index, count);
                        callbackContext.onSuccess("success");
                    }
                });
            }
        }
    }

    /**
     * Only the disableDarkLayer flag is read; exactly Y turns the layer off, and any other value
     * leaves it in place.
     */
    private void setConfig(JSONObject args, CallbackContext callbackContext) {
        //是否取消暗色蒙层
        if ("Y".equals(args.optString("disableDarkLayer", "N"))) {
            getWebViewFragment().disableDarkLayer();
        }
    }

    /**
     * An absent title is rejected, while a present but empty title is still applied.
     */
    private void setNativeTitle(JSONObject args, CallbackContext callbackContext) {
        String title = args.optString("title", null);
        if (title == null) {
            callbackContext.onError("arguments wrong,no title find");
        } else {
            getWebViewFragment().setNativeTitle(title);
            callbackContext.onSuccess("set success");
        }
    }

    /**
     * Unregisters the tenant listener before the view goes away, so the home activity no longer
     * holds a callback into this plugin.
     */
    @Override
    protected void onDestroyView() {
        if (onTenantChangeListener != null && getActivity() != null && getActivity() instanceof IBaseHomeActivity) {
            ((IBaseHomeActivity) getActivity()).removeTenantChangeListener(onTenantChangeListener);
            onTenantChangeListener = null;
        }
        super.onDestroyView();
    }
}
