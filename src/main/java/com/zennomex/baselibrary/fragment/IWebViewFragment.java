/*
 * The plug-ins reach these methods through HippiusPlugin.getWebViewFragment: toJS calls a page
 * function, openApplication opens an app with JSON args, and openApplicationForResult also takes a
 * resultCallback name.
 */
package com.zennomex.baselibrary.fragment;

import androidx.fragment.app.Fragment;

import com.zennomex.baselibrary.bean.Application;

import org.json.JSONObject;

/**
 * The fragment that shows a web page and runs its plug-ins.
 */
public interface IWebViewFragment {
    /**
     * Same signature as Fragment's own method, so a Fragment subclass already satisfies it.
     */
    Fragment getParentFragment();

    void toJS(String function, String data);

    String getArgs();

    String getMenuId();

    String getMenuName();

    void openApplication(Application application, JSONObject args);

    void openApplicationForResult(Application application, JSONObject args, String resultCallback);

    void setBackResult(String result);

    void disableDarkLayer();

    void setNativeTitle(String title);
}
