package com.zennomex.pushlibrary;

/**
 * A push handed to the app without a notification: body is the text, type and extra tell the app
 * what it is about.
 */
public class PassThroughMessage {
    private String body;
    private String extra;
    private String type;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
