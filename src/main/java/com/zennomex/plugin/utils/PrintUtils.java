/*
 * Sends a file on disk to the Android print framework in one of three ways, each using the
 * activity from Hippius.getCurrentActivity() and a job name of the app name plus "Document". PDFs
 * go through PdfPrintAdapter, images are decoded to a bitmap and printed by PrintHelper, and HTML
 * is read into a string, rendered in an off-screen WebView on the UI thread and printed once the
 * page has loaded.
 */
package com.zennomex.plugin.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.print.PrintHelper;

import com.zennomex.baselibrary.config.Hippius;
import com.zennomex.baselibrary.utils.Utils;
import com.zennomex.plugin.UniversalPrinter.R;
import com.zennomex.plugin.adapter.PdfPrintAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrintUtils {

    /**
     * The WebView of the HTML being printed, kept until its print job starts so that it is not
     * collected before the page finishes loading.
     */
    private static WebView printWebView;

    /**
     * Returns true once the job has been handed to PrintManager, not when printing ends; a missing
     * path, a directory or any exception while setting up the job returns false.
     */
    public static boolean doPdfPrint(String path) {
        File file = new File(path);
        if (!file.exists() || file.isDirectory())
            return false;
        try {
            // Get a PrintManager instance
            Activity activity = Hippius.getCurrentActivity();
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            // Set job name, which will be displayed in the print queue
            String jobName = Utils.getString(R.string.app_name) + "Document";
            // Start a print job, passing in a PrintDocumentAdapter implementation to handle the generation of a print document
            PrintDocumentAdapter pda = new PdfPrintAdapter(activity, path);
            printManager.print(jobName, pda, new PrintAttributes.Builder().build());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void doHTMLPrint(String path) {
        File file = new File(path);
        if (!file.exists() || file.isDirectory())
            return;
        Activity activity = Hippius.getCurrentActivity();
        // A WebView must be created and used on the UI thread, so all later work runs there and
        // the caller gets no result.
        activity.runOnUiThread(() -> {
            WebView webView = new WebView(activity);
            // Kept in the static field until onPageFinished starts the job; a second call before
            // then replaces the reference.
            printWebView = webView;
            webView.setWebViewClient(new WebViewClient() {

                // The adapter is made only after loading completes, so the job prints the rendered
                // page rather than an empty view.
                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                        PrintDocumentAdapter pda = webView.createPrintDocumentAdapter();
                        String jobName = Utils.getString(R.string.app_name) + "Document";
                        // Start a print job, passing in a PrintDocumentAdapter implementation to handle the generation of a print document
                        printManager.print(jobName, pda, new PrintAttributes.Builder().build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared whether or not starting the job threw.
                    printWebView = null;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

            });
            // The whole file is already in a string before loading starts, so deleting it on the
            // next line does not affect the page.
            webView.loadDataWithBaseURL(null,readFile(path),"text/HTML","UTF-8",null);
            file.delete();
        });
    }

    /**
     * Prints the whole file as one bitmap scaled to fit the page; returns false for a missing
     * path, a directory or an exception while reading or printing.
     */
    public static boolean doImagePrint(String path) {
        PrintHelper photoPrinter = new PrintHelper(Hippius.getCurrentActivity());
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        File file = new File(path);
        if (!file.exists() || file.isDirectory())
            return false;
        try (InputStream inputStream = new FileInputStream(file)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            photoPrinter.printBitmap(Utils.getString(R.string.app_name) + "Document", bitmap);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each line gets a trailing "\n", so a file without a final newline gains one; a missing file
     * gives an empty string, and an IOException midway gives the lines read so far.
     */
    private static String readFile(String path){
        StringBuilder sb=new StringBuilder();
        File file = new File(path);
        if (!file.exists() || file.isDirectory()) return sb.toString();
        // read the file contents
        try {
            InputStream inputStream =new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line=bufferedReader.readLine())!=null){
                sb.append(line);
                sb.append("\n");
            }
            inputStream.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        return sb.toString();
    }

}
