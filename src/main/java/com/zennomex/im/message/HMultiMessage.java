package com.zennomex.im.message;

import com.zennomex.im.model.MessageType;

import org.json.JSONObject;

/**
 * Several messages forwarded as one: msgList is a JSON array of their content objects.
 */
public class HMultiMessage extends MessageType {
    private String title;
    private String msgList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsgList() {
        return msgList;
    }

    public void setMsgList(String msgList) {
        this.msgList = msgList;
    }

    @Override
    public JSONObject getContentObject() {
        return contentObject("multi", "title", title, "msgList", msgList);
    }
}
