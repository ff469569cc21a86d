/*
 * An image message that keeps both a remote and a local Uri. Only the remote one goes into the
 * "image" content object, as the text "null" when it is absent.
 */
package com.zennomex.im.message;

import android.net.Uri;

import com.zennomex.im.model.MessageType;

import org.json.JSONObject;

public class HImageMessage extends MessageType {
    private final Uri remoteUri;
    private final Uri localUri;

    public HImageMessage(Uri remoteUri, Uri localUri) {
        this.remoteUri = remoteUri;
        this.localUri = localUri;
    }

    public Uri getRemoteUri() {
        return remoteUri;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    @Override
    public JSONObject getContentObject() {
        return contentObject("image", "remoteUri", String.valueOf(remoteUri));
    }
}
