/*
 * Stand-in for the Meizu push SDK's message (not served): the fields a push carries.
 */
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private final String title;
    private final String content;
    private final int pushType;

    public MzPushMessage(String title, String content, int pushType) {
        this.title = title;
        this.content = content;
        this.pushType = pushType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getPushType() {
        return pushType;
    }
}
