/*
 * Presenter for the conversation screen. It loads message context from the history service,
 * collects selected messages, builds a merged forwarding message and queries a user's IM status,
 * reporting each outcome to the IHIMConversationFragment view on the main thread. Network calls
 * run through ApiService on the io scheduler. Voice messages in fetched history get a playable
 * local file in one of three ways: reusing a file named after the message id in the voices
 * directory, downloading the remote uri, or decoding Base64 content. Downloaded and decoded files
 * reach the view later through onVoiceMessage. downloadList links each download request to its
 * completion callback.
 */
package com.zennomex.im.presenter;

import android.net.Uri;
import android.util.Base64;

import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.config.SPConfig;
import com.zennomex.baselibrary.dto.CollectionMessageRequest;
import com.zennomex.baselibrary.fragment.BasePresenter;
import com.zennomex.baselibrary.net.RetrofitClient;
import com.zennomex.baselibrary.net.download.DownloadCallback;
import com.zennomex.baselibrary.net.download.RetrofitDownloadClient;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.im.HIMUtils;
import com.zennomex.im.R;
import com.zennomex.im.activity.MsgRecordActivity;
import com.zennomex.im.fragment.IHIMConversationFragment;
import com.zennomex.im.message.HFileMessage;
import com.zennomex.im.message.HImageMessage;
import com.zennomex.im.message.HMultiMessage;
import com.zennomex.im.message.HRichTextMessage;
import com.zennomex.im.message.HTextMessage;
import com.zennomex.im.message.HVoiceMessage;
import com.zennomex.im.model.IMHistoryContext;
import com.zennomex.im.model.MessageType;
import com.zennomex.im.model.SearchMessage;
import com.zennomex.im.net.ApiService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Response;

public class HIMConvFragPresenter extends BasePresenter<IHIMConversationFragment> {

    /**
     * Voice messages with a download in progress; the callback finds each one by remote url and
     * removes it.
     */
    private ArrayList<HVoiceMessage> downloadList = new ArrayList<>();
    /**
     * Only onCompleted acts. On error, progress or pause, the message stays in downloadList and
     * the view is not told.
     */
    private DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onCompleted(String url, String localUrl) {
            // Null for a url not in downloadList, e.g. a second completion for the same url, in
            // which case the view gets nothing.
            HVoiceMessage voiceMessage = getVoiceMessageByUrl(url);
            if (voiceMessage != null) {
                voiceMessage.setLocalUri(Uri.parse(localUrl));
                getView().onVoiceMessage(voiceMessage);
            }
        }

        @Override
        public void onError(String url, String error) {

        }

        @Override
        public void onProgress(String url, int progress) {

        }

