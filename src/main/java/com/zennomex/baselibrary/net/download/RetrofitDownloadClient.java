/*
 * Downloads one file per call on a thread of its own, using a shared OkHttpClient, and writes it
 * to dir/fileName. A url without an http or https scheme is resolved against the stored base URL.
 * The request carries the bearer token and, when resuming, a Range header. Every progress,
 * completion and error report is posted to the main thread's Handler.
 */
package com.zennomex.baselibrary.net.download;

import android.os.Handler;
import android.os.Looper;

import com.zennomex.baselibrary.config.Constants;
import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.config.SPConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file over HTTP(S) into a folder on a background thread. A url without a scheme is
 * taken relative to SPConfig "base_url".
 */
public class RetrofitDownloadClient {
    private static final RetrofitDownloadClient INSTANCE = new RetrofitDownloadClient();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static RetrofitDownloadClient getInstance() {
        return INSTANCE;
    }

    /**
     * start > 0 resumes a partial file from that byte on.
     */
    public void downloadFile(long start, String url, String fileName, String dir, DownloadCallback callback) {
        // Nothing here limits or tracks downloads running at the same time, and this class never
        // calls onPause.
        new Thread(() -> download(start, url, fileName, dir, callback)).start();
    }

    private void download(long start, String url, String fileName, String dir, DownloadCallback callback) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            HttpUrl base = HttpUrl.parse(SPConfig.getString("base_url", Constants.BASE_URL));
            httpUrl = base == null ? null : base.resolve(url);
        }
        if (httpUrl == null) {
            mainHandler.post(() -> callback.onError(url, "wrong url: " + url));
            return;
        }
        Request.Builder request = new Request.Builder().url(httpUrl)
                .header("Authorization", "bearer " + Hippius.getAccessToken());
        if (start > 0) {
            request.header("Range", "bytes=" + start + "-");
        }
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, fileName);
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                int code = response.code();
                mainHandler.post(() -> callback.onError(url, "HTTP " + code));
                return;
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            // The file is appended to only on a 206 reply. A 200 to a Range request is the whole
            // file, so the file is rewritten from byte 0 and done starts at 0.
            boolean append = start > 0 && response.code() == 206;
            long done = append ? start : 0;
            if (append && total >= 0) {
                // Here contentLength counts only the bytes still to come, so start is added:
                // resuming at 1000 with 4000 left gives a total of 5000, while -1 (unknown) stays
                // -1.
                total += start;
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                int read;
                // No computed percent can equal -2, so the first chunk always reports.
                int lastPercent = -2;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // For example 2500 of 5000 gives 50, and a total of 0 or unknown gives -1. A
                    // post happens only when the whole percent changes, not once per 8 KB buffer.
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(() -> callback.onProgress(url, percent));
                    }
                }
            }
            String path = file.getAbsolutePath();
            mainHandler.post(() -> callback.onCompleted(url, path));
        } catch (IOException e) {
            String msg = String.valueOf(e.getMessage());
            mainHandler.post(() -> callback.onError(url, msg));
        }
    }
}
