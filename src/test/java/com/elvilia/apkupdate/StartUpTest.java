/*
 * Start-up tests. The example MainActivity must load the local page and fill gameResInfoMap from
 * resList. A missing config or a stopped server must still pass on the local page exactly once per
 * start. The first run must record bundled game1 at version 1 and lastVersion 3, and a later
 * checkUpdate must not overwrite a version set afterwards.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.elvilia.apkupdate.example.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class StartUpTest extends UpdateTestBase {

    @Test
    public void nothingNewerOpensLocalPageAndLoadsResList() throws Exception {
        // The blank lines inside the JSON must not stop the config from parsing.
        serveConfig("{\"versionCode\":3,\n\n\"resList\":[{\"name\":\"game2\",\"version\":2,\"url\":\"" + server.url("game2.zip") + "\"}]}");
        // MainActivity copies configUrl into VERSION_CONFIG_URL, so this keeps the server URL set
        // in setUp.
        MainActivity.configUrl = ApkUpdateManager.VERSION_CONFIG_URL;
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main.webView).getLastLoadedUrl() != null;
            }
        });
        assertEquals(LOCAL_PAGE, shadowOf(main.webView).getLastLoadedUrl());
        GameResInfo game2 = ApkUpdateManager.getInstance(app).gameResInfoMap.get("game2");
        assertEquals(2, game2.version);
        assertEquals(server.url("game2.zip"), game2.url);
    }

    @Test
    public void missingConfigOrServerStillOpensLocalPageOnce() throws Exception {
        startUp();
        // Gives late threads time to pass on a second page, which the list would then show.
        settle();
        assertEquals(Arrays.asList(LOCAL_PAGE), pages);

        server.stop();
        startUp();
        settle();
        assertEquals(Arrays.asList(LOCAL_PAGE, LOCAL_PAGE), pages);
    }

    @Test
    public void firstRunMarksBundledGamesOnce() throws Exception {
        startUp();
        assertEquals(1, manager.getGameVersion(app, "game1"));
        assertEquals(3, app.getSharedPreferences("zipAssets", Context.MODE_PRIVATE).getInt("lastVersion", 0));

        manager.setGameVersion("game1", 5);
        manager.checkUpdate(app, activity, false, true, listener);
        waitForPages(2);
        assertEquals(5, manager.getGameVersion(app, "game1"));
    }
}
