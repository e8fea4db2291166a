/*
 * Runs the start-up update flow. It fetches a remote JSON config chosen by package name, version
 * code and build type. When that config names a newer build it offers an APK download; otherwise
 * it downloads or checks per-game resource packs before handing an index URL to the listener. A
 * caller gets the singleton with getInstance and starts the flow with checkUpdate, which sets
 * BASE_PATH and the context, activity and listener that later steps read. Background threads
 * report back through updateHandler messages, and the parsed config lives in shared fields and
 * gameResInfoMap, which updateGame and needUpdateGame consult.
 */
package com.elvilia.apkupdate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkUpdateManager {
    static String TAG = "ApkUpdateManager";
    Context mContext;
    private Activity mActivity;
    private ApkUpdateListener apkUpdateListener;
    private UpdateResListener updateResListener;
    /**
     * Template whose version, packagename and buildType segments are replaced before each fetch;
     * for package com.a.b, version code 12 and a release build they become 12, com_a_b and
     * release.
     */
    public static String VERSION_CONFIG_URL = "https://res.example/apk/packagename/version/buildType_config.json";
    private static ApkUpdateManager manager;
    /**
     * Empty until initBasePath runs, then the app files directory plus a subfolder named after the
     * installed version code, so version files and unpacked resources are kept per installed
     * version.
     */
    public static String BASE_PATH = "";
    /**
     * Message codes read by updateHandler; SHOW_UPDATE_DIALOG is sent by CheckVersionThread with
     * the APK URL as obj.
     */
    public static final int UNZIP_SUCCESS = 68434;
    public static final int ZIP_NOT_EXITS = 684234;
    public static final int SHOWTOAST = 654132;
    static final int SHOW_UPDATE_DIALOG = 6845434;
    private final String localIndexUrl = "file:///android_asset/web/index.html";
    /**
     * URL passed to the listener by showNext; reallyCheck and the failed-check paths reset it to
     * the bundled asset page.
     */
    String tmpIndexUrl = "file:///android_asset/web/index.html";

    String remoteApkUrl;
    int remoteVersionCode;
    String updateMessage = "";

    String noticeImg = "";

    JSONArray resList;

    boolean useLocal = true;
    public PackageManager packageManager;
    Drawable iconDrawable = null;

    public int remoteZipVersion = 0;
    public String remoteZipUrl = "";
    boolean forceUpdate = false;
    boolean nativeApk = false;
    private DownloadDialog downloadDialog;

    private UpdateDialog updateDialog;

    private String apkUrl;
    /**
     * True only after a 200 or 304 config response; reallyCheck and every failure path set it back
     * to false.
     */
    boolean checkVersionSuccess = false;

    /**
     * Set by either fetch path on success and never reset here; updateGame will not start a
     * download until it is true.
     */
    public static boolean initEnd = false;

    private ApkUpdateManager() {

    }



    /**
     * Looks first for an entry named gameName directly under BASE_PATH, then for a top-level asset
     * with that name; an IOException while listing assets yields false.
     */
    public static boolean checkGameResExists(Context context, String gameName) {
        boolean exist = false;
        try {
            String gameTmpPath = BASE_PATH + File.separator + gameName;
            File tmpFile = new File(gameTmpPath);
            if (tmpFile.exists()) {
                Log.e(TAG, "本地存在");
                return true;
            }
            // An empty path lists only the top-level asset entries, so packs nested deeper are not
            // found.
            String[] assets = context.getAssets().list("");

            if (assets != null) {
                for (String st : assets) {
                    if (st.equals(gameName)) {
                        Log.e(TAG, st);
                        exist = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, " 异常资源不存在 ");
        }
        return exist;
    }

    private String checkLocalIndex(String indexUrl) {
        int version = readVersionFile();

        if (version > -1) {
            String tmp = BASE_PATH + File.separator + version;

            File file = new File(tmp);
            if (file.exists() && file.isDirectory()) {
                String realIndexPath = tmp + File.separator + "index.html";
                File indexFile = new File(realIndexPath);

                if (indexFile.exists()) {
                    indexUrl = "file://" + realIndexPath;
                }
            }
        }
        return indexUrl;
    }

    /**
     * The first call creates the instance and sets BASE_PATH from that context; later calls return
     * the same instance and ignore the argument.
     */
    public static ApkUpdateManager getInstance(Context context) {
        if (manager == null) {
            manager = new ApkUpdateManager();
            manager.initBasePath(context);

        }
        return manager;
    }



    /**
     * The order matters: currentApkVersion is written while BASE_PATH still points at the files
     * root, then BASE_PATH is moved into the per-version folder. An exception is logged and
     * swallowed, leaving BASE_PATH at whatever step it reached.
     */
    private void initBasePath(Context context) {
        packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName() , 0);
            iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);

            Log.e(TAG , "current versionCode:" + packageInfo.versionCode);

            this.currentVersionCode = packageInfo.versionCode;
            BASE_PATH = context.getFilesDir().getAbsoluteFile() + "";
            writeVersionFile("currentApkVersion", currentVersionCode);
            // With version code 12 this becomes <filesDir>/12, so game0VersionFile later resolves
            // to <filesDir>/12/game0VersionFile.
            BASE_PATH = context.getFilesDir().getAbsoluteFile() + File.separator + this.currentVersionCode;
            File file = new File(BASE_PATH);
            if (file.exists() && file.isDirectory()) {
                Log.e(TAG, BASE_PATH + "存在");
            } else {
                Log.e(TAG, BASE_PATH + "不存在");
                // mkdir creates only the last level, which is enough because the files directory
                // already exists.
                if (file.mkdir()) {
                    Log.e(TAG, BASE_PATH + "创建成功");
                } else {
                    Log.e(TAG, BASE_PATH + "创建失败");
                }

            }
            Log.e(TAG, BASE_PATH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins every line of BASE_PATH/fileName and parses the result as an int. An empty file or an
     * I/O error gives -1. A missing file is created holding "-1" and -1 is returned, so a version
     * that was never written reads the same as an explicit -1.
     */
    private int readVersionFile(String fileName) {
        File file = new File(BASE_PATH + File.separator + fileName);
        if (file.exists()) {
            try {
                StringBuilder versionString = new StringBuilder();
                FileInputStream is = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = br.readLine()) != null) {
                    versionString.append(line);
                }

                br.close();
                String version = versionString.toString();
                if (!TextUtils.isEmpty(version)) {
                    return Integer.parseInt(version);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException er) {
                er.printStackTrace();
            }
        } else {
            try {
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write((-1 + "").getBytes());
                fileOutputStream.close();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return -1;
    }

    private int readVersionFile() {
        return readVersionFile("versionFile");
    }

    public int currentVersionCode = 0;

    /**
     * Clears the success flag and the index URL before starting CheckVersionThread, so a result
     * from an earlier run cannot reach showNext if this check fails.
     */
    final void reallyCheck() {
        checkVersionSuccess = false;
        Log.e(TAG, "使用本地资源2");

        tmpIndexUrl = localIndexUrl;
        new CheckVersionThread(this).start();
    }

    /**
     * When the stored lastVersion is 0 or older than the installed code, records version 1 for
     * each top-level asset whose name starts with game, so bundled packs compare as version 1
     * against remote versions. It then starts the check and stores the current code, so with
     * lastVersion 11 and code 12 the reset runs once and is skipped on the next launch. Needs
     * mActivity, so checkUpdate must run first.
     */
    private void showLastUpdateDialog() {

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("zipAssets", Context.MODE_PRIVATE);
        boolean showUpdate = sharedPreferences.getBoolean("showUpdate", false);
        int lastVersion = sharedPreferences.getInt("lastVersion", 0);
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName() , 0);
            iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);

            Log.e(TAG , "current versionCode:" + packageInfo.versionCode);

            currentVersionCode = packageInfo.versionCode;

            if (lastVersion == 0 || lastVersion < currentVersionCode) {
                try {
                    String[] assets = mActivity.getAssets().list("");
                    for (String gameName : assets) {
                        Log.e("writeVersionFile", gameName);
                        if (gameName.startsWith("game")) {
                            ApkUpdateManager.getInstance(mActivity).setGameVersion(gameName, 1);
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            reallyCheck();
            sharedPreferences.edit().putInt("lastVersion", currentVersionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands tmpIndexUrl to the listener on whichever thread calls it, which is the
     * CheckVersionThread worker when called from there.
     */
    final void showNext() {

        if (apkUpdateListener != null) {
            Log.e(TAG, "进入游戏：");
            apkUpdateListener.showNextActivity(tmpIndexUrl);
        } else {
            Log.e(TAG, "回调为空");
        }
    }

    /**
     * 更新版本提示
     */
    Handler updateHandler = new Handler() {
        // Runs on the looper of the thread that constructed the manager, because the no-argument
        // Handler constructor binds to the current thread's looper. It turns background results
        // into dialog updates and listener callbacks, and each ending case clears
        // updateResListener, so a listener gets at most one updateEnd from these messages.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reports state 0; the download dialog is dismissed only when a listener is
                // pending.
                case ZIP_NOT_EXITS:
                    if(updateResListener!=null){
                        updateResListener.updateEnd(0);
                        updateResListener = null;

                        if (downloadDialog != null) {
                            downloadDialog.dismiss();

                        }
                    }

                    break;
                // Shows the network toast, closes the dialog and reports 0 to a pending resource
                // listener; with no listener pending, as in the APK download, the app moves on
                // through showNext instead.
                case 4:
                case 16:
                    Toast.makeText(mContext, "请在连接网络下更新游戏", Toast.LENGTH_LONG).show();
                    if (downloadDialog != null) {
                        downloadDialog.dismiss();

                    }

                    if(updateResListener!=null){
                        updateResListener.updateEnd(0);
                        updateResListener = null;
                    }else {
                        showNext();
                    }

                    break;

                // Reports state 1 to the pending listener and closes the dialog.
                case UNZIP_SUCCESS:
                    if(updateResListener!=null){
                        updateResListener.updateEnd(1);
                        updateResListener = null;
                        if (downloadDialog != null) {
                            downloadDialog.dismiss();

                        }
                    }

                    break;
                case 2:
                    // obj must be an Integer or this cast throws; the value goes to both the
                    // dialog and the listener.
                    int progress = (int) msg.obj;
                    if (downloadDialog != null) {
                        downloadDialog.setProgress(progress);
                    }

                    if(updateResListener!=null){
                        updateResListener.updateProgress(progress);
                    }

                    break;
                case SHOW_UPDATE_DIALOG:
                    Log.e(TAG, "show update dialog");

                    // Kept in apkUrl because clickCallback.onYes reads it later to start the
                    // download.
                    apkUrl = (String) msg.obj;
                    showUpdateDialog();
                    break;
                // Only changes the dialog's progress label; no listener is told.
                case 8:
                    if (downloadDialog != null) {
                        downloadDialog.setProgressText("安装中...");
                    }
                    break;
                case SHOWTOAST:
                    // obj must be the String to show; the toast uses mActivity rather than
                    // mContext.
                    String st = (String) msg.obj;
                    Toast.makeText(mActivity, st, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * onYes runs DownLoadRunnable on a new thread with apkUrl and updateHandler, whose messages
     * then drive the dialog. onNo closes the dialog and continues to the next screen without the
     * APK.
     */
    public DownloadDialog.ClickCallback clickCallback = new DownloadDialog.ClickCallback() {
        @Override
        public void onYes() {

            new Thread(new DownLoadRunnable(mContext , apkUrl , updateHandler)).start();
            Toast.makeText(mActivity, "正在下载...", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onNo() {
            downloadDialog.dismiss();
            showNext();
        }
    };

    /**
     * With an empty URL it skips straight to the game0 check. Under forceUpdate the no button is
     * hidden, so only the download path is left.
     */
    private void showUpdateDialog() {
        if (!TextUtils.isEmpty(apkUrl)) {
            downloadDialog = new DownloadDialog(mActivity , clickCallback);
            downloadDialog.show();
            if(forceUpdate){
                downloadDialog.btnNo.setVisibility(View.GONE);
            }
        } else {
            checkGameHallVersion();
        }
    }

    /**
     * Must run before the methods that read mContext or mActivity. It re-runs initBasePath with
     * the application context and always takes the asset-reset path in showLastUpdateDialog before
     * checking.
     */
    public void checkUpdate(Application application, Activity activity, boolean isDebug, ApkUpdateListener apkUpdateListener) {
        this.isDebug = isDebug;
        this.mActivity = activity;
        this.mContext = application;
        initBasePath(application);
        this.apkUpdateListener = apkUpdateListener;
        showLastUpdateDialog();
    }

    /**
     * Same as the other overload, but with showLastUpdate false it skips the asset reset and goes
     * straight to reallyCheck.
     */
    public void checkUpdate(Application application, Activity activity, boolean isDebug, boolean showLastUpdate, ApkUpdateListener apkUpdateListener) {
        this.isDebug = isDebug;
        this.mActivity = activity;
        this.mContext = application;
        initBasePath(application);
        this.apkUpdateListener = apkUpdateListener;
        if(showLastUpdate){
            showLastUpdateDialog();
        }else {
            reallyCheck();
        }

    }

    /**
     * Ensures the game0 pack, then moves on through showNext whether updateEnd reports 0 or 1.
     */
    final void checkGameHallVersion() {
        if (needUpdateGame("game0")) {
            updateGame(mActivity , "game0" , new UpdateResListener() {
                @Override
                public void updateProgress(int progress) {

                }

                @Override
                public void updateEnd(int state) {
                    showNext();
                }
            });
        } else {
            showNext();
        }
    }

    /**
     * The context is not used; this reads BASE_PATH/<gameName>VersionFile and returns -1 (creating
     * the file) when it is missing.
     */
    public int getGameVersion(Context context, String gameName) {
        return readVersionFile(gameName + "VersionFile");
    }

    public boolean writeVersionFile(int version) {
        return writeVersionFile("versionFile", version);
    }

    /**
     * Same as writeVersionFile but takes a full path instead of a name relative to BASE_PATH.
     */
    public boolean writeVersionFileAndPath(String filePath, int version) {
        Log.e(TAG, "writeVersionFile：" + filePath + ">>>>内容" + version);
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                boolean result = file.createNewFile();
                Log.e(TAG, "writeVersionFile：" + filePath + ">>>>内容" + version + "结果：" + result);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(("" + version).getBytes());
            fileOutputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overwrites the file with the decimal text of version; for example ("game0VersionFile", 3)
     * writes "3" to BASE_PATH/game0VersionFile. Returns false if creating or writing fails.
     */
    public boolean writeVersionFile(String fileName, int version) {
        String filePath = BASE_PATH + File.separator + fileName;
        Log.e(TAG, "writeVersionFile：" + filePath + ">>>>内容" + version);
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                boolean result = file.createNewFile();
                Log.e(TAG, "writeVersionFile：" + filePath + ">>>>内容" + version + "结果：" + result);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(("" + version).getBytes());
            fileOutputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true when the config lists a higher version with an http URL, or when the pack
     * exists neither under BASE_PATH nor in assets. For example, a local version 1 against a
     * remote 3 gives true, and a missing version file reads -1, which is below any remote version
     * of 0 or more.
     */
    public boolean needUpdateGame(String gameName) {
        int gameVersion = getGameVersion(mContext, gameName);
        GameResInfo gameResInfo = gameResInfoMap.get(gameName);
        if (gameResInfoMap.isEmpty()) {

            // Starts an asynchronous config fetch that this call does not wait for; only later
            // calls see its result.
            checkUpDateHandler.sendEmptyMessage(1);
        }
        if (gameResInfo != null && gameVersion < gameResInfo.version && !TextUtils.isEmpty(gameResInfo.url) &&
                gameResInfo.url.startsWith("http")) {
            //游戏有更新
            return true;
        }

        return !checkGameResExists(mContext, gameName);
    }

    /**
     * Set only by unzipObb when the expected obb file is present in this process.
     */
    private boolean obbFileExist = false;

    /**
     * Shows the failure toast on the UI thread unless unzipObb found the obb file earlier in this
     * process.
     */
    public void noObbFile(Activity activity) {
        if (!obbFileExist) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Obb File Download Failed", Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    public void setGameVersion(String gameName, int version) {
        writeVersionFile(gameName + "VersionFile", version);
    }

    /**
     * Shows noticeImg in an UpdateDialog only when it is an http URL; both dialog callbacks do
     * nothing.
     */
    public void showNotice(Activity activity) {

        Log.e("notice", noticeImg + "");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(noticeImg) && noticeImg.startsWith("http")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateDialog = new UpdateDialog(activity, new UpdateDialog.ClickCallback() {
                                @Override
                                public void onYes() {

                                }

                                @Override
                                public void onNo() {

                                }
                            }, noticeImg);

                            updateDialog.show();
                        }
                    });


                }
            }
        });
    }

    /**
     * 解压obb
     */
    public void unzipObb(Context context) {
        // Unpacks the expansion file once per install. When ObbVersionFile reads -1 it looks for
        // main.<versionCode>.<package>.obb in the obb directory, so version 12 of com.a.b expects
        // main.12.com.a.b.obb.
        final String packageName = context.getPackageName();
        String obbPath = context.getObbDir().getPath();
        try {
            int obbVersion = getInstance(context).readVersionFile("ObbVersionFile");

            if (obbVersion == -1) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                int appVersion = packageInfo.versionCode;
                final String obbFullPath = obbPath + File.separator + "main." + appVersion + "." + packageName + ".obb";
                Log.e(TAG, "obbPath:" + obbFullPath);
                File obbFile = new File(obbFullPath);
                if (obbFile.exists()) {
                    obbFileExist = true;

                    // The unzip runs off the calling thread, and the version is recorded only
                    // after UnZipFolder returns, so a failed unzip leaves -1 and the next call
                    // tries again.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                ZipUtil.UnZipFolder(obbFullPath, BASE_PATH);
                                getInstance(context).writeVersionFile("ObbVersionFile", appVersion);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "解压失败2：" + e.getLocalizedMessage());
                            }
                        }
                    }.start();

                } else {
                    Log.e(TAG, "obb文件不存在");
                }

            } else {
                Log.e(TAG, "obb已经解压");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "查找obb失败");
        } catch (Exception e) {
            Log.e(TAG, "解压失败：" + e.getLocalizedMessage());
        }
    }

    /**
     * Keyed by the name field of each resList entry and filled by both fetch paths; a duplicate
     * name keeps the last entry, and entries are never removed.
     */
    public HashMap<String, GameResInfo> gameResInfoMap = new HashMap<>();

    /**
     * Any message, whatever its what code, starts a fresh config fetch on a new thread.
     * needUpdateGame and updateGame send it when gameResInfoMap is empty, and failed fetches
     * reschedule it after 5 seconds. Unlike CheckVersionThread, it only refreshes fields and never
     * starts the update flow or calls showNext.
     */
    Handler checkUpDateHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {

            new Thread() {
                @Override
                public void run() {
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName() , 0);
                        iconDrawable = packageManager.getApplicationIcon(packageInfo.packageName);

                        Log.e(TAG , "current versionCode:" + packageInfo.versionCode);

                        currentVersionCode = packageInfo.versionCode;
                        String tmpUrl = VERSION_CONFIG_URL.replace("version" , packageInfo.versionCode + "")
                                .replace("packagename" , packageInfo.packageName.replace("." , "_"))
                                .replace("buildType" , isDebug ? "debug" : "release");

                        if (isDebug) {
                            Log.e("app configurl", tmpUrl);
                        }

                        // The timestamp makes each request URL distinct, so caches keyed on the
                        // URL do not serve an older config.
                        URL configUrl = new URL(tmpUrl + "?t=" + System.currentTimeMillis());
                        HttpURLConnection connection = (HttpURLConnection) configUrl.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setRequestMethod("GET");
                        connection.connect();
                        if (connection.getResponseCode() == 200 || connection.getResponseCode() == 304) {

                            initEnd = true;
                            checkVersionSuccess = true;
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
                            Log.e(TAG, stringBuffer.toString());

                            JSONObject jsonObject = new JSONObject(stringBuffer.toString());

                            useLocal = jsonObject.optBoolean("useLocal", true);
                            remoteVersionCode = jsonObject.optInt("versionCode", 0);
                            remoteApkUrl = jsonObject.optString("apkUrl", "");
                            remoteZipVersion = jsonObject.optInt("zipVersion", 0);
                            remoteZipUrl = jsonObject.optString("zipUrl", "");
                            forceUpdate = jsonObject.optInt("force", 0) == 1;
                            nativeApk = jsonObject.optInt("nativeApk", 0) == 1;
                            updateMessage = jsonObject.optString("updateMessage", "");
                            resList = jsonObject.optJSONArray("resList");

                            noticeImg = jsonObject.optString("notice");

                            if (resList != null) {
                                for (int i = 0; i < resList.length(); i++) {
                                    JSONObject tmpResObject = resList.optJSONObject(i);
                                    if (tmpResObject != null) {
                                        gameResInfoMap.put(tmpResObject.optString("name") , new GameResInfo(tmpResObject.optString("name") , tmpResObject.optInt("version") , tmpResObject.optString("url")));
                                        Log.e(TAG , tmpResObject.optString("name"));
                                    }
                                }
                            }

                            // Drops pending retries so a retry queued earlier does not fetch again
                            // after this success.
                            checkUpDateHandler.removeCallbacksAndMessages(null);
                        } else if (connection.getResponseCode() != 404) {
                            checkUpDateHandler.sendEmptyMessageDelayed(10, 5000);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }.start();
        }
    };

    /**
     * Stores the listener in the field shared with updateHandler, replacing any pending one, so
     * only the latest call gets callbacks. It downloads only after a successful fetch (initEnd)
     * and when the URL starts with http and ends with zip; it does not compare versions, which is
     * left to needUpdateGame.
     */
    public void updateGame(final Activity mActivity, final String gameName, UpdateResListener updateResListener) {
        GameResInfo gameResInfo = gameResInfoMap.get(gameName);
        this.updateResListener = updateResListener;
        Log.e(TAG, "start udpateGame"+gameName);
        Log.e(TAG, "start udpateGame  initEnd"+initEnd);
        Log.e(TAG, "start udpateGame  gameResInfo != null"+(gameResInfo != null));
        if (gameResInfoMap.isEmpty()) {

            checkUpDateHandler.sendEmptyMessage(1);
        }
        if(gameResInfo != null){
            Log.e(TAG, "start udpateGame !TextUtils.isEmpty(gameResInfo.url)"+!TextUtils.isEmpty(gameResInfo.url));
            Log.e(TAG, "start udpateGame gameResInfo.url.startsWith(\"http\")"+gameResInfo.url.startsWith("http"));
            Log.e(TAG, "start udpateGame  gameResInfo.url.endsWith(\"zip\")"+gameResInfo.url.endsWith("zip"));
        }
        if (initEnd && gameResInfo != null && !TextUtils.isEmpty(gameResInfo.url) && gameResInfo.url.startsWith("http") && gameResInfo.url.endsWith("zip")) {
            Log.e(TAG, "开始更新");
            //有更新，并且存在
            new Thread(new DownLoadGameZIPRunnable(mContext, gameResInfo.url, gameName, gameResInfo.version, updateHandler)).start();
        } else {
            Log.e(TAG, "不用更新");
            // With no download, the result is reported synchronously: 1 if the pack exists
            // locally, 0 if not.
            boolean exists = checkGameResExists(mActivity, gameName);
            if (this.updateResListener != null) {
                if (exists) {
                    Log.e(TAG, "资源存在");
                    this.updateResListener.updateEnd(1);
                } else {
                    Log.e(TAG, "资源不存在");
                    this.updateResListener.updateEnd(0);
                }

                this.updateResListener = null;
            }

        }
    }

    /**
     * Picks the debug or release config in the URL and turns on logging of the built URL.
     */
    boolean isDebug = false;

}
