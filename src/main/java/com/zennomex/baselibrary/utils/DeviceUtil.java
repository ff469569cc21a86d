package com.zennomex.baselibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zennomex.baselibrary.config.Hippius;

public class DeviceUtil {
    /**
     * The versionName of the app's manifest, or "" when it can't be read.
     */
    public static String getAppVersion() {
        Context context = Hippius.getApplicationContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
