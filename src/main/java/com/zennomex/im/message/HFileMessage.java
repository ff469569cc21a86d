/*
 * A file message holding a name, a size and a remote address, written into a "file" content object
 * under the same three keys that HIMUtils reads back.
 */
package com.zennomex.im.message;

import com.zennomex.im.model.MessageType;

import org.json.JSONObject;

public class HFileMessage extends MessageType {
    private final String name;
    private final long size;
    private final String remoteUri;

    public HFileMessage(String name, long size, String remoteUri) {
        this.name = name;
        this.size = size;
        this.remoteUri = remoteUri;
    }

    public String getName() {
        return name;
    }

    @Override
    public JSONObject getContentObject() {
        return contentObject("file", "name", name, "size", size, "remoteUri", remoteUri);
    }
}
