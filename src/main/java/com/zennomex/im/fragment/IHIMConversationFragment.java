/*
 * Callbacks through which the presenter hands results back to the conversation screen; when
 * success is false, the screen shows the error text rather than the data.
 */
package com.zennomex.im.fragment;

import com.zennomex.im.message.HVoiceMessage;
import com.zennomex.im.model.MessageType;

import java.util.ArrayList;

/**
 * The conversation screen as its presenter sees it.
 */
public interface IHIMConversationFragment {
    void onMessageTypes(boolean success, String direction, ArrayList<MessageType> messages, String error, boolean isRemote);

    void onVoiceMessage(HVoiceMessage message);

    void onCollect(boolean success, String message);

    void onIMStatus(boolean success, String status, String error);
}
