/*
 * Data of one menu app, filled by Gson from apps.json in AppsProvider; only bannerSplashExtra can
 * be changed afterwards. Being Serializable, it can be put in intent extras.
 */
package com.zennomex.baselibrary.bean;

import java.io.Serializable;

/**
 * An app of the menu, opened as a web page.
 */
public class Application implements Serializable {
    private String id;
    private String code;
    private String name;
    private String url;
    private String bannerSplashExtra;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getBannerSplashExtra() {
        return bannerSplashExtra;
    }

    public void setBannerSplashExtra(String bannerSplashExtra) {
        this.bannerSplashExtra = bannerSplashExtra;
    }
}
