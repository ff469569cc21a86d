/*
 * Thin static wrapper over the private SharedPreferences file hippius_config. Each call fetches
 * the preferences through Hippius's application context, so Hippius.init has to run first. Writes
 * use apply, which updates memory at once and saves to disk in the background.
 */
package com.zennomex.baselibrary.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SPConfig {
    private static final String NAME = "hippius_config";

    private static SharedPreferences preferences() {
        return Hippius.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
