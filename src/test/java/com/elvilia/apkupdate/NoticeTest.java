/*
 * Tests of showNotice. An http notice URL in the config must open an UpdateDialog whose image is
 * the served PNG. A notice that is not an http URL must open no dialog.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

public class NoticeTest extends UpdateTestBase {

    @Test
    public void showsServedImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 30 by 20 PNG written with ImageIO gives a width that the decoded bitmap must keep.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        serve("notice.png", png.toByteArray());
        serveConfig("{\"versionCode\":3,\"notice\":\"" + server.url("notice.png") + "\"}");
        startUp();

        manager.showNotice(activity);
        final UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The image arrives from UpdateDialog's background thread, so the test waits for
                // the drawable.
                return dialog.imageView.getDrawable() != null;
            }
        });
        assertEquals(30, ((BitmapDrawable) dialog.imageView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void noDialogWithoutHttpNotice() throws Exception {
        // "notice.png" has no http scheme, which is the case that must show nothing.
        serveConfig("{\"versionCode\":3,\"notice\":\"notice.png\"}");
        startUp();
        manager.showNotice(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
