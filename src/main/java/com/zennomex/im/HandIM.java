/*
 * Sends an image. It uploads the file at the Uri's path as a multipart "file" part through
 * ApiService on an IO thread. On the main thread, it wraps the returned remote URL together with
 * the local Uri in an HImageMessage and posts it on RxBus, where the conversation fragment appends
 * it. A failed upload is only logged.
 */
package com.zennomex.im;

import android.net.Uri;

import com.zennomex.baselibrary.net.RetrofitClient;
import com.zennomex.baselibrary.rxbus.RxBus;
import com.zennomex.baselibrary.utils.LogUtils;
import com.zennomex.im.message.HImageMessage;
import com.zennomex.im.net.ApiService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Sends messages of a conversation.
 */
public class HandIM {
    private static final String TAG = "HandIM";

    /**
     * Uploads the picture and posts the sent HImageMessage on RxBus for the conversation to show.
     */
    public static void sentImageMessage(String targetId, int conversationType, Uri uri) {
        File file = new File(uri.getPath());
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), file));
        RetrofitClient.getInstance().getService(ApiService.class).uploadImage(part)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(remoteUrl -> {
                    HImageMessage message = new HImageMessage(Uri.parse(remoteUrl), uri);
                    // The send time is the local clock when the upload returns, and no uid is set
                    // here.
                    message.setSendTime(System.currentTimeMillis());
                    RxBus.get().post(message);
                }, throwable -> LogUtils.e(TAG, targetId + "/" + conversationType + ": " + throwable.getMessage()));
    }
}
