/*
 * Robolectric tests of the APK offer: the config served by the local UpdateServer announces
 * versionCode 4, and checkUpdate must show a DownloadDialog. The tests check four cases. Accepting
 * downloads the APK and starts the installer intent. Declining closes the dialog and passes on the
 * local page. Force 1 hides the decline button. A missing or unreachable APK toasts and still
 * passes on the page.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class ApkUpdateTest extends UpdateTestBase {
    final byte[] apk = "a newer apk".getBytes();

    /** start-up with a newer APK on offer, until its dialog shows */
    DownloadDialog offer(String force) throws Exception {
        // force is pasted into the JSON as given, so callers pass "0" or "1".
        serveConfig("{\"versionCode\":4,\"force\":" + force + ",\"updateMessage\":\"修复了一些问题\",\"apkUrl\":\"" + server.url("app-4.apk") + "\"}");
        // Keeping the previous dialog lets the wait below skip one left from an earlier offer in
        // the same test.
        final Dialog before = ShadowDialog.getLatestDialog();
        manager.checkUpdate(app, activity, false, listener);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof DownloadDialog;
            }
        });
        return (DownloadDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void yesDownloadsAndOpensInstaller() throws Exception {
        serve("app-4.apk", apk);
        DownloadDialog dialog = offer("0");
        assertEquals("修复了一些问题", dialog.messageText.getText().toString());

        dialog.btnYes.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // Lets the handler messages posted around the download reach the dialog before its
        // progress and text are checked.
        settle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(intent.getData().getPath()).toPath()));
        assertEquals(100, dialog.progressBar.getProgress());
        assertEquals("安装中...", dialog.progressText.getText().toString());
        // Accepting the update never passes a page on to the listener.
        assertEquals(Arrays.asList(), pages);
    }

    @Test
    public void noClosesDialogAndGoesOn() throws Exception {
        DownloadDialog dialog = offer("0");
        assertEquals(View.VISIBLE, dialog.btnNo.getVisibility());
        dialog.btnNo.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(LOCAL_PAGE), pages);
    }

    @Test
    public void forceHidesNo() throws Exception {
        assertEquals(View.GONE, offer("1").btnNo.getVisibility());
    }

    @Test
    public void apkUnavailableToastsAndGoesOn() throws Exception {
        // app-4.apk is not served in this test, so the download gets 404.
        offer("0").btnYes.performClick();
        waitForPages(1);
        assertEquals("请在连接网络下更新游戏", ShadowToast.getTextOfLatestToast());

        // the server gone after the config
        pages.clear();
        DownloadDialog dialog = offer("0");
        // Stopping the server after the dialog appears makes the APK request fail with an
        // IOException instead of a status code.
        server.stop();
        dialog.btnYes.performClick();
        waitForPages(1);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(LOCAL_PAGE), pages);
    }
}
