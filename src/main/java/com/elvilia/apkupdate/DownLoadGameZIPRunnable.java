/*
 * Background job that downloads one game's zip into the cache folder, unpacks it under
 * ApkUpdateManager.BASE_PATH into a folder named after the game, and records the new version.
 * Download progress reaches the handler through DownLoadRunnable.download. The final outcome goes
 * to the same handler: message 4 when download throws an IOException, ZIP_NOT_EXITS for a non-200
 * answer or an unpacking error, and UNZIP_SUCCESS otherwise.
 */
package com.elvilia.apkupdate;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 下载游戏zip并解压到BASE_PATH/gameName
 */
public class DownLoadGameZIPRunnable implements Runnable {
    private final Context context;
    private final String url;
    private final String gameName;
    private final int version;
    private final Handler handler;

    public DownLoadGameZIPRunnable(Context context, String url, String gameName, int version, Handler handler) {
        this.context = context;
        this.url = url;
        this.gameName = gameName;
        this.version = version;
        this.handler = handler;
    }

    @Override
    public void run() {
        File zipFile = new File(context.getCacheDir(), gameName + ".zip");
        int code;
        try {
            code = DownLoadRunnable.download(url, zipFile, handler);
        } catch (IOException e) {
            Log.e(ApkUpdateManager.TAG, "zip下载失败：" + e.getLocalizedMessage());
            handler.sendEmptyMessage(4);
            return;
        }
        try {
            if (code == 200) {
                ZipUtil.UnZipFolder(zipFile.getPath(), ApkUpdateManager.BASE_PATH + File.separator + gameName);
                // The version is stored only after unpacking returns without error, so a failed
                // unzip leaves the earlier version recorded.
                ApkUpdateManager.getInstance(context).setGameVersion(gameName, version);
                handler.sendEmptyMessage(ApkUpdateManager.UNZIP_SUCCESS);
            } else {
                Log.e(ApkUpdateManager.TAG, "zip下载失败：" + code);
                handler.sendEmptyMessage(ApkUpdateManager.ZIP_NOT_EXITS);
            }
        } catch (Exception e) {
            Log.e(ApkUpdateManager.TAG, "解压失败：" + e.getLocalizedMessage());
            handler.sendEmptyMessage(ApkUpdateManager.ZIP_NOT_EXITS);
        }
        // Runs after success and after an unpacking failure; the early return on an IOException
        // skips it.
        zipFile.delete();
    }
}
