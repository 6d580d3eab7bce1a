package com.vallenia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image into local storage and shows it once saved. Any failure is only logged, so the
 * placeholder already in the view stays.
 */
public class HttpDownloadUtility {

    /**
     * Runs on its own thread. saveDir is the full path of the file to write (directory plus
     * imageName), not a directory; a partial file is removed on failure.
     */
    public static void downloadFile(final ImageView img, final String imageName, final String fileURL, final String saveDir) {
        new Thread(new Runnable() {
            public void run() {
                final File file = new File(saveDir);
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(fileURL).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        ValleniaLog.e("Image download failed for " + imageName + ": HTTP " + conn.getResponseCode());
                        return;
                    }
                    File dir = file.getParentFile();
                    if (dir != null) dir.mkdirs();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    } finally {
                        out.close();
                        in.close();
                    }
                } catch (Exception e) {
                    file.delete();
                    ValleniaLog.e("Image download failed for " + imageName, e);
                    return;
                } finally {
                    if (conn != null) conn.disconnect();
                }
                img.post(new Runnable() {
                    public void run() {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                        if (bitmap != null) img.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }
}
