/*
 * Callback that the update check calls with the URL of the page to show next.
 */
package com.elvilia.apkupdate;

public interface ApkUpdateListener {
    void showNextActivity(String url);
}
