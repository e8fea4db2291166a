/*
 * Tests of OBB unpacking, using a ContextWrapper whose getObbDir points at a temporary folder
 * holding a main OBB file. unzipObb must unpack it under BASE_PATH and write the version from the
 * file name, 3, to ObbVersionFile. A second call with that version recorded must not unpack again,
 * and noObbFile must show its toast.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class ObbTest extends UpdateTestBase {

    /** the app's Context as a device gives it, with an OBB folder */
    ContextWrapper device(final File obbDir) {
        return new ContextWrapper(app) {
            @Override
            public File getObbDir() {
                return obbDir;
            }
        };
    }

    @Test
    public void unpacksObbOnce() throws Exception {
        File obbDir = tmp.newFolder("obb");
        // The OBB is a plain zip here; its name carries version 3 and the package name.
        Files.write(new File(obbDir, "main.3.com.elvilia.apkupdate.example.obb").toPath(), zip("game7/index.html", "<html/>"));
        final File versionFile = new File(ApkUpdateManager.BASE_PATH, "ObbVersionFile");
        final File index = new File(ApkUpdateManager.BASE_PATH, "game7/index.html");

        manager.unzipObb(device(obbDir));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "3".equals(new String(Files.readAllBytes(versionFile.toPath())));
            }
        });
        assertTrue(index.isFile());

        // Deleting the unpacked file before the second call reveals whether that call unpacks
        // again.
        index.delete();
        manager.unzipObb(device(obbDir));
        settle();
        assertFalse(index.exists());
    }

    @Test
    public void noObbFileToasts() throws Exception {
        manager.unzipObb(device(tmp.newFolder("obb")));
        manager.noObbFile(activity);
        assertEquals("Obb File Download Failed", ShadowToast.getTextOfLatestToast());
    }
}
