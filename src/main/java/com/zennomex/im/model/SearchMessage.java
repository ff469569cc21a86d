package com.zennomex.im.model;

/**
 * A message as the server keeps it; content is a JSON object whose fields depend on type (text,
 * image, file, richText, voice, multi).
 */
public class SearchMessage {
    private String messageId;
    private String type;
    private String content;
    private long sendTime;

    public String getMessageId() {
        return messageId;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public long getSendTime() {
        return sendTime;
    }
}
