/*
 * Example activity that sets the config URL from its static configUrl, starts the update check in
 * onCreate, and loads the page the listener receives into a WebView. The listener posts loadUrl
 * through runOnUiThread, so a call from any thread reaches the WebView on the main thread.
 */
package com.elvilia.apkupdate.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.elvilia.apkupdate.ApkUpdateListener;
import com.elvilia.apkupdate.ApkUpdateManager;

public class MainActivity extends Activity {
    public static String configUrl = "https://res.example/apk/packagename/version/buildType_config.json";
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        ApkUpdateManager.VERSION_CONFIG_URL = configUrl;
        ApkUpdateManager.getInstance(this).checkUpdate(getApplication(), this, false, new ApkUpdateListener() {
            @Override
            public void showNextActivity(final String url) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            }
        });
    }
}
