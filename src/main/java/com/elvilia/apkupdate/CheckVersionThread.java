/*
 * Runs the start-up version check on a background thread. It builds the config URL from the
 * installed package and version code, then downloads and parses the JSON into the owner's fields
 * and gameResInfoMap. Next it either asks the owner's updateHandler to show the APK update dialog
 * or moves on to the game0 resource check. On a non-success status or any exception it falls back
 * to the bundled index page and continues with showNext, so start-up proceeds without the remote
 * config.
 */
package com.elvilia.apkupdate;

import android.content.pm.PackageInfo;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CheckVersionThread extends Thread {
    public final ApkUpdateManager owner;

    public CheckVersionThread(ApkUpdateManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            PackageInfo packageInfo = owner.packageManager.getPackageInfo(owner.mContext.getPackageName(), 0);
            owner.iconDrawable = owner.packageManager.getApplicationIcon(packageInfo.packageName);

            Log.e(ApkUpdateManager.TAG , "current versionCode:" + packageInfo.versionCode);

            owner.currentVersionCode = packageInfo.versionCode;
            // For com.a.b at version 12 in a release build, the template's segments become
            // com_a_b, 12 and release.
            String tmpUrl = ApkUpdateManager.VERSION_CONFIG_URL.replace("version" , packageInfo.versionCode + "").replace("packagename" , packageInfo.packageName.replace("." , "_")).replace("buildType" , owner.isDebug ? "debug" : "release");
            if (owner.isDebug) {
                Log.e(ApkUpdateManager.TAG , tmpUrl);
            }
            // The timestamp query keeps every request URL distinct, so no cached config is reused.
            URL configUrl = new URL(tmpUrl + "?t=" + System.currentTimeMillis());
            HttpURLConnection connection = (HttpURLConnection) configUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            connection.connect();
            // 200 and 304 both count as success; the body is read in either case.
            if (connection.getResponseCode() == 200 || connection.getResponseCode() == 304) {

                ApkUpdateManager.initEnd = true;
                owner.checkVersionSuccess = true;
                InputStream inputStream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer stringBuffer = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line);
                }
                inputStream.close();
                reader.close();
                connection.disconnect();
                Log.e(ApkUpdateManager.TAG , stringBuffer.toString());

                JSONObject jsonObject = new JSONObject(stringBuffer.toString());

                owner.useLocal = jsonObject.optBoolean("useLocal" , true);
                owner.remoteVersionCode = jsonObject.optInt("versionCode" , 0);
                owner.remoteApkUrl = jsonObject.optString("apkUrl" , "");
                owner.remoteZipVersion = jsonObject.optInt("zipVersion" , 0);
                owner.remoteZipUrl = jsonObject.optString("zipUrl" , "");
                owner.forceUpdate = jsonObject.optInt("force" , 0) == 1;
                owner.nativeApk = jsonObject.optInt("nativeApk" , 0) == 1;
                owner.updateMessage = jsonObject.optString("updateMessage" , "");
                owner.resList = jsonObject.optJSONArray("resList");

                owner.noticeImg = jsonObject.optString("notice");

                if (owner.resList != null) {
                    for (int i = 0; i < owner.resList.length(); i++) {
                        JSONObject tmpResObject = owner.resList.optJSONObject(i);
                        if (tmpResObject != null) {
                            owner.gameResInfoMap.put(tmpResObject.optString("name") , new GameResInfo(tmpResObject.optString("name") , tmpResObject.optInt("version") , tmpResObject.optString("url")));
                            Log.e(ApkUpdateManager.TAG , tmpResObject.optString("name"));
                        }
                    }
                }
                // An APK update is offered only when the remote code is higher and the URL starts
                // with http and ends with apk; for example, remote 13 against installed 12 shows
                // the dialog, while 12 against 12 goes to the game check.
                if (owner.remoteVersionCode > packageInfo.versionCode && !TextUtils.isEmpty(owner.remoteApkUrl) && owner.remoteApkUrl.startsWith("http") && owner.remoteApkUrl.endsWith("apk")) {
                    Log.e(ApkUpdateManager.TAG , "提示更新apk");
                    // Posted to updateHandler rather than shown here, so the dialog is created on
                    // that handler's looper thread instead of this worker.
                    Message message = Message.obtain();
                    message.what = ApkUpdateManager.SHOW_UPDATE_DIALOG;
                    message.obj = owner.remoteApkUrl;
                    owner.updateHandler.sendMessage(message);
                } else {
                    Log.e(ApkUpdateManager.TAG , "不用更新apk");

                    // Runs on this worker thread, so the later showNext callback also arrives off
                    // the main thread.
                    owner.checkGameHallVersion();
                }

            } else {
                //使用本地
                owner.checkVersionSuccess = false;
                Log.e(ApkUpdateManager.TAG , "使用本地资源2");

                owner.tmpIndexUrl = "file:///android_asset/web/index.html";
                owner.showNext();
                // Start-up continues with the local page while checkUpDateHandler retries the
                // config fetch after 5 seconds.
                owner.checkUpDateHandler.sendEmptyMessageDelayed(10 , 5000);
            }
        } catch (Exception e) {
            owner.checkVersionSuccess = false;
            e.printStackTrace();
            Log.e(ApkUpdateManager.TAG , "使用本地资源5");
            Log.e(ApkUpdateManager.TAG , "使用本地资源5" + e.getLocalizedMessage());

            Log.e(ApkUpdateManager.TAG , "使用本地资源5" + e.getMessage());

            Log.e(ApkUpdateManager.TAG , "使用本地资源5" + e.getCause());
            // Unlike the status failure above, an exception schedules no retry fetch.
            owner.tmpIndexUrl = "file:///android_asset/web/index.html";
            owner.showNext();

        }
    }
}
