/*
 * Stand-in for the Umeng share SDK's web link (not served).
 */
package com.umeng.socialize.media;

public class UMWeb {
    private final String url;
    private final String title;
    private final String description;

    /**
     * thumb is ignored here, while Umeng's UMWeb keeps it for the shared link.
     */
    public UMWeb(String url, String title, String description, UMImage thumb) {
        this.url = url;
        this.title = title;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
