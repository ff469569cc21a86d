/*
 * String.valueOf turns a null message into the text "null" before it is logged.
 */
package com.zennomex.baselibrary.utils;

import android.util.Log;

public class LogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
