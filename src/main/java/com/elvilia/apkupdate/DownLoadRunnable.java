/*
 * Downloads an APK over HTTP, hands it to the system installer, and supplies the download routine
 * that DownLoadGameZIPRunnable also uses. run takes the file name from the URL and calls download.
 * download streams the body to disk while posting percentage messages (what = 2) to the handler.
 * After a 200 answer, run sends 8 and starts an ACTION_VIEW intent on the file; a non-200 code or
 * an IOException sends 4 instead.
 */
package com.elvilia.apkupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载apk并打开系统安装
 */
public class DownLoadRunnable implements Runnable {
    private final Context context;
    private final String apkUrl;
    private final Handler handler;

    public DownLoadRunnable(Context context, String apkUrl, Handler handler) {
        this.context = context;
        this.apkUrl = apkUrl;
        this.handler = handler;
    }

    @Override
    public void run() {
        File apkFile = new File(context.getExternalFilesDir(null), apkUrl.substring(apkUrl.lastIndexOf('/') + 1));
        try {
            int code = download(apkUrl, apkFile, handler);
            if (code != 200) {
                Log.e(ApkUpdateManager.TAG, "apk下载失败：" + code);
                handler.sendEmptyMessage(4);
                return;
            }
            // ApkUpdateTest expects the dialog to read 安装中... once this message has been handled.
            handler.sendEmptyMessage(8);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // Needed because the context passed in may be the Application rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (IOException e) {
            Log.e(ApkUpdateManager.TAG, "apk下载失败：" + e.getLocalizedMessage());
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * 下载url到file，下载中发送进度(2)，返回响应码
     */
    static int download(String url, File file, Handler handler) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        int code = connection.getResponseCode();
        if (code == 200) {
            long total = connection.getContentLength();
            long done = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            int len;
            InputStream inputStream = connection.getInputStream();
            FileOutputStream outputStream = new FileOutputStream(file);
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
                done += len;
                // getContentLength gives -1 when the length is unknown; total is then not
                // positive, progress stays at lastProgress, and no progress message is sent. With
                // 20000 bytes and full 8192-byte reads, progress goes 40, 81, 100.
                int progress = total > 0 ? (int) (done * 100 / total) : lastProgress;
                // A message is posted only when the whole percentage changes, so small reads do
                // not flood the handler.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = progress;
                    handler.sendMessage(message);
                }
            }
            outputStream.close();
            inputStream.close();
        }
        connection.disconnect();
        return code;
    }
}
