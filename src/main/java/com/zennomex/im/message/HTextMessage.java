/*
 * A plain text message; its text goes into a "text" content object under the key "content", where
 * HIMUtils reads it back.
 */
package com.zennomex.im.message;

import com.zennomex.im.model.MessageType;

import org.json.JSONObject;

public class HTextMessage extends MessageType {
    private final String text;

    public HTextMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public JSONObject getContentObject() {
        return contentObject("text", "content", text);
    }
}
