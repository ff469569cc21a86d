package com.zennomex.baselibrary.net.download;

import android.net.Uri;

/**
 * Downloads a url into a folder under the name that the url gives.
 */
public class RetrofitDownload2Client {
    private static final RetrofitDownload2Client INSTANCE = new RetrofitDownload2Client();

    public static RetrofitDownload2Client getInstance() {
        return INSTANCE;
    }

    public void downloadFile(String url, String dir, DownloadCallback callback) {
        String name = Uri.parse(url).getLastPathSegment();
        RetrofitDownloadClient.getInstance().downloadFile(0L, url, name == null ? "download" : name, dir, callback);
    }
}
