/*
 * Stand-in for the Umeng share SDK's platforms (not served): each has a key and a label.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ("qq", "QQ"),
    QZONE("qzone", "QQ空间"),
    WEIXIN("wxsession", "微信"),
    WEIXIN_CIRCLE("wxtimeline", "微信朋友圈"),
    WEIXIN_FAVORITE("wxfavorite", "微信收藏"),
    SMS("sms", "短信"),
    EMAIL("email", "邮件");

    private final String name;
    private final String label;

    SHARE_MEDIA(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }
}
