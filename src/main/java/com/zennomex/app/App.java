/*
 * Initialises Hippius with the application, then reads the bundled session.json into a Session
 * with Gson and copies it into SharedPreferences and the shared in-memory config, and only then
 * initialises ARouter. The order matters: SPConfig reaches SharedPreferences through Hippius's
 * application context, and Hippius.init clears the config map, so the session values are put only
 * after init.
 */
package com.zennomex.app;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennomex.baselibrary.bean.Organization;
import com.zennomex.baselibrary.bean.TenantUserInfo;
import com.zennomex.baselibrary.bean.UserInfo;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.config.SPConfig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * Sets up Hippius, the signed-in session of assets/session.json, and ARouter.
 */
public class App extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Hippius.init(this);
        loadSession();
        ARouter.init(this);
    }

    private void loadSession() {
        Gson gson = new Gson();
        Session session;
        try (Reader reader = new InputStreamReader(getAssets().open("session.json"), StandardCharsets.UTF_8)) {
            session = gson.fromJson(reader, Session.class);
        } catch (IOException e) {
            e.printStackTrace();
            // If the asset cannot be opened or read, nothing is put in the config, and
            // "organizations" and "current_organization" stay unset, so getConfig returns null for
            // them.
            return;
        }
        for (Map.Entry<String, String> setting : session.settings.entrySet()) {
            // Only keys not already stored are written, so a value saved on an earlier run wins
            // over the asset's default.
            if (SPConfig.getString(setting.getKey(), null) == null) {
                SPConfig.putString(setting.getKey(), setting.getValue());
            }
        }
        Hippius.putConfig("user_info", session.user_info);
        Hippius.putConfig("organizations", session.organizations);
        Hippius.putConfig("tenant_user_info", session.tenant_user_info);
        // The first organisation becomes the current one; an empty list leaves it null, which
        // HomeActivity shows as empty text.
        Hippius.putConfig("current_organization", session.organizations.isEmpty() ? null : session.organizations.get(0));
    }

    /**
     * Field names match the JSON keys, because Gson maps fields by name.
     */
    private static class Session {
        Map<String, String> settings;
        UserInfo user_info;
        ArrayList<Organization> organizations;
        ArrayList<TenantUserInfo> tenant_user_info;
    }
}
