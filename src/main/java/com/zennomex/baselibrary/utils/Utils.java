/*
 * Static helpers with no state of their own; most read the app through
 * Hippius.getApplicationContext() or a passed Context. encrypt and decrypt share the private xor.
 * getError for a Throwable passes HTTP errors on to the ResponseBody version.
 */
package com.zennomex.baselibrary.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.zennomex.baselibrary.config.Hippius;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.HttpException;

public class Utils {

    public static String getString(int resId) {
        return Hippius.getApplicationContext().getString(resId);
    }

    /**
     * True when no process of this app is in the foreground.
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null. That case, or finding no process named exactly
        // like the package, counts as in the background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (context.getPackageName().equals(info.processName)) {
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    public static boolean isAppExist(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Encrypts text with the key (XOR of the UTF-8 bytes, then URL-safe Base64); decrypt reverses
     * it.
     */
    public static String encrypt(String text, String key) {
        if (text == null) {
            return null;
        }
        // URL_SAFE uses "-" and "_" in place of "+" and "/", and NO_PADDING drops the trailing
        // "=".
        return Base64.encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), key),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String decrypt(String text, String key) {
        if (text == null) {
            return null;
        }
        try {
            return new String(xor(Base64.decode(text, Base64.URL_SAFE), key), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text that isn't valid Base64 is returned unchanged, so plain text passes straight
            // through decrypt.
            return text;
        }
    }

    private static byte[] xor(byte[] data, String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats: with a 3-byte key, index 3 uses key byte 0 (3 % 3). Applying the
            // same key twice restores the data.
            out[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return out;
    }

    /**
     * The device language as the server expects it, e.g. zh_CN.
     */
    public static String getLanguageForHeader() {
        Locale locale = Locale.getDefault();
        // A locale without a country gives only the language, e.g. "en".
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    public static File getExternalCacheDir() {
        Context context = Hippius.getApplicationContext();
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache folder is used instead.
        return dir != null ? dir : context.getCacheDir();
    }

    /**
     * The server's error as {code, message}; a body that isn't its JSON gives {"", body}.
     */
    public static String[] getError(ResponseBody body) {
        String text = "";
        try {
            text = body == null ? "" : body.string();
            JSONObject json = new JSONObject(text);
            return new String[]{json.optString("code"), json.optString("message")};
        } catch (Exception e) {
            // body.string() reads the body, which can be read only once. text keeps what was read,
            // so a non-JSON body becomes the message, and missing JSON keys give "" through
            // optString.
            return new String[]{"", text};
        }
    }

    public static String[] getError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            return getError(((HttpException) throwable).response().errorBody());
        }
        // Anything other than a Retrofit HttpException, such as a network failure, gets code "-1"
        // and its message, or the text "null" when there is none.
        return new String[]{"-1", String.valueOf(throwable.getMessage())};
    }
}
