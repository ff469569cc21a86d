package com.zennomex.im.model;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of a conversation; as a Comparator it orders messages by send time.
 */
public class MessageType implements Comparator<MessageType> {

    public enum SentStatus {
        SENDING, SENT, FAILED
    }

    private String uid;
    private long sendTime;
    private SentStatus sendStatus = SentStatus.SENT;
    private boolean fromRemote;

    @Override
    public int compare(MessageType first, MessageType second) {
        return Long.compare(first.sendTime, second.sendTime);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public SentStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(SentStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public void setFromRemote(boolean fromRemote) {
        this.fromRemote = fromRemote;
    }

    /**
     * The message's content as the server keeps it, or null for a message without one.
     */
    public JSONObject getContentObject() {
        return null;
    }

    /**
     * A content object of the given type with the given keys and values.
     */
    protected static JSONObject contentObject(String type, Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
