package com.zennomex.im.message;

import android.net.Uri;

import com.zennomex.im.model.MessageType;

import org.json.JSONObject;

/**
 * A voice message: its sound comes from remoteUri or, without one, from the Base64 content; the
 * local file is set once it is there.
 */
public class HVoiceMessage extends MessageType {
    private final Uri remoteUri;
    private final String content;
    private final int duration;
    private Uri localUri;

    public HVoiceMessage(Uri remoteUri, String content, int duration) {
        this.remoteUri = remoteUri;
        this.content = content;
        this.duration = duration;
    }

    public String getMessageId() {
        return getUid();
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }

    public String getContent() {
        return content;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    public void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }

    @Override
    public JSONObject getContentObject() {
        return contentObject("voice", "remoteUri", remoteUri == null ? null : remoteUri.toString(), "duration", duration);
    }
}
