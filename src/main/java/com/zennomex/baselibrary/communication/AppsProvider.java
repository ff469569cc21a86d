/*
 * ARouter provider of the menu apps. init reads apps.json into an array with Gson, and both
 * lookups scan that array in order, returning the first app whose code or id equals the argument,
 * or null.
 */
package com.zennomex.baselibrary.communication;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.zennomex.baselibrary.bean.Application;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The apps listed in assets/apps.json.
 */
@Route(path = "/base/appsprovider")
public class AppsProvider implements IAppsProvider {
    /**
     * Starts empty, so lookups return null if init never loaded the file.
     */
    private Application[] apps = new Application[0];

    @Override
    public void init(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("apps.json"), StandardCharsets.UTF_8)) {
            apps = new Gson().fromJson(reader, Application[].class);
        } catch (IOException e) {
            // On a read failure the previous array, empty at first, stays in place.
            e.printStackTrace();
        }
    }

    @Override
    public Application getApplicationByCode(String code) {
        for (Application app : apps) {
            // Calling equals on the argument skips apps with a null code but needs a non-null
            // argument; the id lookup works the same way.
            if (code.equals(app.getCode())) {
                return app;
            }
        }
        return null;
    }

    @Override
    public Application getApplicationById(String id) {
        for (Application app : apps) {
            if (id.equals(app.getId())) {
                return app;
            }
        }
        return null;
    }
}
