package com.zennomex.baselibrary.net.download;

/**
 * Hears how a download goes; every call comes on the main thread.
 */
public interface DownloadCallback {
    void onCompleted(String url, String localPath);

    void onError(String url, String msg);

    /**
     * percent is -1 while the size is unknown.
     */
    void onProgress(String url, int percent);

    void onPause(String url);
}
