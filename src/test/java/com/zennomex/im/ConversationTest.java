/*
 * Covers the conversation screen and its presenter against the test server's data. Screen tests
 * read every text on screen through a recursive walk, while presenter tests attach a RecordingView
 * and wait until its events or messages show up. The history calls take a target, a conversation
 * type, a time, a direction and a flag, and voice messages are downloaded into the app's files
 * folder under their message id.
 */
package com.zennomex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennomex.baselibrary.config.SPConfig;
import com.zennomex.im.activity.ConversationActivity;
import com.zennomex.im.fragment.IHIMConversationFragment;
import com.zennomex.im.message.HImageMessage;
import com.zennomex.im.message.HMultiMessage;
import com.zennomex.im.message.HTextMessage;
import com.zennomex.im.message.HVoiceMessage;
import com.zennomex.im.model.MessageType;
import com.zennomex.im.presenter.HIMConvFragPresenter;
import com.zennomex.testing.AppTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends AppTestSupport {

    /**
     * A view that writes down what its presenter gives it.
     */
    static class RecordingView implements IHIMConversationFragment {
        final List<String> events = new ArrayList<>();
        /**
         * Holds the list from the latest onMessageTypes call and stays null until that call comes;
         * the waits use this.
         */
        ArrayList<MessageType> messages;

        @Override
        public void onMessageTypes(boolean success, String direction, ArrayList<MessageType> messages, String error, boolean isRemote) {
            this.messages = messages;
            // The event text is "messages", the success flag and the direction, so an empty
            // direction leaves a trailing space.
            events.add("messages " + success + " " + direction);
        }

        @Override
        public void onVoiceMessage(HVoiceMessage message) {
            events.add("voice " + message.getMessageId() + " " + message.getLocalUri().getPath());
        }

        @Override
        public void onCollect(boolean success, String message) {
            events.add("collect " + success + " " + message);
        }

        @Override
        public void onIMStatus(boolean success, String status, String error) {
            events.add("status " + success + " " + status + " " + error);
        }
    }

    /**
     * Walks the tree depth first in child order; groups are searched before the TextView check, so
     * only leaf text views add their text.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            } else if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void theScreenShowsTheHistoryVoicesStatusAndCollects() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("targetId", "u-2002").putExtra("conversationType", 1);
        ConversationActivity screen = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        ViewGroup root = screen.findViewById(android.R.id.content);
        // The wait ends once the person status "在线" and two voice labels show; voice labels start
        // with "[语音] /" because they carry the local file path.
        waitFor(() -> texts(root).contains("在线") && texts(root).stream().filter(t -> t.startsWith("[语音] /")).count() == 2);
        List<String> shown = texts(root);
        // Older messages are shown above newer ones.
        assertTrue(shown.toString(), shown.indexOf("早上好") < shown.indexOf("早，今天的会几点？"));
        assertTrue(shown.containsAll(Arrays.asList("[文件] 会议纪要.pdf", "本周公告")));
        String voices = RuntimeEnvironment.getApplication().getFilesDir() + "/voices/";
        // Each voice file is stored as voices/<messageId> and holds the bytes the server sent for
        // it.
        assertEquals("#!AMR\nvoice-m-5", new String(Files.readAllBytes(new File(voices + "m-5").toPath()), StandardCharsets.UTF_8));
        assertEquals("#!AMR\nvoice-m-6", new String(Files.readAllBytes(new File(voices + "m-6").toPath()), StandardCharsets.UTF_8));

        // Message rows carry their message id as a tag; a long click collects the message, shows a
        // toast and records the id on the server.
        root.findViewWithTag("m-1").performLongClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("m-1"), server.getCollected());
    }

    @Test
    public void aGroupConversationShowsItsMessagesAndNoPersonStatus() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("targetId", "g-1").putExtra("conversationType", 3);
        ViewGroup root = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get().findViewById(android.R.id.content);
        waitFor(() -> texts(root).contains("大家好"));
        // The pause and idle let any late status answer reach the screen before the first text,
        // the status line, is checked to be empty.
        Thread.sleep(300);
        idle();
        assertEquals("", texts(root).get(0));
    }

    @Test
    public void aPersonConversationHoldsOnlyTheMessagesBetweenTheTwo() throws Exception {
        HIMConvFragPresenter presenter = new HIMConvFragPresenter();
        RecordingView view = new RecordingView();
        presenter.attachView(view);
        // Only messages between the session user and "u-2003" count, and there are none.
        presenter.getHistoryContext("u-2003", 1, System.currentTimeMillis(), "UP", true);
        waitFor(() -> view.messages != null);
        assertTrue(view.messages.isEmpty());
    }

    @Test
    public void thePresentersAnswersAndErrors() throws Exception {
        String voices = RuntimeEnvironment.getApplication().getFilesDir() + "/voices/";
        new File(voices).mkdirs();
        // A one-byte file for m-5 already exists, so only m-6 is downloaded and reported as a
        // voice event.
        Files.write(new File(voices + "m-5").toPath(), new byte[]{9});
        HIMConvFragPresenter presenter = new HIMConvFragPresenter();
        RecordingView view = new RecordingView();
        presenter.attachView(view);

        // DOWN from this time yields m-5, m-6 and m-7 in that order.
        presenter.getHistoryContext("u-2002", 1, 1700000000000L + 4 * 60000, "DOWN", true);
        waitFor(() -> view.messages != null && view.events.contains("voice m-6 " + voices + "m-6"));
        assertEquals(Arrays.asList("m-5", "m-6", "m-7"), Arrays.asList(view.messages.get(0).getUid(), view.messages.get(1).getUid(), view.messages.get(2).getUid()));
        // The existing m-5 file is linked to its message without a new voice event, as the event
        // list below confirms.
        assertEquals(Uri.fromFile(new File(voices + "m-5")), ((HVoiceMessage) view.messages.get(0)).getLocalUri());
        assertEquals(Arrays.asList("messages true DOWN", "voice m-6 " + voices + "m-6"), view.events);

        view.events.clear();
        // "u-2003" has the status "N", while "u-9" is unknown and gives an error with a null
        // status.
        presenter.getIMStatus("u-2003");
        presenter.getIMStatus("u-9");
        HTextMessage unknown = new HTextMessage("?");
        unknown.setUid("m-404");
        presenter.collectMessage(new ArrayList<>(Arrays.asList(unknown)));
        // The three answers may come in any order, so only their presence is checked.
        waitFor(() -> view.events.size() == 3);
        assertTrue(view.events.toString(), view.events.containsAll(Arrays.asList("status true N null",
                "status false null 用户不存在", "collect false 消息不存在: m-404")));

        HTextMessage late = new HTextMessage("late");
        late.setSendTime(9);
        HTextMessage early = new HTextMessage("early");
        early.setSendTime(1);
        HTextMessage unsent = new HTextMessage("unsent");
        unsent.setSendStatus(MessageType.SentStatus.FAILED);
        // Of these five messages only three are packed: the failed one and the voice message are
        // left out, and the rest come out as image, early, late.
        HMultiMessage multi = presenter.getMultiMessages(new ArrayList<>(Arrays.asList(late, view.messages.get(0), early, unsent,
                new HImageMessage(Uri.parse("files/a.png"), null))), "李四");
        // The title is the given name followed by 的聊天记录.
        assertEquals("李四的聊天记录", multi.getTitle());
        JSONArray packed = new JSONArray(multi.getMsgList());
        assertEquals(3, packed.length());
        assertEquals("files/a.png", packed.getJSONObject(0).getString("remoteUri"));
        assertEquals("early", packed.getJSONObject(1).getString("content"));
        assertEquals("late", packed.getJSONObject(2).getString("content"));

        // Port 1 on the loopback address refuses connections, so the new presenter made below
        // cannot reach any server.
        SPConfig.putString("base_url", "http://127.0.0.1:1/");
        view.events.clear();
        HIMConvFragPresenter offline = new HIMConvFragPresenter();
        offline.attachView(view);
        offline.getHistoryContext("u-2002", 1, 0, "UP", true);
        waitFor(() -> !view.events.isEmpty());
        // A failed load reports success false with an empty direction and passes a null list.
        assertEquals("messages false ", view.events.get(0));
        assertNull(view.messages);
    }
}
