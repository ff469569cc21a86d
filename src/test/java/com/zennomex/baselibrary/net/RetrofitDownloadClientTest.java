/*
 * Downloads a file from the shared test server with both download clients and checks what reaches
 * the callback. RetrofitDownload2Client takes a full URL and a folder and names the file after the
 * URL's last segment, while RetrofitDownloadClient takes a relative path and an explicit file
 * name. Each download reports through its own Recorder, and the test polls with waitFor until the
 * expected report arrives.
 */
package com.zennomex.baselibrary.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennomex.baselibrary.net.download.DownloadCallback;
import com.zennomex.baselibrary.net.download.RetrofitDownload2Client;
import com.zennomex.baselibrary.net.download.RetrofitDownloadClient;
import com.zennomex.testing.AppTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RetrofitDownloadClientTest extends AppTestSupport {

    /**
     * Writes down every report of a download.
     */
    static class Recorder implements DownloadCallback {
        /**
         * Reports are kept as prefixed strings in arrival order, so the test can check the last
         * two entries and how many came in all.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onCompleted(String url, String localPath) {
            events.add("completed " + localPath);
        }

        @Override
        public void onError(String url, String msg) {
            events.add("error " + msg);
        }

        @Override
        public void onProgress(String url, int percent) {
            events.add("progress " + percent);
        }

        @Override
        public void onPause(String url) {
            events.add("pause");
        }
    }

    @Test
    public void downloadsReportProgressTheLocalFileAndErrors() throws Exception {
        // Each byte is its index cut to 8 bits, so the pattern repeats every 256 bytes and any
        // shifted or dropped block changes the file.
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        server.putFile("files/big.bin", content);
        String dir = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();

        Recorder named = new Recorder();
        RetrofitDownload2Client.getInstance().downloadFile(server.getBaseUrl() + "files/big.bin", dir, named);
        // Only completion is awaited; the progress reports must all have come in before it.
        waitFor(() -> named.events.stream().anyMatch(event -> event.startsWith("completed")));
        String path = dir + File.separator + "big.bin";
        // Completion is the last report and "progress 100" comes right before it; more than three
        // reports in all means at least two earlier progress steps.
        assertEquals("completed " + path, named.events.get(named.events.size() - 1));
        assertEquals("progress 100", named.events.get(named.events.size() - 2));
        assertTrue(named.events.size() > 3);
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));

        Recorder missing = new Recorder();
        // The path is relative and the server answers 404, which reaches onError as "HTTP 404" and
        // not as a completion.
        RetrofitDownloadClient.getInstance().downloadFile(0L, "files/none.bin", "none.bin", dir, missing);
        waitFor(() -> !missing.events.isEmpty());
        assertEquals("error HTTP 404", missing.events.get(0));

        Recorder refused = new Recorder();
        // Nothing listens on port 1 of the loopback address, so the connection fails; only the
        // "error " prefix is checked because the message text comes from the network stack.
        RetrofitDownloadClient.getInstance().downloadFile(0L, "http://127.0.0.1:1/x", "x", dir, refused);
        waitFor(() -> !refused.events.isEmpty());
        assertTrue(refused.events.get(0), refused.events.get(0).startsWith("error "));
    }
}
