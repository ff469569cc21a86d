/*
 * Tests the page's FilePrintBridge filePrint action from download to print job: openHome puts the
 * files on the test server, the bridge downloads them into the external cache and hands them to
 * PrintManager. The PrintManager is replaced by RecordingPrintManager, which keeps each job's
 * PrintDocumentAdapter instead of printing it, and runAdapter then plays the print system's layout
 * and write calls on a kept adapter to check the bytes it produces. Downloads finish
 * asynchronously, so results are awaited with waitFor on the page's last script. The static job
 * list is shared by every test and is emptied in openHome.
 */
package com.zennomex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.zennomex.app.HomeActivity;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.plugin.adapter.PdfPrintAdapter;
import com.zennomex.testing.AppTestSupport;
import com.zennomex.webview.WebViewFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilePrintBridgeTest.RecordingPrintManager.class)
public class FilePrintBridgeTest extends AppTestSupport {
    /**
     * A minimal PDF in US-ASCII; the same bytes are expected both in the downloaded file and in
     * the print adapter's output.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Decoded with flags 0 (Base64.DEFAULT) into the image bytes served for the image cases.
     */
    private static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==", 0);

    /**
     * The device's print system: it keeps each job's adapter, which the test then runs.
     */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the shadow instance and the test share it; without the clear in openHome, job
         * counts would carry over from earlier tests.
         */
        static final List<PrintDocumentAdapter> jobs = new ArrayList<>();

        @Implementation
        protected Object print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Returning null instead of a print job means nothing is printed; the adapter is only
            // stored for runAdapter.
            jobs.add(documentAdapter);
            return null;
        }
    }

    private HomeActivity home;
    private WebViewFragment page;

    @Before
    public void openHome() {
        RecordingPrintManager.jobs.clear();
        server.putFile("files/docs/report.pdf", PDF);
        server.putFile("files/docs/label.png", PNG);
        // Served as UTF-8 bytes, including the non-ASCII body text.
        server.putFile("files/docs/notice.html", "<html><body>通知</body></html>".getBytes(StandardCharsets.UTF_8));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        page = home.getCurrentFragment();
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String print(String args) throws InterruptedException {
        call(page, "FilePrintBridge", "filePrint", args);
        // Failure answers also contain "success" (as "success":false), so this wait ends on any
        // filePrint answer, good or bad.
        waitFor(() -> lastScript(page) != null && lastScript(page).contains("success"));
        return lastScript(page);
    }

    /**
     * Runs a print adapter's layout and write as the print system does and answers what it wrote.
     */
    private static byte[] runAdapter(PrintDocumentAdapter adapter) throws Exception {
        // A4 at 300 dpi with no margins; the values only need to be valid so the adapter can lay
        // the document out.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // Slot 0 records that layout reported document content, slot 1 that writing finished; both
        // callbacks must fire within onLayout and onWrite, because the check follows right after.
        boolean[] done = new boolean[2];
        // A null old attribute set makes this the first layout.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                done[0] = info.getContentType() == PrintDocumentInfo.CONTENT_TYPE_DOCUMENT;
            }
        }, new Bundle());
        File out = File.createTempFile("printed", ".pdf");
        // The adapter writes into a read-write descriptor on a temp file, which is then read back
        // as the printed bytes.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        done[1] = true;
                    }
                });
        assertTrue(done[0] && done[1]);
        return Files.readAllBytes(out.toPath());
    }

    @Test
    public void aPdfIsDownloadedAndItsBytesGoToThePrintSystem() throws Exception {
        grantStorage();
        // With no fileType the file is printed as PDF; a .pdf URL passes that check.
        call(page, "FilePrintBridge", "filePrint", "{\"url\":\"files/docs/report.pdf\"}");
        waitFor(() -> lastScript(page) != null);
        assertEquals("{\"success\":true,\"function\":\"filePrint\",\"data\":\"打印成功\"}", answer(lastScript(page), true));
        // A ProgressDialog was shown during the download and is no longer showing once the answer
        // has arrived.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && ShadowDialog.getShownDialogs().contains(loading));
        assertFalse(loading.isShowing());
        // The download is saved in the external cache under the last segment of the URL.
        File downloaded = new File(Utils.getExternalCacheDir(), "report.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(downloaded.toPath()));
        assertEquals(1, RecordingPrintManager.jobs.size());
        assertTrue(RecordingPrintManager.jobs.get(0) instanceof PdfPrintAdapter);
        assertArrayEquals(PDF, runAdapter(RecordingPrintManager.jobs.get(0)));

        // Same PDF bytes at a URL with no extension; the wait ends on either the not-PDF error or
        // a second job, and the assertion requires the second job.
        server.putFile("files/docs/report", PDF);
        call(page, "FilePrintBridge", "filePrint", "{\"url\":\"files/docs/report\"}");
        waitFor(() -> lastScript(page).contains("不是pdf文件") || RecordingPrintManager.jobs.size() == 2);
        assertEquals(2, RecordingPrintManager.jobs.size());
    }

    @Test
    public void imagesAndHtmlPrintToo() throws Exception {
        grantStorage();
        assertTrue(print("{\"url\":\"files/docs/label.png\",\"fileType\":\"image\"}").contains("打印成功"));
        assertEquals(1, RecordingPrintManager.jobs.size());
        // After idle() no notice.html is left in the external cache once the HTML print has
        // answered.
        assertTrue(print("{\"url\":\"files/docs/notice.html\",\"fileType\":\"html\"}").contains("打印成功"));
        idle();
        assertFalse(new File(Utils.getExternalCacheDir(), "notice.html").exists());
    }

    @Test
    public void errorsComeBackForTheirCases() throws Exception {
        // Without storage permission the bridge asks for it with request code 17 instead of
        // downloading.
        call(page, "FilePrintBridge", "filePrint", "{\"url\":\"files/docs/report.pdf\"}");
        assertEquals(17, shadowOf(home).getLastRequestedPermission().requestCode);
        // A single denied result fails the pending call with the permission message.
        home.onRequestPermissionsResult(17, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        idle();
        assertEquals("{\"success\":false,\"function\":\"filePrint\",\"data\":\"请打开读写权限\"}", answer(lastScript(page), false));

        grantStorage();
        // An empty URL, a PNG sent without fileType, and a file the server lacks each give their
        // own error, and none of them reaches the print system.
        assertTrue(answer(print("{\"url\":\"\"}"), false).contains("url不能为空"));
        assertTrue(answer(print("{\"url\":\"files/docs/label.png\"}"), false).contains("不是pdf文件"));
        assertTrue(answer(print("{\"url\":\"files/docs/missing.pdf\"}"), false).contains("下载失败"));
        assertTrue(RecordingPrintManager.jobs.isEmpty());
    }
}