        @Override
        public void onPause(String url) {

        }
    };

    private ApiService apiService;
    private String voiceDir;
    private String userId;

    /**
     * userId is read once here, so later changes to the stored value are not seen. voiceDir ends
     * with a separator, which saveFile relies on when it appends a message id.
     */
    public HIMConvFragPresenter() {
        apiService = RetrofitClient.getInstance().getService(ApiService.class);
        userId = SPConfig.getString("sp_userid", "");
        voiceDir = Hippius.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "voices" + File.separator;
        File file = new File(voiceDir);
        if(! file.exists()){
            // mkdir creates only the last level, which is enough because the parent is the app's
            // files directory.
            file.mkdir();
        }
    }

    public void getHistoryContext(String termId, int conversationType, long timestamp, String direction, boolean isRemote) {
        IMHistoryContext body = new IMHistoryContext();
        body.setTermId(termId);
        // Conversation type 1 is searched as PERSON; any other value is searched as GROUP.
        body.setSearchType(conversationType == 1 ? "PERSON" : "GROUP");
        body.setDirection(direction);
        body.setImTimeStamp(timestamp);
        // Asks for at most 100 messages from the timestamp in the given direction.
        body.setSize(100);
        apiService.getHistoriesContext(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchMessages -> onMsgHistories(searchMessages, direction, isRemote),
                        throwable -> onMsgHistoriesError(throwable));
    }

    /**
     * Marks every converted message as remote and resolves voice files before the view sees the
     * list. For direction UP the order is reversed, e.g. [a,b,c] is handed over as [c,b,a].
     */
    private void onMsgHistories(ArrayList<SearchMessage> searchMessages, String direction, boolean isRemote) {
        ArrayList<MessageType> msgs = HIMUtils.searchMessage2MessageTypes(searchMessages, userId);
        for (MessageType message : msgs) {
            message.setFromRemote(true);
        }
        downloadVoice(msgs);
        if (MsgRecordActivity.Direction.UP.name().equals(direction)) {
            Collections.reverse(msgs);
        }
        // An empty string is passed as the error text on success.
        getView().onMessageTypes(true, direction, msgs, "", isRemote);
    }

    // Voice messages without a local file are downloaded from the remote uri or decoded from their Base64 content
    private void downloadVoice(ArrayList<MessageType> msgs) {
        for (MessageType message : msgs) {
            if (message instanceof HVoiceMessage) {
                HVoiceMessage voiceMessage = (HVoiceMessage) message;
                // Messages that already have a local uri are skipped, and the file check stops a
                // second download or decode of the same message.
                if(voiceMessage.getLocalUri() == null){
                    File file = new File(voiceDir + voiceMessage.getMessageId());
                    if(file.exists()){
                        voiceMessage.setLocalUri(Uri.fromFile(file));
                    }else{
                        // When both are present, the remote uri is used rather than the Base64
                        // content.
                        if(voiceMessage.getRemoteUri() != null){
                            downloadVoiceMessage(voiceMessage);
                        }else if(voiceMessage.getContent() != null){
                            parseVoice(voiceMessage);
                        }
                    }
                }
            }
        }
    }

    private void downloadVoiceMessage(HVoiceMessage message){
        downloadList.add(message);
        // The message is added to downloadList before the download starts, so the completion
        // callback can match it by url.
        RetrofitDownloadClient.getInstance().downloadFile(0L, message.getRemoteUri().toString(),
                message.getMessageId(), voiceDir, downloadCallback);
    }

    private void parseVoice(HVoiceMessage message){
        if(message.getContent() == null){
            return;
        }
        // Decoding and writing run on the io thread. If the file already exists nothing is
        // emitted, so the view gets no update for that message.
        Observable.create(emitter -> {
            File file = new File(voiceDir, message.getMessageId());
            if(message.getContent() != null && ! file.exists()){
                // The decoded bytes are written under the message id in voiceDir. An IOException
                // thrown here goes to the error consumer, which is onError.
                File saveFile = saveFile(Base64.decode(message.getContent(), Base64.NO_WRAP), voiceDir, message.getMessageId());
                emitter.onNext(saveFile.getAbsolutePath());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(local -> onParseVoice((String) local, message), throwable -> onError(throwable));
    }

    /**
     * Runs on the main thread: it stores the written path as the local uri and pushes the message
     * to the view.
     */
    private void onParseVoice(String filePath, HVoiceMessage message){
        if(message != null){
            message.setLocalUri(Uri.parse(filePath));
            getView().onVoiceMessage(message);
        }
    }


    /**
     * fileName is appended directly to filePath, so filePath must end with a separator, e.g.
     * voiceDir + "42" gives .../voices/42. Any existing file at that path is overwritten, and
     * closing bos also closes fos.
     */
    private static File saveFile(byte[] bfile, String filePath, String fileName) throws IOException {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(filePath + fileName);
        fos = new FileOutputStream(file);
        bos = new BufferedOutputStream(fos);
        try {
            bos.write(bfile);
            bos.flush();
        } finally {
            bos.close();
        }
        return  file;
    }

    private HVoiceMessage getVoiceMessageByUrl(String url) {
        for (HVoiceMessage message : downloadList) {
            // Compares against the string form of the remote uri. The element removed during the
            // loop is returned immediately, so iteration does not continue after the removal.
            if (url != null && url.equals(message.getRemoteUri().toString())) {
                downloadList.remove(message);
                return message;
            }
        }
        return null;
    }


    /**
     * A failure reports success false with a null list; the throwable itself is not passed on.
     */
    private void  onMsgHistoriesError(Throwable throwable) {
        getView().onMessageTypes(false, "", null, "", false);
    }

    /**
     * Drops unsupported message types from the caller's own list, so the caller sees the filtered
     * list afterwards. Voice, image, text, file and rich text messages are kept.
     */
    public void collectMessage(ArrayList<MessageType> msgs) {
        Iterator<MessageType> iterator = msgs.iterator();
        while (iterator.hasNext()) {
            MessageType msg = iterator.next();
            if (! (msg instanceof HVoiceMessage ||
                    msg instanceof HImageMessage ||
                    msg instanceof HTextMessage ||
                    msg instanceof HFileMessage ||
                    msg instanceof HRichTextMessage)) {
                iterator.remove();
            }
        }
        ArrayList<CollectionMessageRequest> messages = new ArrayList<>();
        for (MessageType msg : msgs) {
            CollectionMessageRequest request = new CollectionMessageRequest();
            // The type is the literal string "null". Each message is identified by its uid and
            // send time.
            request.setType("null");
            request.setMessageId(msg.getUid());
            request.setSendTimeStamp(msg.getSendTime());
            messages.add(request);
        }
        apiService.collectMessage(messages)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onCollectSuccess(response), throwable -> onCollectError(throwable));
    }

    private void onCollectSuccess(Response<ResponseBody> response) {
        // Only 204 counts as success. Any other code below 300 is reported as failure, with the
        // message taken from the body; 300 or above takes it from the error body. In both cases
        // the view shows element 1 of getError's array.
        if (response.code() == 204) {
            getView().onCollect(true,Utils.getString(R.string.base_collect_success));
        } else if (response.code() < 300){
            String[] error = getError(response.body());
            getView().onCollect(false, error[1]);
        } else {
            String[] error = getError(response.errorBody());
            getView().onCollect(false, error[1]);
        }
    }


    private void onCollectError(Throwable throwable) {
        String[] error = getError(throwable);
        getView().onCollect(false, error[1]);
    }

    /**
     * Sorts the caller's list in place, using a MessageType instance as the comparator, then
     * serializes the content objects of sent text, image, file and rich text messages into a JSON
     * array string. Voice messages are left out here, unlike in collectMessage. For example, three
     * sent texts and one failed image give three entries.
     */
    public HMultiMessage getMultiMessages(ArrayList<MessageType> msgs, String title) {
        Collections.sort(msgs, new MessageType());
        HMultiMessage message = new HMultiMessage();
        // The title is the localized history format string filled with the given conversation
        // title.
        message.setTitle(String.format(Utils.getString(R.string.base_sb_con_history), title));
        Iterator<MessageType> iterator = msgs.iterator();
        JSONArray jsonArray = new JSONArray();
        while (iterator.hasNext()) {
            MessageType msg = iterator.next();
            if (! (msg instanceof HTextMessage ||
                    msg instanceof HImageMessage ||
                    msg instanceof HFileMessage ||
                    msg instanceof HRichTextMessage)) {
                continue;
            }
            if (msg.getSendStatus() != MessageType.SentStatus.SENT) {
                continue;
            }
            JSONObject obj = msg.getContentObject();
            if (obj != null) {
                jsonArray.put(obj);
            }
        }
        message.setMsgList(jsonArray.toString());
        return message;
    }

    public void getIMStatus(String userId) {
        apiService.getIMStatus(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onIMStatus(response), throwable -> onIMStatusError(throwable));
    }

    private void onIMStatus(Response<ResponseBody> response) {
        if (response.code() == 200) {
            try {
                // A 200 body of exactly "true" maps to "Y", and any other text, e.g. "false", maps
                // to "N". If reading the body throws, the exception is printed and the view gets
                // no callback.
                String data =response.body().string();
                getView().onIMStatus(true, "true".equals(data) ? "Y" : "N",null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Uses the body if present, otherwise the error body. When both are null, the view
            // gets no callback.
            ResponseBody body = response.body() == null ? response.errorBody() : response.body();
            if (body != null) {
                String[] errorMessage = Utils.getError(body);
                getView().onIMStatus(false, null, errorMessage[1]);
            }

        }
    }

    private void onIMStatusError(Throwable throwable) {
        String[] errorMessage = Utils.getError(throwable);
        getView().onIMStatus(false, null, errorMessage[1]);
    }

    private void onError(Throwable throwable) {

    }

}
