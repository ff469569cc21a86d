/*
 * Converts server search results into the app's message objects. Each entry's type string picks
 * the message class and its JSON content supplies the fields. The server id, the send time and a
 * SENT status are then copied onto the message. The list keeps the input order and drops entries
 * that can't be converted.
 */
package com.zennomex.im;

import android.net.Uri;

import com.zennomex.im.message.HFileMessage;
import com.zennomex.im.message.HImageMessage;
import com.zennomex.im.message.HMultiMessage;
import com.zennomex.im.message.HRichTextMessage;
import com.zennomex.im.message.HTextMessage;
import com.zennomex.im.message.HVoiceMessage;
import com.zennomex.im.model.MessageType;
import com.zennomex.im.model.SearchMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HIMUtils {

    /**
     * Turns the server's messages into their message types, in the same order. A message of an
     * unknown type or with content that isn't JSON is left out.
     */
    public static ArrayList<MessageType> searchMessage2MessageTypes(List<SearchMessage> searchMessages, String userId) {
        ArrayList<MessageType> messages = new ArrayList<>();
        for (SearchMessage searchMessage : searchMessages) {
            MessageType message;
            try {
                // Catching NullPointerException as well keeps one broken entry from failing the
                // whole list.
                message = toMessageType(searchMessage.getType(), new JSONObject(searchMessage.getContent()));
            } catch (JSONException | NullPointerException e) {
                continue;
            }
            if (message == null) {
                continue;
            }
            message.setUid(searchMessage.getMessageId());
            message.setSendTime(searchMessage.getSendTime());
            message.setSendStatus(MessageType.SentStatus.SENT);
            messages.add(message);
        }
        return messages;
    }

    private static MessageType toMessageType(String type, JSONObject content) {
        // A switch on a null String throws NullPointerException; String.valueOf turns null into
        // "null", which falls through to default.
        switch (String.valueOf(type)) {
            case "text":
                return new HTextMessage(content.optString("content"));
            case "image":
                // History has no local file, so the local Uri is null, and the conversation screen
                // shows such an image as a text line.
                return new HImageMessage(Uri.parse(content.optString("remoteUri")), null);
            case "file":
                return new HFileMessage(content.optString("name"), content.optLong("size"), content.optString("remoteUri"));
            case "richText":
                return new HRichTextMessage(content.optString("title"), content.optString("content"), content.optString("url"));
            case "voice":
                // Giving null as the fallback keeps a missing key null instead of the "" that
                // optString returns otherwise, so the null checks here and in HVoiceMessage treat
                // it as absent.
                String remoteUri = content.optString("remoteUri", null);
                return new HVoiceMessage(remoteUri == null ? null : Uri.parse(remoteUri),
                        content.optString("content", null), content.optInt("duration"));
            case "multi":
                HMultiMessage multi = new HMultiMessage();
                multi.setTitle(content.optString("title"));
                // msgList is kept as a JSON string and not parsed here.
                multi.setMsgList(content.optString("msgList"));
                return multi;
            default:
                return null;
        }
    }
}
