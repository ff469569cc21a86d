/*
 * Builds the conversation screen in code: a status line, a scrolling column of messages and an
 * HIMExtension bar with a camera plugin. It attaches a presenter, asks it for history older than
 * now and, for a person peer (type 1), for the online status. The presenter answers through the
 * IHIMConversationFragment callbacks. Messages posted on RxBus are appended as they arrive, and
 * each view is tagged with its message uid.
 */
package com.zennomex.im.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zennomex.baselibrary.rxbus.RxBus;
import com.zennomex.im.activity.MsgRecordActivity;
import com.zennomex.im.message.HFileMessage;
import com.zennomex.im.message.HImageMessage;
import com.zennomex.im.message.HMultiMessage;
import com.zennomex.im.message.HRichTextMessage;
import com.zennomex.im.message.HTextMessage;
import com.zennomex.im.message.HVoiceMessage;
import com.zennomex.im.model.MessageType;
import com.zennomex.im.plugin.CameraPlugin;
import com.zennomex.im.plugin.IPluginModule;
import com.zennomex.im.presenter.HIMConvFragPresenter;
import com.zennomex.im.widget.HIMExtension;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows a conversation's history, a person peer's IM status and the extension bar; a long press
 * collects a message.
 */
public class HIMConversationFragment extends Fragment implements IHIMConversationFragment {
    private HIMConvFragPresenter presenter;
    private HIMExtension extension;
    private TextView statusView;
    private LinearLayout messagesView;
    /**
     * This RxBus subscription is disposed in onDestroyView, so messages stop arriving once the
     * views are gone.
     */
    private Disposable sentMessages;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String targetId = requireArguments().getString("targetId");
        // A missing type defaults to 1, a person conversation.
        int conversationType = requireArguments().getInt("conversationType", 1);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(getContext());
        root.addView(statusView);
        ScrollView scroll = new ScrollView(getContext());
        messagesView = new LinearLayout(getContext());
        messagesView.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messagesView);
        // Height 0 with weight 1 lets the scroll area fill whatever space the status line and
        // extension bar leave.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        extension = new HIMExtension(getContext(), this, targetId, conversationType,
                Collections.<IPluginModule>singletonList(new CameraPlugin()));
        root.addView(extension);

        presenter = new HIMConvFragPresenter();
        presenter.attachView(this);
        // UP with the current time as the anchor loads messages older than now.
        presenter.getHistoryContext(targetId, conversationType, System.currentTimeMillis(), MsgRecordActivity.Direction.UP.name(), true);
        if (conversationType == 1) {
            presenter.getIMStatus(targetId);
        }
        // Subscribing to MessageType receives every subclass posted on RxBus, such as HandIM's
        // images, with no check of the conversation. No scheduler is given, so addMessage runs on
        // the poster's thread.
        sentMessages = RxBus.get().toObservable(MessageType.class).subscribe(this::addMessage);
        return root;
    }

    @Override
    public void onDestroyView() {
        sentMessages.dispose();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every plugin receives every result; picking out its own request code is left to the
        // plugin.
        for (IPluginModule plugin : extension.getPlugins()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void addMessage(MessageType message) {
        View view;
        // Only an image with a local file is drawn as a picture. History images, whose local Uri
        // is null, fall back to a text line showing the remote Uri.
        if (message instanceof HImageMessage && ((HImageMessage) message).getLocalUri() != null) {
            ImageView image = new ImageView(getContext());
            image.setImageURI(((HImageMessage) message).getLocalUri());
            view = image;
        } else {
            TextView text = new TextView(getContext());
            text.setText(describe(message));
            view = text;
        }
        // onVoiceMessage uses this uid tag to find the view again.
        view.setTag(message.getUid());
        view.setOnLongClickListener(v -> {
            // A long press collects just this one message, wrapped in a mutable list for the
            // presenter.
            presenter.collectMessage(new ArrayList<>(Collections.singletonList(message)));
            return true;
        });
        messagesView.addView(view);
    }

    private static String describe(MessageType message) {
        if (message instanceof HTextMessage) {
            return ((HTextMessage) message).getText();
        } else if (message instanceof HVoiceMessage) {
            HVoiceMessage voice = (HVoiceMessage) message;
            // A voice message shows its local path once one is set, and a placeholder until then.
            return "[语音] " + (voice.getLocalUri() == null ? "…" : voice.getLocalUri().getPath());
        } else if (message instanceof HImageMessage) {
            return "[图片] " + ((HImageMessage) message).getRemoteUri();
        } else if (message instanceof HFileMessage) {
            return "[文件] " + ((HFileMessage) message).getName();
        } else if (message instanceof HRichTextMessage) {
            return ((HRichTextMessage) message).getTitle();
        } else if (message instanceof HMultiMessage) {
            return ((HMultiMessage) message).getTitle();
        }
        return "";
    }

    @Override
    public void onMessageTypes(boolean success, String direction, ArrayList<MessageType> messages, String error, boolean isRemote) {
        if (!success) {
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            return;
        }
        for (MessageType message : messages) {
            addMessage(message);
        }
    }

    @Override
    public void onVoiceMessage(HVoiceMessage message) {
        // findViewWithTag matches the tag with equals and returns the first match. A view that
        // isn't found, or isn't a TextView, is left as it is.
        View view = messagesView.findViewWithTag(message.getUid());
        if (view instanceof TextView) {
            ((TextView) view).setText(describe(message));
        }
    }

    @Override
    public void onCollect(boolean success, String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onIMStatus(boolean success, String status, String error) {
        // On success, "Y" shows the first label and any other status the second; on failure the
        // error text is shown instead.
        statusView.setText(success ? ("Y".equals(status) ? "在线" : "离线") : error);
    }
}
