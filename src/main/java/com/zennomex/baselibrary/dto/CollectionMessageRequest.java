/*
 * Holds a message's type, id and send timestamp; the fields can only be set, since the class has
 * no getters.
 */
package com.zennomex.baselibrary.dto;

public class CollectionMessageRequest {
    private String type;
    private String messageId;
    private long sendTimeStamp;

    public void setType(String type) {
        this.type = type;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setSendTimeStamp(long sendTimeStamp) {
        this.sendTimeStamp = sendTimeStamp;
    }
}
