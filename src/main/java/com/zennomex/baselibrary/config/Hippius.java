/*
 * Static holder for application-wide state, set up by init from Application.onCreate. init stores
 * the context, empties the config map and registers lifecycle callbacks that track the most
 * recently created or resumed activity, clearing it when that activity is destroyed. The config
 * map is a plain HashMap without locking; it holds any object, and readers cast a value to the
 * type they expect, as HomeActivity does for Organization.
 */
package com.zennomex.baselibrary.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Application-wide state: the application context, the activity in front, and the in-memory
 * config that the modules share.
 */
public class Hippius {
    private static Context applicationContext;
    private static Activity currentActivity;
    private static final Map<String, Object> config = new HashMap<>();

    public static void init(Application application) {
        applicationContext = application;
        // Anything put before init is lost here, so App puts its session values only after init.
        config.clear();
        currentActivity = null;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clears only if the destroyed activity is still the tracked one, so an activity
                // resumed since keeps its place.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void putConfig(String key, Object value) {
        config.put(key, value);
    }

    public static Object getConfig(String key) {
        // Returns null both for a missing key and for a key stored with null, and openFromIntent
        // clears need_open_app by putting null.
        return config.get(key);
    }

    public static String getAccessToken() {
        // Empty string when no token has been saved.
        return SPConfig.getString("sp_access_token", "");
    }
}
