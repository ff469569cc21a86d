/*
 * A rich-text message whose title, content and url go into a "richText" content object under the
 * keys HIMUtils reads back. The conversation list shows only the title.
 */
package com.zennomex.im.message;

import com.zennomex.im.model.MessageType;

import org.json.JSONObject;

public class HRichTextMessage extends MessageType {
    private final String title;
    private final String content;
    private final String url;

    public HRichTextMessage(String title, String content, String url) {
        this.title = title;
        this.content = content;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public JSONObject getContentObject() {
        return contentObject("richText", "title", title, "content", content, "url", url);
    }
}
