/*
 * Stand-in for Groundy's DownloadUtils, written for this project: downloads a URL over
 * HttpURLConnection into a file, reporting the percentage done and asking the cancel listener
 * between chunks (a cancelled download stops, deletes the partial file and returns).
 */
package com.telly.groundy.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtils {

    public interface DownloadProgressListener {
        void onProgress(String url, int progress);
    }

    public interface DownloadCancelListener {
        boolean shouldCancelDownload();
    }

    public static void downloadFile(Context context, String url, File dest,
                                    DownloadProgressListener progressListener,
                                    DownloadCancelListener cancelListener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        InputStream in = null;
        OutputStream out = null;
        boolean cancelled = false;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long total = connection.getContentLength();
            in = connection.getInputStream();
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            int n;
            while (true) {
                if (cancelListener != null && cancelListener.shouldCancelDownload()) {
                    cancelled = true;
                    return;
                }
                n = in.read(buffer);
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                done += n;
                if (total > 0 && progressListener != null) {
                    int percent = (int) (done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progressListener.onProgress(url, percent);
                    }
                }
            }
            if (lastPercent != 100 && progressListener != null) {
                progressListener.onProgress(url, 100);
            }
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
            if (cancelled) {
                dest.delete();
            }
        }
    }
}
