package com.zennomex.baselibrary.rxbus;

/**
 * Asks the home screen's "im" tab to load url.
 */
public class IMTabEvent {
    private final String url;

    public IMTabEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
